/*
 * Indexes document ids by two-dimensional bounding boxes in a height-balanced tree: leaves hold
 * (docId, box) entries, and inner nodes hold child nodes with the child's box kept in parallel
 * coordinate lists. An insert descends to a leaf, chosen by least overlap growth just above the
 * leaves and by least box growth higher up. It appends the entry and then checks for overflow. The
 * first overflow at a given depth during one insertion removes the entries farthest from the
 * node's centre and inserts them again; later overflows, and any overflow at the root, split the
 * node by margin, overlap and area rules. adjustTree carries box changes and pending split
 * siblings upward, and a sibling left over at the top becomes half of a new root. The
 * configuration and root offset go to a meta stream and the nodes to a data stream.
 */
package io.zennenex.lucene.geo.index.rtree;

import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.IntroSorter;
import org.elasticsearch.common.logging.Loggers;

/**
 * Node storage, node ids, node levels, expansion cost, node I/O and the ZFloat helpers are
 * inherited, because they are called here without being defined; this class supplies the subtree
 * choice, overflow handling and configuration persistence.
 */
public class RStarTree extends RTree {
    private static final Logger log = Loggers.getLogger(RStarTree.class);

    /**
     * Registered under the name "rstartree"; create(params) reads three optional keys and falls
     * back to the Configuration defaults for any key that is absent.
     */
    public static final SpatialIndex.Factory FACTORY = new SpatialIndex.Factory() {
        @Override
        public String name() {
            return "rstartree";
        }

        @Override
        public SpatialIndex create() {
            return new RStarTree();
        }

        @Override
        public SpatialIndex create(Map<String, Object> params) {
            // A null map is treated as empty, so every setting takes its default.
            if (params == null) {
                params = Collections.emptyMap();
            }

            RStarTree.Configuration configuration = new RStarTree.Configuration();
            // The casts unbox, so both entry-size values must be Integer instances (a Long throws
            // ClassCastException), while the reinsert ratio accepts any Number and is narrowed to
            // float.
            configuration.setMinNodeEntrySize((int) params.getOrDefault("rstartree.node.min.entry",
                    RStarTree.Configuration.DEFAULT_MIN_NODE_ENTRY_SIZE));
            configuration.setMaxNodeEntrySize((int) params.getOrDefault("rstartree.node.max.entry",
                    RStarTree.Configuration.DEFAULT_MAX_NODE_ENTRY_SIZE));
            configuration.setReinsertRatio(((Number) params.getOrDefault("rstartree.reinsert.ratio",
                    Configuration.DEFAULT_REINSERT_RATIO)).floatValue());

            return new RStarTree(configuration);
        }
    };

    /**
     * Assigned by the configuring constructor or by deserialize; insert, split and reinsert all
     * read their limits from it.
     */
    private Configuration configuration;

    /**
     * Holds the minimum entries per node after a split, the maximum a node may hold before
     * overflow handling starts, and the fraction of entries pulled out on a forced reinsert; with
     * the defaults of 20 and 50, a split has 50 - 40 + 2 = 12 candidate distributions.
     */
    static class Configuration {
        private static final int DEFAULT_MIN_NODE_ENTRY_SIZE = 20;
        private static final int DEFAULT_MAX_NODE_ENTRY_SIZE = 50;
        private static final float DEFAULT_REINSERT_RATIO = 0.3F;
        private int minNodeEntrySize = DEFAULT_MIN_NODE_ENTRY_SIZE;
        private int maxNodeEntrySize = DEFAULT_MAX_NODE_ENTRY_SIZE;
        private float reinsertRatio = DEFAULT_REINSERT_RATIO;

        @Override
        public String toString() {
            return "[minNodeEntrySize=" + minNodeEntrySize
                    + ", maxNodeEntrySize=" + maxNodeEntrySize
                    + ", reinsertRatio=" + reinsertRatio + "]";
        }

        public int getMinNodeEntrySize() {
            return minNodeEntrySize;
        }

        public void setMinNodeEntrySize(int minNodeEntrySize) {
            this.minNodeEntrySize = minNodeEntrySize;
        }

        public int getMaxNodeEntrySize() {
            return maxNodeEntrySize;
        }

        public void setMaxNodeEntrySize(int maxNodeEntrySize) {
            this.maxNodeEntrySize = maxNodeEntrySize;
        }

        public float getReinsertRatio() {
            return reinsertRatio;
        }

        public void setReinsertRatio(float reinsertRatio) {
            this.reinsertRatio = reinsertRatio;
        }
    }

    /**
     * Assigns no configuration; for an instance built this way, deserialize is where the
     * configuration gets set here.
     */
    public RStarTree() {

    }

