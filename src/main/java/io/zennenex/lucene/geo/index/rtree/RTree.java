/*
 * Keeps a two-dimensional R-tree that maps document ids to bounding boxes and answers box-relation
 * queries over them. Entries arrive in one of two ways. insert adds them one at a time: it
 * descends to the leaf needing least enlargement, splits any node that passes the maximum entry
 * count, and pushes box changes and splits up toward a new root. bulkload adds them all at once: a
 * packing processor sorts them and nodes are filled bottom-up. Each query builds an RTreeCursor
 * that walks the tree depth first, entering a child only when its stored box passes a node filter
 * and yielding leaf entries that pass an entry filter. The tree is written as configuration plus
 * root offset to a meta output and as pre-order nodes to a data output, with coordinates in a
 * compact double encoding.
 */
package io.zennenex.lucene.geo.index.rtree;

import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.RamUsageEstimator;
import org.elasticsearch.common.logging.Loggers;

/**
 * Shared state: root grows upward when insert splits it and is replaced outright by bulkload and
 * deserialize, while nodeCount hands out ids to nodes made by insert and split.
 */
public class RTree implements SpatialIndex {
    private static final Logger log = Loggers.getLogger(RTree.class);
    /**
     * Factory registered under the name rtree. The no-argument create leaves configuration, split
     * strategy and root null, and deserialize later fills in the configuration and root. The map
     * variant starts from defaults and overrides them from the given keys.
     */
    public static final SpatialIndex.Factory FACTORY = new SpatialIndex.Factory() {
        @Override
        public String name() {
            return "rtree";
        }

        @Override
        public SpatialIndex create() {
            return new RTree();
        }

        @Override
        public SpatialIndex create(Map<String, Object> params) {
            // A null map is treated as empty, so every setting takes its default of 20, 50 and
            // str.
            if (params == null) params = Collections.emptyMap();
            Configuration configuration = new Configuration();
            // Values are cast directly, so an entry size must be an Integer and the method a
            // String, or a ClassCastException is thrown. The method name is not checked until
            // bulkload parses it.
            configuration.setMinNodeEntrySize((Integer) params.getOrDefault("rtree.node.min.entry",
                    Configuration.DEFAULT_MIN_NODE_ENTRY_SIZE));
            configuration.setMaxNodeEntrySize((Integer) params.getOrDefault("rtree.node.max.entry",
                    Configuration.DEFAULT_MAX_NODE_ENTRY_SIZE));
            configuration.setBulkloadMethod((String) params.getOrDefault("rtree.bulkload.method",
                    Configuration.DEFAULT_BULKLOAD_METHOD));
            return new RTree(configuration);
        }
    };
    protected static final boolean DEBUG_MODE = false;

    /**
     * A node splits once it holds more than maxNodeEntrySize entries, and a split stops
     * distributing by cost once a group can reach minNodeEntrySize only by taking all remaining
     * entries. Only the two sizes are serialized.
     */
    static class Configuration {
        private static final int DEFAULT_MIN_NODE_ENTRY_SIZE = 20;
        private static final int DEFAULT_MAX_NODE_ENTRY_SIZE = 50;
        private static final String DEFAULT_BULKLOAD_METHOD = "str";

        // min and max entries size for each node
        private int minNodeEntrySize = DEFAULT_MIN_NODE_ENTRY_SIZE;
        private int maxNodeEntrySize = DEFAULT_MAX_NODE_ENTRY_SIZE;

        private String bulkloadMethod = DEFAULT_BULKLOAD_METHOD;

        @Override
        public String toString() {
            return "[minNodeEntrySize=" + minNodeEntrySize + ", maxNodeEntrySize=" + maxNodeEntrySize +
                    ", bulkloadMethod=" + bulkloadMethod + "]";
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

        public String getBulkloadMethod() {
            return bulkloadMethod;
        }

        public void setBulkloadMethod(String bulkloadMethod) {
            this.bulkloadMethod = bulkloadMethod;
        }
    }

    /**
     * Packing orders accepted by bulkload. parse matches the lower-case value, not the constant
     * name, so "STR" is rejected while "str" selects STR.
     */
    enum BulkLoadMethod {
        NearestX("nearestx"),
        Hilbert("hilbert"),
        STR("str");

        private final String value;

        BulkLoadMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match over all values; a null or unknown name falls through to the
         * IllegalArgumentException.
         */
        public static BulkLoadMethod parse(String value) {
            for (BulkLoadMethod bulkLoadMethod : BulkLoadMethod.values()) {
                if (bulkLoadMethod.value.equals(value)) {
                    return bulkLoadMethod;
                }
            }
            throw new IllegalArgumentException("unsupported bulk load method: " + value);
        }
    }

    private Configuration configuration;
    /**
     * Set only in the Configuration constructor, where it is a GuttmanLinearSplit.
     */
    private SplitStrategy splitStrategy;
    protected Node root;
    // for generate nodeId at build tree(insert or bulk load) time
    protected int nodeCount = 0;

    /**
     * Leaves every field at its default, so the tree has no configuration or root until
     * deserialize sets them.
     */
    public RTree() {
    }

