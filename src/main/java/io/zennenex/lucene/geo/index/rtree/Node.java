/*
 * R-tree node that stores its entries as parallel primitive lists rather than as entry objects.
 * Whether it holds doc ids or child nodes is fixed at construction, and only the matching list
 * gets room. Adding a child also sets the child's parent link. calculateBBox derives the node's
 * own box from its entries, checkIntegrity asserts the list and parent rules, and ramBytesUsed
 * sums over the whole subtree.
 */
package io.zennenex.lucene.geo.index.rtree;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.ArrayList;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.RamUsageEstimator;

/**
 * A node of RTree and RStarTree. Entry i is the box minXs[i], minYs[i], maxXs[i], maxYs[i] with
 * docIds[i] in a leaf, or children[i] in a non-leaf. The lists are live: the trees edit them in
 * place and keep them parallel.
 */
class Node implements Accountable {
    private static final long BASE_RAM_BYTES_USED = RamUsageEstimator.shallowSizeOfInstance(Node.class);

    private final int id;
    private final boolean leaf;
    /**
     * Set by the parent's addChildNonLeaf; null until then.
     */
    private Node parent;

    private final DoubleArrayList minXs;
    private final DoubleArrayList minYs;
    private final DoubleArrayList maxXs;
    private final DoubleArrayList maxYs;
    private final IntArrayList docIds;
    private final ArrayList<Node> children;

    /**
     * capacity is the node's maximum entry count; one more slot is kept for the entry that
     * overflows it before a split.
     */
    Node(int id, int capacity, boolean leaf) {
        this.id = id;
        this.leaf = leaf;
        int size = capacity + 1;
        minXs = new DoubleArrayList(size);
        minYs = new DoubleArrayList(size);
        maxXs = new DoubleArrayList(size);
        maxYs = new DoubleArrayList(size);
        // The list that this kind of node never uses gets no room: a leaf keeps no child slots and
        // a non-leaf no doc id slots.
        docIds = leaf ? new IntArrayList(size) : new IntArrayList(0);
        children = leaf ? new ArrayList<>(0) : new ArrayList<>(size);
    }

    public int getId() {
        return id;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public ArrayList<Node> getChildren() {
        return children;
    }

    public IntArrayList getDocIds() {
        return docIds;
    }

    public DoubleArrayList getMinXs() {
        return minXs;
    }

    public DoubleArrayList getMinYs() {
        return minYs;
    }

    public DoubleArrayList getMaxXs() {
        return maxXs;
    }

    public DoubleArrayList getMaxYs() {
        return maxYs;
    }

    public void addChildLeaf(int docId, BBox bbox) {
        addChildLeaf(docId, bbox.minX, bbox.minY, bbox.maxX, bbox.maxY);
    }

    public void addChildLeaf(int docId, double minX, double minY, double maxX, double maxY) {
        // Checked only when assertions are enabled. A doc id added to a non-leaf would leave
        // children out of step with the boxes, which checkIntegrity then reports.
        assert leaf;
        docIds.add(docId);
        addBBox(minX, minY, maxX, maxY);
    }

    public void addChildNonLeaf(Node child, BBox bbox) {
        addChildNonLeaf(child, bbox.minX, bbox.minY, bbox.maxX, bbox.maxY);
    }

    public void addChildNonLeaf(Node child, double minX, double minY, double maxX, double maxY) {
        assert !leaf;
        children.add(child);
        // Setting the back link here keeps the parent rule that checkIntegrity asserts for every
        // child.
        child.setParent(this);
        addBBox(minX, minY, maxX, maxY);
    }

    /**
     * All four lists grow together, so entry i sits at the same position in each.
     */
    private void addBBox(double minX, double minY, double maxX, double maxY) {
        minXs.add(minX);
        minYs.add(minY);
        maxXs.add(maxX);
        maxYs.add(maxY);
    }

    /**
     * Overwrites bbox with the union of the entry boxes.
     */
    public void calculateBBox(BBox bbox) {
        // Starts from an inverted box so the first entry's box replaces it. A node with no entries
        // leaves bbox at MAX_VALUE and -MAX_VALUE, with min above max.
        bbox.minX = bbox.minY = Double.MAX_VALUE;
        bbox.maxX = bbox.maxY = -Double.MAX_VALUE;
        for (int i = 0; i < minXs.size(); i++) {
            bbox.expandTo(minXs.get(i), minYs.get(i), maxXs.get(i), maxYs.get(i));
        }
    }

    public void getChildBBox(int pos, BBox bbox) {
        bbox.minX = minXs.get(pos);
        bbox.minY = minYs.get(pos);
        bbox.maxX = maxXs.get(pos);
        bbox.maxY = maxYs.get(pos);
    }

    /**
     * @return the position of the child with that node id, or -1
     */
    public int findChild(int childId) {
        // Linear scan that matches children by node id, not by reference.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId() == childId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Grows every box list, plus only the entry list that this kind of node uses.
     */
    public void ensureCapacity(int size) {
        minXs.ensureCapacity(size);
        minYs.ensureCapacity(size);
        maxXs.ensureCapacity(size);
        maxYs.ensureCapacity(size);
        if (leaf) {
            docIds.ensureCapacity(size);
        } else {
            children.ensureCapacity(size);
        }
    }

    /**
     * Asserts that the entry lists are parallel and that every child links back to this node.
     */
    public void checkIntegrity() {
        int size = minXs.size();
        assert minYs.size() == size && maxXs.size() == size && maxYs.size() == size : "node[" + id + "] box lists differ";
        assert (leaf ? docIds.size() : children.size()) == size : "node[" + id + "] entries differ from its boxes";
        for (Node child : children) {
            assert child.getParent() == this : "node[" + child.getId() + "] has a wrong parent";
        }
    }

    @Override
    public long ramBytesUsed() {
        // Estimates the four box buffers as four times the size of minXs's buffer and counts the
        // child list shallowly; the children themselves are added below.
        long size = BASE_RAM_BYTES_USED
                + 4 * RamUsageEstimator.sizeOf(minXs.buffer)
                + RamUsageEstimator.sizeOf(docIds.buffer)
                + RamUsageEstimator.shallowSizeOf(children);
        // The recursion makes the root's figure cover the whole tree; a leaf has no children to
        // add.
        for (Node child : children) {
            size += child.ramBytesUsed();
        }
        return size;
    }
}