    public RStarTree(Configuration configuration) {
        this.configuration = configuration;
        // The tree starts as a single empty leaf root sized for the maximum entry count.
        this.root = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), true);
        log.debug("rstartree created: {}", configuration);
    }

    @Override
    public boolean supportBulkload() {
        // Entries can only enter one at a time through insert.
        return false;
    }

    /**
     * One context is threaded through a top-level insert and every nested reinsert it triggers, so
     * a depth that has already reinserted once splits on its next overflow. Depth is counted from
     * the root: chooseNode descends exactly level steps.
     */
    private static class InsertContext {
        int level;                      // level of node where reinsert happens later
        boolean[] reinsertedFlags;      // used to identify whether reinsert or split should happen

        /**
         * Called after a new root is added, when every existing node moves one level deeper. Old
         * flags shift up by one and index 0, for the new root, starts false; for example [false,
         * true] becomes [false, false, true].
         */
        void enlargeReinsertedFlags() {
            boolean[] old = reinsertedFlags;
            reinsertedFlags = new boolean[old.length + 1];
            System.arraycopy(old, 0, reinsertedFlags, 1, old.length);
        }
    }

    @Override
    public void insert(int docId, double minX, double minY, double maxX, double maxY) {
        // No context exists yet; insertAtLeaf creates one only if the chosen leaf overflows.
        insertAtLeaf(docId, minX, minY, maxX, maxY, null);
    }

    /**
     * Places a detached subtree node (one removed by a non-leaf reinsert) back under an inner node
     * at insertContext.level, then handles overflow and root growth the same way insertAtLeaf
     * does.
     */
    private void insertAtNode(Node node, double minX, double minY, double maxX, double maxY,
                              InsertContext insertContext) {
        // Descending exactly level steps puts the subtree under a node at its former parent's
        // depth, which keeps every leaf at the same depth.
        Node target = chooseNode(minX, minY, maxX, maxY, insertContext.level);

        target.addChildNonLeaf(node, minX, minY, maxX, maxY);

        int size = target.getChildren().size();
        if (size > configuration.getMaxNodeEntrySize()) {
            InsertContext newInsertContext = new InsertContext();
            newInsertContext.level = calculateNodeLevel(target);
            // The new context shares the flags array by reference, so flags set during the split
            // climb are seen by the caller.
            newInsertContext.reinsertedFlags = insertContext.reinsertedFlags;

            Node sibling = overflowTreatment(target, insertContext);
            insertContext.reinsertedFlags = newInsertContext.reinsertedFlags;
            if (sibling != null) {
                newInsertContext.level = calculateNodeLevel(target);
                Node rootSibling = adjustTree(target, sibling, newInsertContext);
                insertContext.reinsertedFlags = newInsertContext.reinsertedFlags;
                // The root itself split, so a new inner root is created holding the old root and
                // its sibling; this is the only place the tree grows taller.
                if (rootSibling != null) {
                    Node oldRoot = root;
                    root = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), false);
                    BBox bbox = new BBox();
                    oldRoot.calculateBBox(bbox);
                    root.addChildNonLeaf(oldRoot, bbox);
                    rootSibling.calculateBBox(bbox);
                    root.addChildNonLeaf(rootSibling, bbox);
                    rootSibling.checkIntegrity();

                    // Keeps each flag index equal to its node's depth now that the tree is one
                    // level taller.
                    insertContext.enlargeReinsertedFlags();
                }

                sibling.checkIntegrity();
            }
        } else {
            adjustTree(target);
        }

        target.checkIntegrity();
    }

    private void insertAtLeaf(int docId, double minX, double minY, double maxX, double maxY,
                              InsertContext insertContext) {
        Node node = chooseLeaf(minX, minY, maxX, maxY);

        IntArrayList docIds = node.getDocIds();
        node.addChildLeaf(docId, minX, minY, maxX, maxY);

        // Overflow means max + 1 entries, which is the exact count splitNode asserts.
        if (docIds.size() > configuration.getMaxNodeEntrySize()) {
            int level = calculateNodeLevel(node);

            InsertContext newInsertContext = insertContext;
            if (newInsertContext == null) {
                // First overflow of this insertion: there is one flag per depth from root to leaf,
                // all false, so each level may reinsert once.
                newInsertContext = new InsertContext();
                newInsertContext.level = level;
                newInsertContext.reinsertedFlags = new boolean[level + 1];
            } else {
                newInsertContext.level = calculateNodeLevel(node);
            }

            // Returns null when entries were reinserted, or the newly split-off sibling that still
            // needs a slot in the parent.
            Node sibling = overflowTreatment(node, newInsertContext);
            if (insertContext != null) {
                insertContext.reinsertedFlags = newInsertContext.reinsertedFlags;
            }
            if (sibling != null) {
                Node rootSibling = adjustTree(node, sibling, newInsertContext);
                if (insertContext != null) {
                    insertContext.reinsertedFlags = newInsertContext.reinsertedFlags;
                }
                // As in insertAtNode, a sibling that reaches the top becomes the second child of a
                // fresh root.
                if (rootSibling != null) {
                    Node oldRoot = root;
                    root = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), false);
                    BBox bbox = new BBox();
                    oldRoot.calculateBBox(bbox);
                    root.addChildNonLeaf(oldRoot, bbox);
                    rootSibling.calculateBBox(bbox);
                    root.addChildNonLeaf(rootSibling, bbox);

                    if (insertContext != null) {
                        insertContext.enlargeReinsertedFlags();
                    }
                    rootSibling.checkIntegrity();
                }

                sibling.checkIntegrity();
            }
        } else {
            // No overflow, so only ancestor boxes may need widening.
            adjustTree(node);
        }

        node.checkIntegrity();
    }

    /**
     * after insertion into the node, adjust tree in bottom-up
     *
     * @param node
     */
    private void adjustTree(Node node) {
        // Both boxes start inverted, with min at +MAX and max at -MAX, so they hold no area before
        // they are filled.
        BBox bboxNode = new BBox();
        BBox bboxInParent = new BBox();
        bboxInParent.minY = Double.MAX_VALUE;
        bboxInParent.minX = Double.MAX_VALUE;
        bboxNode.minY = Double.MAX_VALUE;
        bboxNode.minX = Double.MAX_VALUE;
        bboxInParent.maxY = -Double.MAX_VALUE;
        bboxInParent.maxX = -Double.MAX_VALUE;
        bboxNode.maxY = -Double.MAX_VALUE;
        bboxNode.maxX = -Double.MAX_VALUE;

        // adjust parent's bounding box bottom-up
        Node parent = node.getParent();
        // Climbs until the parent's stored box for this child already equals the recomputed one;
        // from that point no ancestor box can change either.
        while (parent != null) {
            node.calculateBBox(bboxNode);
            int pos = parent.findChild(node.getId());
            parent.getChildBBox(pos, bboxInParent);
            if (bboxNode.equals(bboxInParent)) {
                break;
            }

            // Overwrites the child's slot in the parent's four parallel coordinate lists with the
            // recomputed box.
            parent.getMinXs().set(pos, bboxNode.minX);
            parent.getMinYs().set(pos, bboxNode.minY);
            parent.getMaxXs().set(pos, bboxNode.maxX);
            parent.getMaxYs().set(pos, bboxNode.maxY);

            node = parent;
            parent = node.getParent();
        }
    }

    /**
     * after insertion into the node, adjust tree mbr in bottom-up, also assign sibling to it's parent
     *
     * @param node
     * @param sibling
     * @return the sibling left over after reaching the root, or null
     */
    private Node adjustTree(Node node, Node sibling, InsertContext insertContext) {
        // Like adjustTree(Node), but it also carries a pending split sibling upward, so an
        // unchanged box alone does not stop the climb while a sibling is still waiting for a slot.
        Node child = node;
        Node parent = node.getParent();

        BBox bboxNode = new BBox();
        BBox bboxInParent = new BBox();
        boolean finished = false;

        while (parent != null) {
            // Reset on every iteration because calculateBBox and getChildBBox write into reused
            // boxes.
            bboxInParent.minY = Double.MAX_VALUE;
            bboxInParent.minX = Double.MAX_VALUE;
            bboxNode.minY = Double.MAX_VALUE;
            bboxNode.minX = Double.MAX_VALUE;
            bboxInParent.maxY = -Double.MAX_VALUE;
            bboxInParent.maxX = -Double.MAX_VALUE;
            bboxNode.maxY = -Double.MAX_VALUE;
            bboxNode.maxX = -Double.MAX_VALUE;

            child.calculateBBox(bboxNode);
            int pos = parent.findChild(child.getId());
            parent.getChildBBox(pos, bboxInParent);

            if (!bboxNode.equals(bboxInParent)) {
                parent.getMinXs().set(pos, bboxNode.minX);
                parent.getMinYs().set(pos, bboxNode.minY);
                parent.getMaxXs().set(pos, bboxNode.maxX);
                parent.getMaxYs().set(pos, bboxNode.maxY);
            } else {
                // Parent boxes are already correct from here up; the pending-sibling step below
                // may still clear this.
                finished = true;
            }

            // A pending sibling from a split must be added to this parent. Adding it enlarges the
            // parent, so climbing continues even if child's box was unchanged. If the parent then
            // overflows, a reinsert leaves nothing pending and a split carries a new sibling one
            // level up.
            if (sibling != null) {
                // add sibling to parent and handle parent's overflow
                finished = false;
                List<Node> children = parent.getChildren();
                sibling.calculateBBox(bboxNode);
                parent.addChildNonLeaf(sibling, bboxNode);
                // Adding the sibling pushed the parent to max + 1 children, so the parent goes
                // through the same reinsert-or-split choice.
                if (children.size() > configuration.getMaxNodeEntrySize()) {
                    InsertContext parentInsertContext = new InsertContext();
                    parentInsertContext.level = calculateNodeLevel(parent);
                    // The flags array is shared and copied back afterwards, so the caller's
                    // context sees any flag set at the parent's depth.
                    parentInsertContext.reinsertedFlags = insertContext.reinsertedFlags;
                    sibling = overflowTreatment(parent, parentInsertContext);
                    if (sibling != null) {
                        sibling.checkIntegrity();
                    }

                    insertContext.reinsertedFlags = parentInsertContext.reinsertedFlags;
                } else {
                    // The sibling fit into the parent, so nothing is pending any more.
                    sibling = null;
                }
            }

            if (finished) {
                break;
            }

            child = parent;
            parent = child.getParent();
        }

        // Non-null only when the root itself split; the caller then builds a new root above both
        // halves.
        return sibling;
    }

    @Override
    protected Node chooseLeaf(double minX, double minY, double maxX, double maxY) {
        Node target = root;
        while (!target.isLeaf()) {
            ArrayList<Node> children = target.getChildren();
            // The first child decides for all children, relying on every leaf sitting at the same
            // depth.
            boolean isSubLeaf = children.get(0).isLeaf();
            if (isSubLeaf) {
                target = chooseSubLeafNode(minX, minY, maxX, maxY, target, children);
            } else {
                target = chooseSubNode(minX, minY, maxX, maxY, target, children);
            }
        }

        return target;
    }

    /**
     * Returns the inner node at the given depth best suited to the box, using expansion cost at
     * every step, as a target for reinserted subtrees.
     */
    private Node chooseNode(double minX, double minY, double maxX, double maxY, int level) {
        Node target = root;
        for (int i = 0; i != level; ++i) {
            target = chooseSubNode(minX, minY, maxX, maxY, target, target.getChildren());
        }

        // Level must be above the leaves, since a subtree node can only go under an inner node.
        assert !target.isLeaf();

        return target;
    }

    /**
     * Picks the child whose box needs the least expansion; a tie goes to the smaller current area.
     * For example, children of area 10 and 6 that both expand by 4 resolve to the area-6 child.
     */
    private Node chooseSubNode(double minX, double minY, double maxX, double maxY,
                               Node node, ArrayList<Node> children) {
        Node result = null;
        Node current = null;
        double minExpansion = Double.MAX_VALUE;

        for (int i = 0; i < children.size(); ++i) {
            current = children.get(i);
            BBox bbox = new BBox();
            node.getChildBBox(i, bbox);
            double expansion = expansionCost(bbox, minX, minY, maxX, maxY);
            int compare = Double.compare(expansion, minExpansion);

            if (compare < 0) {
                minExpansion = expansion;
                result = current;
            } else if (compare == 0) {
                BBox tmp = new BBox();

                // Only the best node is kept, not its box, so its box is looked up again by id for
                // the tie-break.
                node.getChildBBox(node.findChild(result.getId()), tmp);
                if (bbox.area() < tmp.area()) {
                    result = current;
                }
            }
        }

        return result;
    }

    /**
     * Used just above the leaves: for each child it sums, over every other child, how much the
     * child's overlap grows once the child is widened to cover the new box. For example,
     * [0,2]x[0,2] widened to reach x=3 overlaps a neighbour [2.5,4]x[0,2] by 1 instead of 0, so
     * its cost is 1. The cost is quadratic in the child count.
     */
    private Node chooseSubLeafNode(double minX, double minY, double maxX, double maxY,
                                   Node node, ArrayList<Node> children) {
        Node result = null;
        Node current = null;
        double minEnlargement = Double.MAX_VALUE;
        BBox bbox = new BBox();
        BBox bboxExpanded = new BBox();

        for (int i = 0; i < children.size(); ++i) {
            current = children.get(i);
            node.getChildBBox(i, bbox);
            node.getChildBBox(i, bboxExpanded);
            bboxExpanded.expandTo(minX, minY, maxX, maxY);

            BBox bboxTmp = new BBox();
            double enlargement = 0.0;
            // The two loops skip j == i so a child is never compared with itself.
            for (int j = 0; j != i; ++j) {
                node.getChildBBox(j, bboxTmp);
                enlargement += BBox.intersectArea(bboxExpanded, bboxTmp)
                        - BBox.intersectArea(bbox, bboxTmp);
            }
            for (int j = i + 1; j < children.size(); ++j) {
                node.getChildBBox(j, bboxTmp);
                enlargement += BBox.intersectArea(bboxExpanded, bboxTmp)
                        - BBox.intersectArea(bbox, bboxTmp);
            }

            int compare = Double.compare(enlargement, minEnlargement);
            if (compare < 0) {
                result = current;
                minEnlargement = enlargement;
            } else if (compare == 0) {
                BBox bboxOld = new BBox();
                node.getChildBBox(node.findChild(result.getId()), bboxOld);

                // Ties on overlap growth fall back to area growth: the candidate's widened area
                // minus its own area, against the current best's expansion cost; a further tie
                // goes to the smaller area.
                compare = Double.compare(bboxExpanded.area() - bbox.area(),
                        expansionCost(bboxOld, minX, minY, maxX, maxY));
                if (compare < 0) {
                    result = current;
                } else if (compare == 0) {
                    if (bbox.area() < bboxOld.area()) {
                        result = current;
                    }
                }
            }
        } // end of for

        return result;
    }

    /**
     * The root always splits, because reinsertion needs a parent box to measure distances against.
     * Any other node reinserts on the first overflow at its depth within this insertion, marking
     * that depth, and splits on any later one. Returns the split sibling, or null after a
     * reinsert.
     */
    private Node overflowTreatment(Node node, InsertContext insertContext) {
        Node result = null;
        if (node.getParent() != null) {
            assert calculateNodeLevel(node) == insertContext.level;
            if (!insertContext.reinsertedFlags[insertContext.level]) {
                insertContext.reinsertedFlags[insertContext.level] = true;
                reinsert(node, insertContext);

                node.checkIntegrity();
            } else {
                result = splitNode(node);
            }
        } else {
            result = splitNode(node);
        }

        return result;
    }

    /**
     * Sorts a node's entries in place by how far each entry's box centre lies from the node's box,
     * farthest first. Every swap moves the four coordinate lists and the cached boxes together so
     * they stay aligned.
     */
    private static class ReinsertSorter extends IntroSorter {
        protected final Node node;
        private final BBox nodeBBox;
        private double pivot;
        private final BBox[] bboxes;

        /**
         * Boxes are cached once up front so each comparison reads no coordinates from the node.
         */
        ReinsertSorter(Node node, BBox nodeBBox) {
            this.node = node;
            this.nodeBBox = nodeBBox;
            int size = node.getMinXs().size();
            bboxes = new BBox[size];
            for (int i = 0; i < size; ++i) {
                node.getChildBBox(i, bboxes[i] = new BBox());
            }
        }

        @Override
        protected void swap(int i, int j) {
            swapDoubleArray(node.getMinXs(), i, j);
            swapDoubleArray(node.getMinYs(), i, j);
            swapDoubleArray(node.getMaxXs(), i, j);
            swapDoubleArray(node.getMaxYs(), i, j);
            ArrayUtil.swap(bboxes, i, j);
        }

        @Override
        protected void setPivot(int i) {
            pivot = bboxes[i].centerDistance(nodeBBox);
        }

        @Override
        protected int comparePivot(int j) {
            return Double.compare(bboxes[j].centerDistance(nodeBBox), pivot);
        }

        /**
         * Arguments are reversed (j before i) to give descending distance; comparePivot uses the
         * same reversal so the pivot ordering agrees with compare.
         */
        @Override
        protected int compare(int i, int j) {
            return Double.compare(bboxes[j].centerDistance(nodeBBox), bboxes[i].centerDistance(nodeBBox));
        }
    }

    /**
     * Also swaps the children list so each child stays paired with its box.
     */
    private static class NodeReinsertSorter extends ReinsertSorter {
        NodeReinsertSorter(Node node, BBox nodeBBox) {
            super(node, nodeBBox);
        }

        @Override
        protected void swap(int i, int j) {
            super.swap(i, j);
            ArrayList<Node> children = node.getChildren();
            Node tmp = children.get(i);
            children.set(i, children.get(j));
            children.set(j, tmp);
        }
    }

    /**
     * Also swaps doc ids so each id stays paired with its box.
     */
    private static class LeafReinsertSorter extends ReinsertSorter {
        LeafReinsertSorter(Node node, BBox nodeBBox) {
            super(node, nodeBBox);
        }

        @Override
        protected void swap(int i, int j) {
            super.swap(i, j);
            swapIntArray(node.getDocIds(), i, j);
        }
    }

    /**
     * reinsert is done on the node which is not root
     *
     * @param node
     */
    private void reinsert(Node node, InsertContext insertContext) {
        // Must run on a non-root node: distances are measured from the box the parent records for
        // this node.
        Node parent = node.getParent();
        assert parent != null;

        boolean leaf = node.isLeaf();

        BBox nodeBBox = new BBox();
        // Read from the parent before any entry is removed, so this is the node's full
        // pre-overflow box.
        parent.getChildBBox(parent.findChild(node.getId()), nodeBBox);
        int size = node.getMinXs().size();
        if (leaf) {
            new LeafReinsertSorter(node, nodeBBox).sort(0, size);
        } else {
            new NodeReinsertSorter(node, nodeBBox).sort(0, size);
        }

        // reinsert
        float ratio = configuration.getReinsertRatio();
        // The cast truncates: 51 entries at ratio 0.3 gives 15.3, so 15 entries are reinserted.
        int reinsertingSize = (int) (size * ratio);

        BBox[] reinsertBBoxes = new BBox[reinsertingSize];
        for (int i = 0; i < reinsertingSize; ++i) {
            node.getChildBBox(i, reinsertBBoxes[i] = new BBox());
        }

        // The coordinates are removed before adjustTree so that the recomputed box, and the
        // ancestors' boxes, shrink to the remaining entries.
        node.getMinXs().removeRange(0, reinsertingSize);
        node.getMinYs().removeRange(0, reinsertingSize);
        node.getMaxXs().removeRange(0, reinsertingSize);
        node.getMaxYs().removeRange(0, reinsertingSize);

        // Ancestors are shrunk before any reinsert, so the insertion descent sees the node's
        // reduced box.
        adjustTree(node);

        if (leaf) {
            int[] reinsertDocIds = new int[reinsertingSize];
            for (int i = 0; i < reinsertingSize; ++i) {
                reinsertDocIds[i] = node.getDocIds().get(i);
            }
            node.getDocIds().removeRange(0, reinsertingSize);

            // close reinsert
            for (int i = reinsertingSize - 1; i >= 0; --i) {
                // Counting down from the last removed entry reinserts the nearest of the removed
                // entries first and the farthest last.
                insertAtLeaf(reinsertDocIds[i], reinsertBBoxes[i].minX,
                        reinsertBBoxes[i].minY, reinsertBBoxes[i].maxX, reinsertBBoxes[i].maxY,
                        insertContext);
            }
        } else {
            ArrayList<Node> reinsertChildren = new ArrayList<>(reinsertingSize);
            for (int i = 0; i < reinsertingSize; ++i) {
                // Removing index 0 repeatedly takes the same prefix whose coordinates were already
                // dropped; the parent link is cleared because these nodes no longer hold a slot.
                Node reinsertNode = node.getChildren().remove(0);
                reinsertNode.setParent(null);
                reinsertChildren.add(reinsertNode);
            }

            for (int i = reinsertingSize - 1; i >= 0; --i) {
                insertAtNode(reinsertChildren.get(i), reinsertBBoxes[i].minX,
                        reinsertBBoxes[i].minY, reinsertBBoxes[i].maxX,
                        reinsertBBoxes[i].maxY, insertContext);

                // A root split during insertAtNode makes this node one level deeper, so the depth
                // used for the next reinserted child is recomputed.
                insertContext.level = calculateNodeLevel(node);
            }
        }
    }

    /**
     * The int[] form serves the split sorter's position array; the IntArrayList form serves leaf
     * doc ids.
     */
    private static void swapIntArray(int[] array, int i, int j) {
        int tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    private static void swapIntArray(IntArrayList array, int i, int j) {
        int tmp = array.get(i);
        array.set(i, array.get(j));
        array.set(j, tmp);
    }

    private static void swapDoubleArray(DoubleArrayList array, int i, int j) {
        double tmp = array.get(i);
        array.set(i, array.get(j));
        array.set(j, tmp);
    }

    /**
     * Splits a node holding max + 1 entries into itself and a new sibling. It picks an axis by
     * margin sum, then the sort and cut on that axis with the least overlap, and moves the entries
     * accordingly.
     */
    private Node splitNode(Node node) {
        int size = node.getMinXs().size();

        assert size == configuration.getMaxNodeEntrySize() + 1;
        GroupPair[] allGroups = new GroupPair[4];
        int[][] allPositions = new int[4][];

        int minNodeEntrySize = configuration.getMinNodeEntrySize();
        // The number of cut points that leave both halves with at least min entries; with 50 and
        // 20 this is 12, so the first group holds 20 to 31 entries.
        int totalDistributions = configuration.getMaxNodeEntrySize() - 2 * minNodeEntrySize + 2;

        int targetAxis = chooseSplitAxis(node, allGroups, allPositions, totalDistributions);
        int[] splitIndexResult = new int[2];
        chooseSplitIndex(targetAxis, allGroups, totalDistributions, splitIndexResult);

        int finalSort = splitIndexResult[0];
        int finalDistribution = splitIndexResult[1];

        assert allPositions[finalSort] != null;
        // Distribution d keeps the first min + d entries of the chosen sort order here; the rest
        // go to the sibling.
        int[] group1 = Arrays.copyOfRange(allPositions[finalSort], 0, finalDistribution + minNodeEntrySize);
        int[] group2 = Arrays.copyOfRange(allPositions[finalSort], finalDistribution + minNodeEntrySize, size);

        return distributeGroups(node, group1, group2);
    }

    /**
     * The node's lists are copied and then cleared, so the group positions index into the copies
     * while the node is refilled in place. The sibling gets a fresh id and no parent link;
     * adjustTree later adds it to node's parent.
     */
    private Node distributeGroups(Node node, int[] group1, int[] group2) {
        boolean leaf = node.isLeaf();

        IntArrayList docIds = null;
        ArrayList<Node> children = null;

        if (leaf) {
            docIds = new IntArrayList(node.getDocIds());
            node.getDocIds().clear();
        } else {
            children = new ArrayList<>(node.getChildren());
            node.getChildren().clear();
        }

        DoubleArrayList minXs = new DoubleArrayList(node.getMinXs());
        DoubleArrayList minYs = new DoubleArrayList(node.getMinYs());
        DoubleArrayList maxXs = new DoubleArrayList(node.getMaxXs());
        DoubleArrayList maxYs = new DoubleArrayList(node.getMaxYs());
        node.getMinXs().clear();
        node.getMinYs().clear();
        node.getMaxXs().clear();
        node.getMaxYs().clear();

        Node sibling = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), leaf);
        if (leaf) {
            distributeEachGroup(node, group1, docIds, minXs, minYs, maxXs, maxYs);
            distributeEachGroup(sibling, group2, docIds, minXs, minYs, maxXs, maxYs);
        } else {
            distributeEachGroup(node, group1, children, minXs, minYs, maxXs, maxYs);
            distributeEachGroup(sibling, group2, children, minXs, minYs, maxXs, maxYs);
        }

        return sibling;
    }

    private void distributeEachGroup(Node node, int[] group,
                                     ArrayList<Node> children,
                                     DoubleArrayList minXs,
                                     DoubleArrayList minYs,
                                     DoubleArrayList maxXs,
                                     DoubleArrayList maxYs) {
        // Capacity is reserved once, then entries are appended in group order together with their
        // boxes.
        node.ensureCapacity(group.length);
        for (int i = 0; i < group.length; ++i) {
            node.addChildNonLeaf(children.get(group[i]), minXs.get(group[i]), minYs.get(
                    group[i]), maxXs.get(group[i]), maxYs.get(group[i]));
        }
    }

    private void distributeEachGroup(Node node, int[] group,
                                     IntArrayList docIds,
                                     DoubleArrayList minXs,
                                     DoubleArrayList minYs,
                                     DoubleArrayList maxXs,
                                     DoubleArrayList maxYs) {
        node.ensureCapacity(group.length);
        for (int i = 0; i < group.length; ++i) {
            node.addChildLeaf(docIds.get(group[i]), minXs.get(group[i]), minYs.get(group[i]),
                    maxXs.get(group[i]), maxYs.get(group[i]));
        }
    }

    /**
     * Sorts boxes by one of four keys chosen by flag: 0 for min x, 1 for max x, 2 for min y, 3 for
     * max y. positions tracks each slot's original entry index; swapping it alongside the boxes
     * keeps that mapping valid through repeated sorts.
     */
    private static class SplitAxisSorter extends IntroSorter {
        private static final int X_LOW = 0;
        private static final int X_HIGH = 1;
        private static final int Y_LOW = 2;
        private static final int Y_HIGH = 3;

        private final BBox[] bboxes;
        private final int[] positions;
        private int flag;
        private double pivot;

        /**
         * Positions start as the identity, so slot i refers to entry i.
         */
        SplitAxisSorter(BBox[] bboxes) {
            this.bboxes = bboxes;
            this.positions = new int[bboxes.length];
            for (int i = 0; i < positions.length; ++i) {
                positions[i] = i;
            }
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        @Override
        protected void swap(int i, int j) {
            ArrayUtil.swap(bboxes, i, j);
            swapIntArray(positions, i, j);
        }

        @Override
        protected void setPivot(int i) {
            switch (flag) {
                case X_LOW:
                    pivot = bboxes[i].minX;
                    break;
                case X_HIGH:
                    pivot = bboxes[i].maxX;
                    break;
                case Y_LOW:
                    pivot = bboxes[i].minY;
                    break;
                case Y_HIGH:
                    pivot = bboxes[i].maxY;
                    break;
                default:
                    throw new IllegalStateException("invalid flag: " + flag);
            }
        }

        @Override
        protected int comparePivot(int j) {
            switch (flag) {
                case X_LOW:
                    // Ascending order, consistent with compare.
                    return Double.compare(pivot, bboxes[j].minX);
                case X_HIGH:
                    return Double.compare(pivot, bboxes[j].maxX);
                case Y_LOW:
                    return Double.compare(pivot, bboxes[j].minY);
                case Y_HIGH:
                    return Double.compare(pivot, bboxes[j].maxY);
                default:
                    throw new IllegalStateException("invalid flag: " + flag);
            }
        }

        @Override
        protected int compare(int i, int j) {
            switch (flag) {
                case X_LOW:
                    return Double.compare(bboxes[i].minX, bboxes[j].minX);
                case X_HIGH:
                    return Double.compare(bboxes[i].maxX, bboxes[j].maxX);
                case Y_LOW:
                    return Double.compare(bboxes[i].minY, bboxes[j].minY);
                case Y_HIGH:
                    return Double.compare(bboxes[i].maxY, bboxes[j].maxY);
                default:
                    throw new IllegalStateException("invalid flag: " + flag);
            }
        }
    }

    /**
     * For each distribution index j, group1[j] and group2[j] hold the two covering boxes of that
     * cut.
     */
    private static class GroupPair {
        private BBox[] group1;
        private BBox[] group2;

        GroupPair(int totalDistributions) {
            group1 = new BBox[totalDistributions];
            group2 = new BBox[totalDistributions];
            for (int i = 0; i < totalDistributions; ++i) {
                group1[i] = new BBox();
                group2[i] = new BBox();
            }
        }
    }

    /**
     * sorts the entries by X_LOW, X_HIGH, Y_LOW and Y_HIGH in turn, records the bounding boxes
     * of every distribution and the sorted positions, and picks the sort with the minimum sum of margins
     *
     * @return int the split axis, 0 for X and 1 for Y
     */
    private int chooseSplitAxis(Node node, GroupPair[] allGroups, int[][] allPositions, int totalDistributions) {
        // For each of the four sorts it fills allGroups[i] and allPositions[i] and sums the
        // margins of all candidate cuts. It returns the axis of the sort with the smallest sum.
        int size = node.getMinXs().size();
        BBox[] bboxes = new BBox[size];
        for (int i = 0; i < size; ++i) {
            node.getChildBBox(i, bboxes[i] = new BBox());
        }

        SplitAxisSorter splitAxisSorter = new SplitAxisSorter(bboxes);

        int minNodeEntrySize = configuration.getMinNodeEntrySize();
        int minSort = 0;
        double minSumOfMargins = Double.MAX_VALUE;
        for (int i = 0; i <= 3; ++i) {
            allGroups[i] = new GroupPair(totalDistributions);

            splitAxisSorter.setFlag(i);
            // Each sort starts from the previous sort's order; the positions array still maps each
            // slot to its original entry.
            splitAxisSorter.sort(0, size);

            int[] positions = splitAxisSorter.positions;

            BBox tmp1 = new BBox();
            BBox tmp2 = new BBox();
            BBox currentBBox1 = new BBox();
            BBox currentBBox2 = new BBox();

            // Inverted starting boxes, so the first expandTo takes exactly that entry's
            // coordinates.
            currentBBox2.minY = Double.MAX_VALUE;
            currentBBox1.minY = Double.MAX_VALUE;
            currentBBox2.minX = Double.MAX_VALUE;
            currentBBox1.minX = Double.MAX_VALUE;
            currentBBox2.maxY = -Double.MAX_VALUE;
            currentBBox1.maxY = -Double.MAX_VALUE;
            currentBBox2.maxX = -Double.MAX_VALUE;
            currentBBox1.maxX = -Double.MAX_VALUE;

            double sumOfMargins = 0.0;
            int startPos = 0;
            int endPos = size - 1;
            int group1Pos = 0;
            int group2Pos = totalDistributions - 1;
            // Grows group1 from the front and group2 from the back at the same time. With 51
            // entries, min 20 and 12 distributions, the loop runs 31 times; recording starts at
            // startPos 19, where group1[0] covers the first 20 entries and group2[11] covers the
            // last 20.
            while (group1Pos < totalDistributions) {
                node.getChildBBox(positions[startPos], tmp1);
                node.getChildBBox(positions[endPos], tmp2);
                currentBBox1.expandTo(tmp1);
                currentBBox2.expandTo(tmp2);
                if (startPos >= minNodeEntrySize - 1) {
                    allGroups[i].group1[group1Pos++].copyOf(currentBBox1);
                    // group2 is filled from the top index down, so group1[j] and group2[j] always
                    // cover complementary parts of the same sort order.
                    allGroups[i].group2[group2Pos--].copyOf(currentBBox2);

                    sumOfMargins += currentBBox1.margin() + currentBBox2.margin();
                }
                ++startPos;
                --endPos;
            }

            if (sumOfMargins < minSumOfMargins) {
                minSumOfMargins = sumOfMargins;
                minSort = i;
            }

            // Copied because the sorter keeps reordering its one positions array during the next
            // sort.
            allPositions[i] = Arrays.copyOf(positions, size);
        }

        // Sorts 0 and 1 map to axis 0 (X), and sorts 2 and 3 to axis 1 (Y).
        return minSort / 2;
    }

    /**
     * choose the suitable split index on specified axis
     * the result is stored as {sort index, distribution}
     *
     * @param targetAxis
     * @param allGroups
     * @param totalDistributions
     * @param splitIndexResult
     */
    private void chooseSplitIndex(int targetAxis, GroupPair[] allGroups,
                                  int totalDistributions, int[] splitIndexResult) {
        // Scans both sorts on the chosen axis, for example sorts 2 and 3 for axis 1. It picks the
        // cut whose two boxes overlap least, and among equal overlaps the smallest combined area.
        int finalSort = 0;
        int finalDistribution = 0;
        double minOverlap = Double.MAX_VALUE;
        double minArea = Double.MAX_VALUE;

        for (int i = 2 * targetAxis; i <= 2 * targetAxis + 1; ++i) {
            BBox[] group1 = allGroups[i].group1;
            BBox[] group2 = allGroups[i].group2;
            for (int j = 0; j < totalDistributions; ++j) {
                double overlap = BBox.intersectArea(group1[j], group2[j]);
                int compare = Double.compare(overlap, minOverlap);

                if (compare < 0) {
                    finalSort = i;
                    finalDistribution = j;

                    minOverlap = overlap;
                    // Set on a strict overlap win so that later ties are compared against this
                    // cut's area.
                    minArea = group1[j].area() + group2[j].area();
                } else if (compare == 0) {
                    double area = group1[j].area() + group2[j].area();

                    if (area < minArea) {
                        minArea = area;
                        finalSort = i;
                        finalDistribution = j;
                    }
                }
            }
        }

        splitIndexResult[0] = finalSort;
        splitIndexResult[1] = finalDistribution;
    }

    private void writeConfiguration(Configuration configuration, IndexOutput meta) throws IOException {
        // The field order here must match readConfiguration exactly.
        meta.writeVInt(configuration.getMinNodeEntrySize());
        meta.writeVInt(configuration.getMaxNodeEntrySize());
        writeZFloat(meta, configuration.getReinsertRatio());
    }

    private Configuration readConfiguration(IndexInput meta) throws IOException {
        Configuration configuration = new Configuration();
        configuration.setMinNodeEntrySize(meta.readVInt());
        configuration.setMaxNodeEntrySize(meta.readVInt());
        configuration.setReinsertRatio(readZFloat(meta));
        return configuration;
    }

    @Override
    public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
        // Meta receives the configuration and then the root's data offset; data receives the node
        // tree.
        writeConfiguration(configuration, meta);

        // Read before writeNode, so it is the position where the root's bytes begin.
        meta.writeLong(data.getFilePointer());
        writeNode(root, data);
    }

    @Override
    public void deserialize(IndexInput meta, IndexInput data) throws IOException {
        // Read first because readNode needs the maximum entry count to size the nodes it rebuilds.
        configuration = readConfiguration(meta);

        long rootOffset = meta.readLong();
        data.seek(rootOffset);
        root = readNode(configuration.getMaxNodeEntrySize(), data);
    }
}
