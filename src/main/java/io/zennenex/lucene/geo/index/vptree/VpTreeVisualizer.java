/*
 * Renders a vantage-point tree as Graphviz DOT text. dot hands the root to a stateless
 * DotGenerator, which writes the digraph header and a record node style. It then walks the tree
 * depth-first from the root, appending one record node per tree node and one edge per present
 * child of each inner node. The result is a single string that starts with a line separator and
 * ends with the closing brace.
 */
package io.zennenex.lucene.geo.index.vptree;

import com.carrotsearch.hppc.IntArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VpTreeVisualizer {
    private final static Logger log = LogManager.getLogger(VpTreeVisualizer.class);

    private final static String LINE_SEP = System.lineSeparator();

    private static class DotGenerator {
        /**
         * The root must be non-null, since dumpNode reads its id at once; a tree of one leaf
         * yields a graph with a single node and no edges.
         */
        public String generate(VpTree.Node root) {
            StringBuilder sb = new StringBuilder(64);
            sb.append(LINE_SEP);
            start(sb);
            indent(sb, 1);
            sb.append("node [shape=record]").append(LINE_SEP);
            dumpNode(root, sb);
            end(sb);
            return sb.toString();
        }

        private void dumpNode(VpTree.Node node, StringBuilder sb) {
            indent(sb, 1);
            sb.append("node").append(node.getId())
                .append(" [label=\"{id=").append(node.getId());

            // Leaf labels list each doc id as its own field: a leaf with id 5 holding doc ids 3
            // and 7 becomes node5 [label="{id=5 | docId:\ 3 | docId:\ 7}"];, and an empty leaf
            // becomes just {id=5}.
            if (node.isLeaf()) {
                IntArrayList docIds = node.getChildren();
                int size = docIds.size();
                if (size > 0) {
                    for (int i = 0; i < size; ++i) {
                        sb.append(" | docId:\\ ").append(docIds.get(i));
                    }
                }
                sb.append("}\"];").append(LINE_SEP);
            } else {
                // Inner nodes end their label with the ports c0 and c1, which the edge lines below
                // attach to, so c0 always leads to the left child and c1 to the right.
                sb.append(" | vpDocId=").append(node.getVpDocId())
                    .append(" | distance=").append(node.getDistance())
                    .append(" | { <c0> | <c1> }").append("}\"]; ")
                    .append(LINE_SEP);
                VpTree.Node left = node.getLeft();
                if (left != null) {
                    // Each child subtree is written before the edge pointing to it, so node
                    // definitions come out in pre-order and a parent's edge lines follow the whole
                    // subtree.
                    dumpNode(left, sb);
                    indent(sb, 1);
                    sb.append("node").append(node.getId()).append(":").append("c0")
                        .append(" -> node").append(left.getId()).append(";").append(LINE_SEP);
                }
                VpTree.Node right = node.getRight();
                if (right != null) {
                    dumpNode(right, sb);
                    indent(sb, 1);
                    sb.append("node").append(node.getId()).append(":").append("c1")
                        .append(" -> node").append(right.getId()).append(";").append(LINE_SEP);
                }
            }
        }

        private void indent(StringBuilder sb, int count) {
            for (int i = 0; i < count; ++i) {
                sb.append("  ");
            }
        }

        private void end(StringBuilder sb) {
            sb.append("}");
        }

        private void start(StringBuilder sb) {
            sb.append("digraph VpTree").append(" {").append(LINE_SEP);
        }
    }

    private DotGenerator dotGenerator = new DotGenerator();

    public String dot(VpTree.Node root) {
        return dotGenerator.generate(root);
    }
}