    /**
     * Starts with one empty leaf as root, which gets id 1 because nextNodeId pre-increments.
     */
    public RTree(Configuration configuration) {
        this.configuration = configuration;
        root = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), true);
        splitStrategy = new GuttmanLinearSplit();
        log.debug("rtree created: {}", configuration);
    }

    /**
     * Pre-increment: the first id handed out is 1 and each later call returns one more.
     */
    protected int nextNodeId() {
        return ++nodeCount;
    }

    public Node getRoot() {
        return root;
    }

    /**
     * Recursive check from the root. The level check below uses the assert statement, so it
     * reports only when assertions are enabled.
     */
    void checkIntegrity() {
        checkTreeNodeIntegrity(root);
    }

    private void checkTreeNodeIntegrity(Node node) {
        // check self
        node.checkIntegrity();

        // check children
        if (!node.isLeaf()) {
            ArrayList<Node> children = node.getChildren();
            // Boxed so that null can mean no child has been seen yet. After the first child, each
            // later child must match it on being a leaf, or the assertion fails.
            Boolean pre = null;
            for (Node child : children) {
                checkTreeNodeIntegrity(child);
                boolean cur = child.isLeaf();

                if (pre == null) {
                    pre = cur;
                } else {
                    assert pre == cur : "invalid tree structure on node["
                            + node.getId()
                            + "] at level[" + calculateNodeLevel(node) + "]";
                }
            }
        }
    }

    // node level: root = 0
    protected int calculateNodeLevel(Node node) {
        int level = 0;
        // Counts parent links up to a node with no parent, so any node without a parent link
        // reports level 0 like the root.
        while (node.getParent() != null) {
            node = node.getParent();
            level++;
        }
        return level;
    }

    /**
     * Places one entry: picks a leaf, appends the entry, and splits the leaf if it overflowed.
     * adjustTree then fixes ancestor boxes and carries splits upward; a non-null result from it
     * means the root itself split.
     */
    @Override
    public void insert(int docId, double minX, double minY, double maxX, double maxY) {
        Node node = chooseLeaf(minX, minY, maxX, maxY);

        Node sibling = null;
        // Fetched before the add but read after it, so the size test below sees the new entry.
        IntArrayList docIds = node.getDocIds();
        node.addChildLeaf(docId, minX, minY, maxX, maxY);
        // Strictly greater: with the default maximum of 50, the 51st entry triggers the split and
        // the entries are shared between the leaf and the returned sibling.
        if (docIds.size() > configuration.getMaxNodeEntrySize()) {
            sibling = splitNode(node);
        }

        // Needed even without a split, because the new entry can enlarge the leaf's box and so the
        // copies of it stored in the ancestors.
        Node rootSibling = adjustTree(node, sibling);
        if (rootSibling != null) {
            // if root was split, create a new root
            Node oldRoot = root;
            // The new root is a non-leaf holding the old root and the split-off node, so the tree
            // gains exactly one level.
            root = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), false);
            BBox bbox = new BBox();
            oldRoot.calculateBBox(bbox);
            root.addChildNonLeaf(oldRoot, bbox);
            rootSibling.calculateBBox(bbox);
            root.addChildNonLeaf(rootSibling, bbox);
        }

        node.checkIntegrity();
        if (sibling != null) {
            sibling.checkIntegrity();
        }
    }

    /**
     * @param node leaf node
     * @param sibling new created node after split from node, and has not attached to tree yet
     * @return the node split off from the root, or null if the root was not split
     */
    private Node adjustTree(Node node, Node sibling) {
        Node child = node;
        Node parent = node.getParent();

        BBox bboxNode = new BBox();
        BBox bboxInParent = new BBox();
        boolean finished = false;

        // Climbs one level per round until the root, or stops earlier once nothing above can
        // change.
        while (parent != null) {
            // Both boxes are reset to an inverted empty box each round, so values from the level
            // below do not carry into this level's comparison.
            bboxInParent.minY = bboxInParent.minX = bboxNode.minY = bboxNode.minX = Double.MAX_VALUE;
            bboxInParent.maxY = bboxInParent.maxX = bboxNode.maxY = bboxNode.maxX = -Double.MAX_VALUE;
            child.calculateBBox(bboxNode);
            int pos = parent.findChild(child.getId());
            parent.getChildBBox(pos, bboxInParent);

            // pos is the child's slot in the parent's coordinate lists. The stored copy is
            // overwritten only when the recomputed box differs.
            if (!bboxNode.equals(bboxInParent)) {
                parent.getMinXs().set(pos, bboxNode.minX);
                parent.getMinYs().set(pos, bboxNode.minY);
                parent.getMaxXs().set(pos, bboxNode.maxX);
                parent.getMaxYs().set(pos, bboxNode.maxY);
            } else {
                // An unchanged box means the ancestors above are unaffected, unless a sibling
                // still has to be attached, which the next block checks.
                finished = true;
            }

            if (sibling != null) {
                // The parent gains a child, so its own box in the grandparent may grow and the
                // walk must go on even if the child's box was unchanged.
                finished = false;
                List<Node> children = parent.getChildren();

                sibling.calculateBBox(bboxNode);
                parent.addChildNonLeaf(sibling, bboxNode);
                // The added sibling can push the parent past the maximum. The parent then splits
                // and its new sibling is carried one level up; otherwise the split is absorbed
                // here.
                if (children.size() > configuration.getMaxNodeEntrySize()) {
                    sibling = splitNode(parent);
                    if (sibling != null) {
                        sibling.checkIntegrity();
                    }
                } else {
                    sibling = null;
                }
            }

            if (finished) {
                break;
            }

            child = parent;
            parent = child.getParent();
        }
        // Non-null only when the walk ran off the top while still carrying a sibling, which is the
        // root split that insert handles.
        return sibling;
    }

    /**
     * Returns the new sibling; the caller has to link it to a parent.
     */
    private Node splitNode(Node node) {
        return splitStrategy.splitNode(node);
    }

    /**
     * Takes an overflowing node, keeps part of its entries in it and moves the rest to a new node
     * of the same kind, which it returns.
     */
    private abstract class SplitStrategy {
        public abstract Node splitNode(Node node);
    }

    /**
     * Quadratic split from A. Guttman, "R-Trees: a dynamic index structure for spatial searching"
     */
    private class GuttmanQuadraticSplit extends SplitStrategy {
        /**
         * Works for leaves and non-leaves alike. The entries are copied out and the node is
         * emptied; two seeds start the two groups. The rest are placed one by one until none
         * remain or one group needs them all to reach the minimum. pickSeeds and pickNext are the
         * hooks the linear subclass replaces.
         */
        @Override
        public Node splitNode(Node node) {
            ArrayList<BBox> all = new ArrayList<>(configuration.getMaxNodeEntrySize());
            DoubleArrayList minXs = node.getMinXs();
            DoubleArrayList minYs = node.getMinYs();
            DoubleArrayList maxXs = node.getMaxXs();
            DoubleArrayList maxYs = node.getMaxYs();
            int size = minXs.size();
            for (int i = 0; i < size; i++) {
                BBox bbox = new BBox();
                bbox.minX = minXs.get(i);
                bbox.minY = minYs.get(i);
                bbox.maxX = maxXs.get(i);
                bbox.maxY = maxYs.get(i);
                all.add(bbox);
            }
            // The node's lists are cleared so it can be refilled as the first group. From here on,
            // all keeps the boxes, indexed like the old docIds or children.
            minXs.clear();
            minYs.clear();
            maxXs.clear();
            maxYs.clear();

            // pickSeeds fills this with two distinct entry indexes: the first seeds the original
            // node and the second the sibling.
            int[] positions = new int[2];
            pickSeeds(all, positions);
            assert positions[0] != positions[1];

            boolean leaf = node.isLeaf();
            Node sibling = new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), leaf);
            ArrayList<Node> children = null;
            IntArrayList docIds = null;
            if (leaf) {
                // Copies are taken before clearing, so docIds.get(j) and children.get(j) still
                // match all.get(j) during redistribution.
                docIds = new IntArrayList(node.getDocIds());
                node.getDocIds().clear();
                node.addChildLeaf(docIds.get(positions[0]), all.get(positions[0]));
                sibling.addChildLeaf(docIds.get(positions[1]), all.get(positions[1]));
            } else {
                children = new ArrayList<>(node.getChildren());
                node.getChildren().clear();
                node.addChildNonLeaf(children.get(positions[0]), all.get(positions[0]));
                sibling.addChildNonLeaf(children.get(positions[1]), all.get(positions[1]));
            }
            // Placed entries are set to null in all, which is how the fill loops and pickNext skip
            // them.
            all.set(positions[0], null);
            all.set(positions[1], null);

            BBox bbox1 = new BBox();
            BBox bbox2 = new BBox();
            node.calculateBBox(bbox1);
            sibling.calculateBBox(bbox2);

            Node[] allNodes = new Node[]{node, sibling};
            // Count of entries still unplaced. With the default maximum of 50, an overflowing node
            // has 51 entries, so 49 remain after the seeds.
            int count = all.size() - 2;
            while (count != 0) {
                assert !bbox1.equals(bbox2);

                for (int i = 0; i < 2; i++) {
                    Node tmpNode = allNodes[i];
                    if (leaf) {
                        // if one group has so few entries that all the rest must be assigned to it
                        // in order for it to have the minimum number m, assign them and stop
                        if (tmpNode.getDocIds().size() + count <= configuration.getMinNodeEntrySize()) {
                            for (int j = 0; j < all.size(); j++) {
                                BBox tmpBbox = all.get(j);
                                if (tmpBbox != null) {
                                    tmpNode.addChildLeaf(docIds.get(j), tmpBbox);
                                }
                            }
                            return sibling;
                        }
                    } else {
                        // if one group has so few entries that all the rest must be assigned to it
                        // in order for it to have the minimum number m, assign them and stop
                        if (tmpNode.getChildren().size() + count <= configuration.getMinNodeEntrySize()) {
                            for (int j = 0; j < all.size(); j++) {
                                BBox tmpBbox = all.get(j);
                                if (tmpBbox != null) {
                                    tmpNode.addChildNonLeaf(children.get(j), tmpBbox);
                                }
                            }
                            return sibling;
                        }
                    }
                }

                // let position be the entry for which area cost in PN1 subtracted from the area cost in
                // PN2 is maximum
                int pos = pickNext(all, bbox1, bbox2);
                BBox current = all.get(pos);
                assert current != null;

                // The entry goes to the group whose running box grows less in area to include it.
                double cost1 = expansionCost(bbox1, current);
                double cost2 = expansionCost(bbox2, current);
                Node result = null;
                if (cost1 == cost2) {
                    // resolve ties by adding the entry to the group with smaller area
                    double area1 = bbox1.area();
                    double area2 = bbox2.area();
                    if (area1 == area2) {
                        // if still tie, add to the group with fewer entries
                        if (leaf) {
                            // Equal counts send the entry to the sibling, since the comparison is
                            // strict.
                            result = node.getDocIds().size() < sibling.getDocIds().size() ? node : sibling;
                        } else {
                            result = node.getChildren().size() < sibling.getChildren().size() ? node : sibling;
                        }
                    } else {
                        result = area1 < area2 ? node : sibling;
                    }
                } else {
                    result = cost1 < cost2 ? node : sibling;
                }

                if (leaf) {
                    result.addChildLeaf(docIds.get(pos), current);
                } else {
                    result.addChildNonLeaf(children.get(pos), current);
                }
                // Nulled and counted down, so the loop ends once every entry is placed.
                all.set(pos, null);

                // Only the chosen group's running box grows, keeping bbox1 and bbox2 in step with
                // node and sibling for later cost comparisons.
                if (result == node) {
                    bbox1.expandTo(current);
                } else {
                    bbox2.expandTo(current);
                }
                count--;
            }
            return sibling;
        }

        /**
         * invoke PickSeeds to choose two entries to be the first elements of the groups.
         * <p>
         * Assign each to a group
         */
        public void pickSeeds(ArrayList<BBox> all, int[] positions) {
            // Tries every pair and keeps the one whose joint box wastes the most area. Starting at
            // -Double.MAX_VALUE lets the first pair be taken even when its waste is negative.
            double cost = -Double.MAX_VALUE;
            int size = all.size();
            for (int i = 0; i < size; i++) {
                BBox bbox1 = all.get(i);
                double area1 = bbox1.area();
                for (int j = i + 1; j < size; j++) {
                    BBox bbox2 = all.get(j);
                    // Union area minus both areas plus their overlap, so the overlap is not
                    // subtracted twice. For 0,0,1,1 and 2,0,3,1 the union is 0,0,3,1, giving 3 - 1
                    // - 1 + 0 = 1.
                    double waste =
                            BBox.area(Math.min(bbox1.minX, bbox2.minX),
                                    Math.min(bbox1.minY, bbox2.minY),
                                    Math.max(bbox1.maxX, bbox2.maxX),
                                    Math.max(bbox1.maxY, bbox2.maxY))
                                    - area1 - bbox2.area() + BBox.intersectArea(bbox1, bbox2);
                    if (waste > cost) {
                        cost = waste;
                        positions[0] = i;
                        positions[1] = j;
                    }
                }
            }
        }

        /**
         * for each entry compute d1 the area increase required in the covering rectangle of Group 1
         * to incorporate this entry, and d2 similarly.
         */
        public int pickNext(ArrayList<BBox> entries, BBox bbox1, BBox bbox2) {
            // Returns the unplaced entry with the largest gap between its two expansion costs;
            // ties keep the earlier index because the comparison is strict.
            int pos = 0;
            double cost = 0;
            for (int i = 0; i < entries.size(); i++) {
                BBox current = entries.get(i);
                if (current != null) {
                    double tmpCost = Math.abs(expansionCost(bbox1, current) - expansionCost(bbox2, current));
                    if (tmpCost > cost) {
                        cost = tmpCost;
                        pos = i;
                    }
                }
            }
            return pos;
        }
    }

    /**
     * this implementation should be similar refer to: Ang Tan, D. (1997) "Improved R-tree Implementation
     * for GIS"
     */
    private class GuttmanLinearSplit extends GuttmanQuadraticSplit {

        /**
         * One pass finds, for each axis, the entry with the highest low side, the entry with the
         * lowest high side, and the extent of all entries. The axis with the larger normalized
         * separation supplies the seeds.
         */
        @Override
        public void pickSeeds(ArrayList<BBox> all, int[] positions) {
            // in the original paper:
            // "LPS3:
            // For each dimension, find the entry with the highest low side, and the entry with the
            // lowest high side. Record the separation. Normalize the separation by dividing by the
            // width of the entire set along the corresponding dimension.
            // LPS4:
            // Find the highest separation of the normalized separations. Choose the two entries with
            // the extreme values along that dimension of the node as the seeds"

            BBox first = all.get(0);
            double minX = first.minX;
            double minY = first.minY;
            double maxX = first.maxX;
            double maxY = first.maxY;

            // Entry 0 sets every running extreme, so the loop starts at 1. An index changes only
            // on a strictly better value, so ties keep the earlier entry.
            double highestLowSideX = minX;
            double lowestHighSideX = maxX;
            double highestLowSideY = minY;
            double lowestHighSideY = maxY;

            int highestLowSideXPosition = 0;
            int lowestHighSideXPosition = 0;
            int highestLowSideYPosition = 0;
            int lowestHighSideYPosition = 0;

            int size = all.size();

            for (int i = 1; i < size; i++) {
                BBox current = all.get(i);
                double tmpMinX = current.minX;
                double tmpMinY = current.minY;
                double tmpMaxX = current.maxX;
                double tmpMaxY = current.maxY;
                minX = Math.min(minX, tmpMinX);
                minY = Math.min(minY, tmpMinY);
                maxX = Math.max(maxX, tmpMaxX);
                maxY = Math.max(maxY, tmpMaxY);

                if (tmpMinX > highestLowSideX) {
                    highestLowSideX = tmpMinX;
                    highestLowSideXPosition = i;
                }
                if (tmpMaxX < lowestHighSideX) {
                    lowestHighSideX = tmpMaxX;
                    lowestHighSideXPosition = i;
                }
                if (tmpMinY > highestLowSideY) {
                    highestLowSideY = tmpMinY;
                    highestLowSideYPosition = i;
                }
                if (tmpMaxY < lowestHighSideY) {
                    lowestHighSideY = tmpMaxY;
                    lowestHighSideYPosition = i;
                }
            }
            // Example: entries span x from 0 to 10, the highest low side is 8 and the lowest high
            // side is 2, so normalizedX = |2 - 8| / 10 = 0.6. X wins only if this is strictly
            // above normalizedY; equal values pick Y.
            double normalizedX = Math.abs(lowestHighSideX - highestLowSideX) / (maxX - minX);
            double normalizedY = Math.abs(lowestHighSideY - highestLowSideY) / (maxY - minY);
            if (normalizedX > normalizedY) {
                positions[0] = highestLowSideXPosition;
                positions[1] = lowestHighSideXPosition;
            } else {
                positions[0] = highestLowSideYPosition;
                positions[1] = lowestHighSideYPosition;
            }
            // One entry can hold both extremes on the chosen axis. The next index, wrapping to 0
            // after the last, is then taken so that the two seeds differ.
            if (positions[0] == positions[1]) {
                positions[1] = (positions[0] + 1) % all.size();
            }
        }

        /**
         * Takes the unplaced entries in their original order, not by cost. splitNode still picks
         * the group for each entry by expansion cost, and it calls this only while count is
         * non-zero.
         */
        @Override
        public int pickNext(ArrayList<BBox> entries, BBox bbox1, BBox bbox2) {
            for (int i = 0; i < entries.size(); i++) {
                BBox bBox = entries.get(i);
                if (bBox != null) {
                    return i;
                }
            }
            throw new IllegalStateException("should never reach here");
        }
    }

    /**
     * Descends from the root. At each non-leaf it moves to the child whose stored box needs the
     * least area growth to include the given box, and on equal growth to the child with the
     * smaller stored box. It returns the leaf reached.
     */
    protected Node chooseLeaf(double minX, double minY, double maxX, double maxY) {
        Node target = root;
        while (!target.isLeaf()) {
            // The list is taken before target changes inside the loop, so every child of the node
            // being scanned is compared even after target moves to one of them.
            ArrayList<Node> children = target.getChildren();
            double minExpansion = Double.MAX_VALUE;
            for (int i = 0; i < children.size(); i++) {
                Node child = children.get(i);
                Node currentParent = child.getParent();
                BBox bbox = new BBox();
                // Reads slot i through the child's parent, which is the node whose children are
                // being scanned, so slot i holds this child's box.
                currentParent.getChildBBox(i, bbox);
                double tmpCost = expansionCost(bbox, minX, minY, maxX, maxY);
                if (tmpCost < minExpansion) {
                    minExpansion = tmpCost;
                    target = child;
                } else if (tmpCost == minExpansion) {
                    BBox tmp = new BBox();
                    Node parent = target.getParent();
                    parent.getChildBBox(parent.findChild(target.getId()), tmp);

                    if (bbox.area() < tmp.area()) {
                        target = child;
                    }
                }
            }
        }
        return target;
    }

    protected static double expansionCost(BBox bbox1, BBox bbox2) {
        return expansionCost(bbox1.minX, bbox1.minY, bbox1.maxX, bbox1.maxY,
                bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
    }

    protected static double expansionCost(BBox bbox, double minX, double minY, double maxX, double maxY) {
        return expansionCost(bbox.minX, bbox.minY, bbox.maxX, bbox.maxY,
                minX, minY, maxX, maxY);
    }

    /**
     * Area of the union minus the area of the first box. For 0,0,2,2 grown by 3,0,4,1, the union
     * is 0,0,4,2 and the cost is 8 - 4 = 4; a box already inside costs 0.
     */
    protected static double expansionCost(double minX1, double minY1, double maxX1, double maxY1,
                                          double minX2, double minY2, double maxX2, double maxY2) {
        double currentArea = BBox.area(minX1, minY1, maxX1, maxY1);
        minX1 = Math.min(minX1, minX2);
        minY1 = Math.min(minY1, minY2);
        maxX1 = Math.max(maxX1, maxX2);
        maxY1 = Math.max(maxY1, maxY2);
        return BBox.area(minX1, minY1, maxX1, maxY1) - currentArea;
    }

    @Override
    public boolean supportBulkload() {
        return true;
    }

    /**
     * Builds a whole tree from parallel lists, where index i of each list describes one entry. It
     * then replaces root, so entries already in the tree are dropped rather than merged.
     */
    @Override
    public void bulkload(IntArrayList docIds, DoubleArrayList minXs, DoubleArrayList minYs, DoubleArrayList maxXs, DoubleArrayList maxYs) {
        // An unknown method name throws IllegalArgumentException here, before anything is built,
        // which leaves the current tree as it was.
        BulkLoadMethod bulkLoadMethod = BulkLoadMethod.parse(configuration.getBulkloadMethod());
        BulkLoader.PackingProcessor packingProcessor = null;
        switch (bulkLoadMethod) {
            case NearestX:
                packingProcessor = new BulkLoader.NearestXPacking(configuration);
                break;
            case Hilbert:
                packingProcessor = new BulkLoader.HilbertPacking(configuration);
                break;
            case STR:
                packingProcessor = new BulkLoader.STRPacking(configuration);
                break;
            default:
                throw new IllegalStateException("failed to create bulk loader for method: " + bulkLoadMethod);
        }
        BulkLoader bulkLoader = new BulkLoader(configuration, packingProcessor);
        root = bulkLoader.load(docIds, minXs, minYs, maxXs, maxYs);
        // Nodes made by later inserts take ids after the loaded ones.
        nodeCount = bulkLoader.nodeCount;
    }

    /**
     * Bottom-up builder. The packing processor orders the entries, and consecutive runs of up to
     * maxNodeEntrySize fill the leaves. The same ordering and grouping repeats on each new level
     * until one node remains. It counts its own node ids, which bulkload copies back.
     */
    private static class BulkLoader {
        private PackingProcessor packingProcessor;
        private Configuration configuration;

        /**
         * Processors only reorder arrays in place and load does the grouping, so a processor
         * decides which entries share a node purely through their order.
         */
        private abstract static class PackingProcessor {
            protected final Configuration configuration;

            PackingProcessor(Configuration configuration) {
                this.configuration = configuration;
            }

            // NearestX, Hilbert, STR
            public abstract void processForLeafNodes(SimpleDoc[] docs);

            // NearestX, Hilbert, STR
            public abstract void processForNonLeafNodes(NodeWithBBox[] nodes, int size);
        }

        /**
         * Orders entries and nodes by the x coordinate of their box centers, so neighbours along x
         * end up in the same node.
         */
        public static class NearestXPacking extends PackingProcessor {
            private Comparator<BBox> centerXComparator = (o1, o2) -> Double.compare(o1.centerX(), o2.centerX());

            NearestXPacking(Configuration configuration) {
                super(configuration);
            }

            @Override
            public void processForLeafNodes(SimpleDoc[] docs) {
                Arrays.sort(docs, (o1, o2) -> centerXComparator.compare(o1.bbox, o2.bbox));
            }

            @Override
            public void processForNonLeafNodes(NodeWithBBox[] nodes, int size) {
                Arrays.sort(nodes, 0, size, (o1, o2) -> centerXComparator.compare(o1.bbox, o2.bbox));
            }
        }

        public static class HilbertPacking extends PackingProcessor {
            private Comparator<BBox> hilbertIndexComparator = new Comparator<BBox>() {
                @Override
                public int compare(BBox o1, BBox o2) {
                    return 0;
                }
            };

            HilbertPacking(Configuration configuration) {
                super(configuration);
            }

            @Override
            public void processForLeafNodes(SimpleDoc[] docs) {
                Arrays.sort(docs, (o1, o2) -> hilbertIndexComparator.compare(o1.bbox, o2.bbox));
            }

            @Override
            public void processForNonLeafNodes(NodeWithBBox[] nodes, int size) {
                Arrays.sort(nodes, 0, size, (o1, o2) -> hilbertIndexComparator.compare(o1.bbox, o2.bbox));
            }
        }

        /**
         * Sorting by center x cuts the entries into vertical slices of sliceSize. Sorting each
         * slice by center y then makes consecutive runs of maxNodeEntrySize group entries that are
         * close in both axes.
         */
        public static class STRPacking extends PackingProcessor {
            private Comparator<BBox> centerXComparator = (o1, o2) -> Double.compare(o1.centerX(), o2.centerX());
            private Comparator<BBox> centerYComparator = (o1, o2) -> Double.compare(o1.centerY(), o2.centerY());

            STRPacking(Configuration configuration) {
                super(configuration);
            }

            // slice by x-center then sorted by y-center in leaf node
            @Override
            public void processForLeafNodes(SimpleDoc[] docs) {
                Arrays.sort(docs, (o1, o2) -> centerXComparator.compare(o1.bbox, o2.bbox));

                // Example with 1000 entries and maximum 50: sliceSize is 224, so the y sort runs
                // on the ranges 0-224, 224-448 and so on, with the last range cut at 1000.
                int sliceSize = calcSliceSize(docs.length);
                if (sliceSize >= configuration.getMaxNodeEntrySize()) {
                    for (int i = 0; i < docs.length; ) {
                        int end = Math.min(i + sliceSize, docs.length);
                        Arrays.sort(docs, i, end, (o1, o2) -> centerYComparator.compare(o1.bbox, o2.bbox));
                        i = end;
                    }
                }
            }

            @Override
            public void processForNonLeafNodes(NodeWithBBox[] nodes, int size) {
                Arrays.sort(nodes, 0, size, (o1, o2) -> centerXComparator.compare(o1.bbox, o2.bbox));

                // Same slicing, applied only to the first size nodes; slots beyond size stay out
                // of both sorts.
                int sliceSize = calcSliceSize(size);
                if (sliceSize >= configuration.getMaxNodeEntrySize()) {
                    for (int i = 0; i < size; ) {
                        int end = Math.min(i + sliceSize, size);
                        Arrays.sort(nodes, i, end, (o1, o2) -> centerYComparator.compare(o1.bbox, o2.bbox));
                        i = end;
                    }
                }
            }

            /**
             * Entries per vertical slice. For n = 1000 and M = 50: ceil(1000 / 50) = 20, sqrt(20)
             * is about 4.47, times 50 is 223.6, rounded up to 224.
             */
            private int calcSliceSize(int length) {
                int maxNodeEntrySize = configuration.getMaxNodeEntrySize();
                // ceil(sqrt(ceil(length / maxNodeEntrySize)) * maxNodeEntrySize)
                return (int) Math.ceil(Math.sqrt(Math.ceil(length * 1.0 / maxNodeEntrySize)) * maxNodeEntrySize);
            }
        }

        private int nodeCount = 0;

        BulkLoader(Configuration configuration, PackingProcessor packingProcessor) {
            this.configuration = configuration;
            this.packingProcessor = packingProcessor;
        }

        private int nextNodeId() {
            // Post-increment, so bulk loaded node ids start at 0; the tree's own counter goes on
            // from here after the load.
            return nodeCount++;
        }

        /**
         * Pairs a node with its box, computed once at creation, so sorting and linking into a
         * parent reuse the same box.
         */
        private static class NodeWithBBox {
            Node node;
            BBox bbox;

            NodeWithBBox(Node node) {
                this.node = node;
                this.bbox = new BBox();
                node.calculateBBox(this.bbox);
            }
        }

        /**
         * One input entry; its BBox object is handed as is to addChildLeaf.
         */
        private static class SimpleDoc {
            int docId;
            BBox bbox;

            SimpleDoc(int docId, BBox bbox) {
                this.docId = docId;
                this.bbox = bbox;
            }
        }

        /**
         * Builds levels bottom-up and returns the top node. Index i of docIds and of each
         * coordinate list must describe the same entry; the assert checks only that the lengths
         * agree.
         */
        public Node load(IntArrayList docIds, DoubleArrayList minXs, DoubleArrayList minYs,
                         DoubleArrayList maxXs, DoubleArrayList maxYs) {
            int size = docIds.size();
            assert size == minXs.size() && size == minYs.size() && size == maxXs.size() && size == maxYs.size();
            if (size == 0) {
                // No entries: the root is one empty leaf, as in a new tree.
                return new Node(nextNodeId(), configuration.getMaxNodeEntrySize(), true);
            }

            /* build leaf node */
            SimpleDoc[] docs = new SimpleDoc[size];
            for (int i = 0; i < size; i++) {
                BBox bbox = new BBox();
                bbox.minX = minXs.get(i);
                bbox.minY = minYs.get(i);
                bbox.maxX = maxXs.get(i);
                bbox.maxY = maxYs.get(i);
                docs[i] = new SimpleDoc(docIds.get(i), bbox);
            }

            // The leaf order decided here fixes which entries share a leaf, since the loop below
            // cuts the array into consecutive runs.
            packingProcessor.processForLeafNodes(docs);
            int maxNodeEntrySize = configuration.getMaxNodeEntrySize();
            // Exactly enough leaves for runs of maxNodeEntrySize: 1000 entries with maximum 50
            // give 20 full leaves, while 1010 give 21, the last holding 10.
            NodeWithBBox[] leafNodes = new NodeWithBBox[(int) Math.ceil(size * 1.0 / maxNodeEntrySize)];
            int leafCount = 0;
            for (int i = 0; i < size; ) {
                Node leafNode = new Node(nextNodeId(), maxNodeEntrySize, true);
                for (int j = 0; j < maxNodeEntrySize && i < size; j++, i++) {
                    SimpleDoc simpleDoc = docs[i];
                    leafNode.addChildLeaf(simpleDoc.docId, simpleDoc.bbox);
                }
                leafNodes[leafCount++] = new NodeWithBBox(leafNode);
            }

            /* build none-leaf node */
            // we reuse leafNodes in-place with a buffer, as the elements has been stored in none-leaf node already
            NodeWithBBox[] buffer = new NodeWithBBox[leafCount];
            // until only root left
            while (leafCount != 1) {
                // Each round reorders the current level and groups it. For example, 60 leaves with
                // maximum 50 become 2 nodes holding 50 and 10, and those 2 become the root in the
                // next round. With 50 or fewer entries there is one leaf, the loop never runs, and
                // that leaf is returned.
                packingProcessor.processForNonLeafNodes(leafNodes, leafCount);
                int newLeafCount = 0;
                for (int i = 0; i < leafCount; ) {
                    Node nonLeafNode = new Node(nextNodeId(), maxNodeEntrySize, false);
                    for (int j = 0; j < maxNodeEntrySize && i < leafCount; j++, i++) {
                        NodeWithBBox nodeWithBBox = leafNodes[i];
                        Node node = nodeWithBBox.node;
                        nonLeafNode.addChildNonLeaf(node, nodeWithBBox.bbox);
                    }
                    buffer[newLeafCount++] = new NodeWithBBox(nonLeafNode);
                }
                leafCount = newLeafCount;
                // The swap makes the new level the one read in the next round and reuses the old
                // array for writing. buffer was sized to the first level, and later levels are
                // never larger.
                NodeWithBBox[] tmp = leafNodes;
                leafNodes = buffer;
                buffer = tmp;
            }

            // these root node has not any parent link
            return leafNodes[0].node;
        }
    }

    /**
     * Test on a leaf entry's stored box; passing decides whether its doc id is returned.
     */
    private interface TupleFilter {
        boolean accept(double minX, double minY, double maxX, double maxY);
    }

    /**
     * Test on a child's stored box in a non-leaf; failing it skips the whole subtree below that
     * child.
     */
    private interface NodeFilter {
        boolean accept(double minX, double minY, double maxX, double maxY);
    }

    /**
     * Lazy depth-first walk from one root. stack holds the nodes still to visit, currentNode and
     * position mark where the scan of the current leaf resumes, and currentDocId holds the last
     * match.
     */
    private static class RTreeCursor implements Cursor {
        private final TupleFilter tupleFilter;
        private final NodeFilter nodeFilter;

        private int currentDocId;

        private Node currentNode;
        private int position = 0;

        private final Deque<Node> stack;

        RTreeCursor(Node root, TupleFilter tupleFilter, NodeFilter nodeFilter) {
            this.tupleFilter = tupleFilter;
            this.nodeFilter = nodeFilter;
            this.stack = new ArrayDeque<>();
            this.stack.push(root);
        }

        /**
         * Returns the match found by the latest hasNext and does not advance by itself.
         */
        @Override
        public int next() {
            return currentDocId;
        }

        /**
         * Each call advances to the next match, so it must be called once before each next; a
         * second call without next skips a match.
         */
        @Override
        public boolean hasNext() {
            fetchNext();
            return this.currentNode != null;
        }

        @Override
        public void close() {}

        /**
         * First tries to continue in the leaf being scanned. Once that leaf is exhausted, or there
         * is none, it pops nodes until a leaf yields a match, queuing the accepted children of
         * non-leaf nodes on the way.
         */
        private void fetchNext() {
            // Move to next node
            if (currentNode == null || !fetchNextDoc()) {
                while (!stack.isEmpty()) {
                    currentNode = stack.pop();
                    // A freshly popped leaf is scanned from its first entry.
                    position = 0;

                    if (currentNode.isLeaf()) {
                        if (fetchNextDoc()) {
                            return;
                        }
                    } else {
                        // non-leaf node
                        DoubleArrayList minXs = currentNode.getMinXs();
                        DoubleArrayList minYs = currentNode.getMinYs();
                        DoubleArrayList maxXs = currentNode.getMaxXs();
                        DoubleArrayList maxYs = currentNode.getMaxYs();
                        ArrayList<Node> children = currentNode.getChildren();
                        // Children are pushed in order, so the last accepted child is popped and
                        // visited first.
                        for (int i = 0; i < children.size(); i++) {
                            Node node = children.get(i);
                            if (nodeFilter.accept(minXs.get(i), minYs.get(i), maxXs.get(i), maxYs.get(i))) {
                                stack.push(node);
                            }
                        }
                    }
                }

                // not found, so currentNode must be nil
                currentNode = null;
            }
        }

        /**
         * Scans the current leaf from position and stops at the first entry the tuple filter
         * accepts. position is left just after that entry, so the next call resumes there.
         */
        private boolean fetchNextDoc() {
            assert currentNode.isLeaf();
            DoubleArrayList minXs = currentNode.getMinXs();
            DoubleArrayList minYs = currentNode.getMinYs();
            DoubleArrayList maxXs = currentNode.getMaxXs();
            DoubleArrayList maxYs = currentNode.getMaxYs();
            IntArrayList docIds = currentNode.getDocIds();
            for (int i = position; i < docIds.size(); i++) {
                if (tupleFilter.accept(minXs.get(i), minYs.get(i), maxXs.get(i), maxYs.get(i))) {
                    currentDocId = docIds.get(i);
                    position = i + 1;
                    return true;
                }
            }

            // Clearing currentNode marks the leaf as finished, so fetchNext pops a new node
            // instead of rescanning this one.
            currentNode = null;
            return false;
        }
    }

    /**
     * True when box 1 covers box 2, edges included. A stored box covers every box below it, so
     * this also prunes nodes for the relations whose matches cover the query box.
     */
    private static boolean covers(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
        return minX1 <= bbox2.minX && minY1 <= bbox2.minY && maxX1 >= bbox2.maxX && maxY1 >= bbox2.maxY;
    }

    @Override
    public Cursor equalQuery(BBox bbox) {
        return new RTreeCursor(root, new TupleFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return BBox.equal(minX, minY, maxX, maxY, bbox);
            }
        }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                // A subtree is entered only if a child's stored box covers the query box, because
                // only then can an entry inside it equal the query box.
                return covers(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * Both filters accept everything, so the cursor yields every entry in the tree and no box test
     * plays a part.
     */
    @Override
    public Cursor disjointQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        // a multi-geometry may be disjoint from the query whatever their boxes
                        return true;
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return true;
            }
        });
    }

    /**
     * Nodes are pruned by plain box intersection with the query box; each entry is judged by
     * BBox.topoIntersectsByBBox.
     */
    @Override
    public Cursor intersectQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.topoIntersectsByBBox(minX, minY, maxX, maxY, bbox);
                    }
                },
                new NodeFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.intersects(minX, minY, maxX, maxY, bbox);
                    }
                });
    }

    /**
     * Plain box intersection at both levels. An entry box that meets the query box lies inside
     * every ancestor's box, so those boxes meet it too and no match is pruned.
     */
    @Override
    public Cursor touchQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.intersects(minX, minY, maxX, maxY, bbox);
                    }
                },
                new NodeFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.intersects(minX, minY, maxX, maxY, bbox);
                    }
                });
    }

    /**
     * Nodes only need to meet the query box; each entry is judged by BBox.topoCrossByBBox.
     */
    @Override
    public Cursor crossQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.topoCrossByBBox(minX, minY, maxX, maxY, bbox);
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return BBox.intersects(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * An entry box inside the query box lies within its ancestors' boxes, so each of those meets
     * the query box and the node test keeps every candidate. Example: query 0,0,10,10 accepts
     * entry 2,2,3,3 and rejects 2,2,11,3.
     */
    @Override
    public Cursor withinQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return bbox.minX <= minX && bbox.minY <= minY && bbox.maxX >= maxX && bbox.maxY >= maxY;
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return BBox.intersects(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * The same covers test serves both levels: a node whose box does not cover the query box
     * cannot hold an entry whose box does.
     */
    @Override
    public Cursor containQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return covers(minX, minY, maxX, maxY, bbox);
                    }
                },
                new NodeFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return covers(minX, minY, maxX, maxY, bbox);
                    }
                });
    }

    /**
     * Same filters as touchQuery, so both return the same doc ids for a given box.
     */
    @Override
    public Cursor overlapQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.intersects(minX, minY, maxX, maxY, bbox);
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return BBox.intersects(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * Nodes are pruned with covers, since an entry covering the query box forces every ancestor
     * box to cover it; the entry itself is judged by BBox.topoCoverByBBox.
     */
    @Override
    public Cursor coverQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.topoCoverByBBox(minX, minY, maxX, maxY, bbox);
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return covers(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * Pruned like withinQuery, by nodes that meet the query box; entries are judged by
     * BBox.topoCoveredByByBBox.
     */
    @Override
    public Cursor coveredByQuery(BBox bbox) {
        return new RTreeCursor(root,
                new TupleFilter() {
                    @Override
                    public boolean accept(double minX, double minY, double maxX, double maxY) {
                        return BBox.topoCoveredByByBBox(minX, minY, maxX, maxY, bbox);
                    }
                }, new NodeFilter() {
            @Override
            public boolean accept(double minX, double minY, double maxX, double maxY) {
                return BBox.intersects(minX, minY, maxX, maxY, bbox);
            }
        });
    }

    /**
     * Bit patterns of negative zero. Comparing against them keeps -0.0 out of the one-byte form,
     * which would read back as +0.0.
     */
    private static final int NEGATIVE_ZERO_FLOAT = Float.floatToIntBits(-0f);
    private static final long NEGATIVE_ZERO_DOUBLE = Double.doubleToLongBits(-0d);

    /** Writes a double in a variable-length format.
     * Writes between one and nine bytes. Small integral values typically
     * take fewer bytes. */
    protected static void writeZDouble(DataOutput out, double d) throws IOException {
        // Picks one of four forms: a single byte 0x80-0xFD for small integers, 0xFE plus four
        // float bytes, a bare eight-byte long for other doubles with the sign bit clear, and 0xFF
        // plus eight bytes for the remaining negative ones.
        int b = (int) d;
        long bits = Double.doubleToLongBits(d);
        // Example: 3.0 casts to 3 and passes the range test, so it is written as 0x80 | 4 = 0x84.
        // The limit 0x7C keeps the largest such byte at 0xFD, clear of the 0xFE and 0xFF markers.
        if (d == b && b >= -1 && b <= 0x7C && bits != NEGATIVE_ZERO_DOUBLE) {
            // small integral values -1..124, stored as 0x80 | (value + 1)
            out.writeByte((byte) (0x80 | (b + 1)));
        } else if (d == (float) d) {
            // Values that survive a round trip through float, such as 0.5 or -2.25, take five
            // bytes whatever their sign.
            out.writeByte((byte) 0xFE);
            out.writeInt(Float.floatToIntBits((float) d));
        } else if ((bits >>> 63) == 0) {
            // other positive doubles
            out.writeLong(bits);
        } else {
            // other negative doubles
            out.writeByte((byte) 0xFF);
            out.writeLong(bits);
        }
    }

    /** Reads a double in a variable-length format.  Reads between one and
     * nine bytes.  Small integral values typically take fewer bytes.
     *
     * @see DataInput#readVInt()
     */
    protected static double readZDouble(DataInput in) throws IOException {
        // Dispatches on the first byte: 0xFF and 0xFE are markers, and any other byte with the
        // high bit set is a small integer, so 0x84 gives 4 - 1 = 3 and 0x80 gives -1. Any other
        // byte is taken as the top of a positive double.
        int b = in.readByte() & 0xFF;
        if (b == 0xFF) {
            // negative value
            return Double.longBitsToDouble(in.readLong());
        } else if (b == 0xFE) {
            // float
            return Float.intBitsToFloat(in.readInt());
        } else if ((b & 0x80) != 0) {
            // small integral value
            return (b & 0x7f) - 1;
        } else {
            // positive double: 7 more bytes to read
            long bits = (((long)b) << 56)
                    | ((in.readInt() & 0xFFFFFFFFL) << 24)
                    | ((in.readShort() & 0xFFFFL) << 8)
                    | (in.readByte() & 0xFFL);
            // The first byte becomes bits 56-63, followed by four, two and one further bytes,
            // eight bytes in all.
            return Double.longBitsToDouble(bits);
        }
    }

    /**
     * Writes a float in a variable-length format.
     * Writes between one and five bytes. Small integral values typically
     * take fewer bytes.
     * @see DataInput#readZInt()
     */
    protected static void writeZFloat(DataOutput out, float f) throws IOException {
        // Same scheme for floats, but with no float marker. Small integers -1..125 become 0x80 |
        // (value + 1), reaching 0xFE because only 0xFF is reserved here. Other values are written
        // as four int bytes, after 0xFF when the sign bit is set.
        int b = (int) f;
        int bits = Float.floatToIntBits(f);
        if (f == b && b >= -1 && b <= 0x7D && bits != NEGATIVE_ZERO_FLOAT) {
            // small integral values -1..125, stored as 0x80 | (value + 1)
            out.writeByte((byte) (0x80 | (1 + b)));
        } else {
            // write as int
            if ((bits >>> 31) == 0) {
                // positive float
                out.writeInt(bits);
            } else {
                // negative float
                out.writeByte((byte) 0xFF);
                out.writeInt(bits);
            }
        }
    }

    /**
     * Reads a float in a variable-length format. Reads between one and five bytes. Small integral values
     * typically take fewer bytes.
     * @see DataOutput#writeZInt(int)
     */
    protected static float readZFloat(DataInput in) throws IOException {
        // Mirrors writeZFloat: 0xFF marks a negative float, a byte with the high bit set is a
        // small integer, and any other byte starts a positive float.
        int b = in.readByte() & 0xff;
        if (b == 0xFF) {
            // negative value
            return Float.intBitsToFloat(in.readInt());
        } else if ((b & 0x80) != 0) {
            // small integral value
            return (b & 0x7F) - 1;
        } else { // other positive value: 4 bytes
            // The first byte is shifted to bits 24-31, followed by two and then one more byte,
            // four in all.
            int bits = (b << 24)
                    | ((in.readShort() & 0xFFFF) << 8)
                    | (in.readByte() & 0xFF);
            return Float.intBitsToFloat(bits);
        }
    }

    /**
     * Only the two entry sizes are stored, in the order readConfiguration reads them.
     */
    private void writeConfiguration(Configuration configuration, IndexOutput meta) throws IOException {
        meta.writeVInt(configuration.getMinNodeEntrySize());
        meta.writeVInt(configuration.getMaxNodeEntrySize());
    }

    /**
     * Built on a fresh Configuration, so bulkloadMethod keeps its default of str.
     */
    private Configuration readConfiguration(IndexInput meta) throws IOException {
        Configuration configuration = new Configuration();
        configuration.setMinNodeEntrySize(meta.readVInt());
        configuration.setMaxNodeEntrySize(meta.readVInt());
        return configuration;
    }

    @Override
    public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
        // meta -> configuration and root-offset, data -> tree content
        writeConfiguration(configuration, meta);
        // Recording the data pointer where the root begins lets deserialize find the tree even if
        // data does not start with it.
        meta.writeLong(data.getFilePointer());

        writeNode(root, data);
    }

    @Override
    public void deserialize(IndexInput meta, IndexInput data) throws IOException {
        configuration = readConfiguration(meta);
        long rootOffset = meta.readLong();

        // Reads meta in the order serialize wrote it, then positions data at the root and rebuilds
        // the tree recursively.
        data.seek(rootOffset);
        root = readNode(configuration.getMaxNodeEntrySize(), data);
    }

    /**
     * Pre-order layout: the id, then size and kind packed into one VInt, then four coordinates per
     * entry, then either the doc ids or each child written in full.
     */
    protected void writeNode(Node node, IndexOutput data) throws IOException {
        data.writeVInt(node.getId());

        int size;
        boolean leaf = node.isLeaf();
        if (leaf) {
            IntArrayList docIds = node.getDocIds();
            size = docIds.size();
            // The low bit is the leaf flag: a leaf with 3 entries writes 7, and a non-leaf with 3
            // children writes 6.
            data.writeVInt((size << 1) | 1);
        } else {
            ArrayList<Node> children = node.getChildren();
            size = children.size();
            data.writeVInt((size << 1));
        }

        DoubleArrayList minXs = node.getMinXs();
        DoubleArrayList minYs = node.getMinYs();
        DoubleArrayList maxXs = node.getMaxXs();
        DoubleArrayList maxYs = node.getMaxYs();
        // Coordinates go out entry by entry as minX, minY, maxX, maxY, the order readNode reads
        // them back.
        for (int i = 0; i < size; i++) {
            writeZDouble(data, minXs.get(i));
            writeZDouble(data, minYs.get(i));
            writeZDouble(data, maxXs.get(i));
            writeZDouble(data, maxYs.get(i));
        }

        // leaf nodes store doc ids, non-leaf nodes store their children recursively
        if (leaf) {
            IntArrayList docIds = node.getDocIds();
            for (int i = 0; i < size; i++) {
                data.writeVInt(docIds.get(i));
            }
        } else {
            ArrayList<Node> children = node.getChildren();
            for (int i = 0; i < size; i++) {
                writeNode(children.get(i), data);
            }
        }
    }

    /**
     * Rebuilds one node, and for a non-leaf its whole subtree, from the pre-order stream. Every
     * node gets the capacity passed in, which comes from the deserialized configuration.
     */
    protected Node readNode(int maxNodeEntrySize, IndexInput data) throws IOException {
        int id = data.readVInt();

        int sizeWithLeaf = data.readVInt();
        // Undoes the packing done by writeNode: 7 gives size 3 and a leaf, 6 gives size 3 and a
        // non-leaf.
        int size = sizeWithLeaf >> 1;
        boolean leaf = (sizeWithLeaf & 1) == 1;
        Node node = new Node(id, maxNodeEntrySize, leaf);
        DoubleArrayList minXs = node.getMinXs();
        DoubleArrayList minYs = node.getMinYs();
        DoubleArrayList maxXs = node.getMaxXs();
        DoubleArrayList maxYs = node.getMaxYs();
        for (int i = 0; i < size; i++) {
            minXs.add(readZDouble(data));
            minYs.add(readZDouble(data));
            maxXs.add(readZDouble(data));
            maxYs.add(readZDouble(data));
        }

        if (leaf) {
            IntArrayList docIds = node.getDocIds();
            for (int i = 0; i < size; i++) {
                docIds.add(data.readVInt());
            }
        } else {
            ArrayList<Node> children = node.getChildren();
            for (int i = 0; i < size; i++) {
                // Each recursive call consumes one child subtree completely, which keeps the
                // stream aligned for the next child.
                children.add(readNode(maxNodeEntrySize, data));
            }
        }
        return node;
    }

    @Override
    public void merge(SpatialIndex other) {
    }

    @Override
    public Collection<Accountable> getChildResources() {
        return Collections.emptyList();
    }

    /**
     * Counts one int, the shallow size of the configuration object and the root's own estimate; a
     * null configuration or root adds nothing.
     */
    @Override
    public long ramBytesUsed() {
        long size = Integer.BYTES;
        if (configuration != null) {
            size += RamUsageEstimator.shallowSizeOf(configuration);
        }
        if (root != null) {
            size += root.ramBytesUsed();
        }
        return size;
    }
}
