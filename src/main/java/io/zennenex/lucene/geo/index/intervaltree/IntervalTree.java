package io.zennenex.lucene.geo.index.intervaltree;

import io.zennenex.lucene.geo.index.TemporalIndex;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.RamUsageEstimator;
import org.elasticsearch.common.logging.Loggers;

/**
 * The interval search tree is actually a balanced binary search tree. It's treat object as nodes.
 * <ul>
 * <li>All {@link Node} are ordered by the start of {@link Node#period} key.</li>
 * <li>Each node holds maximum end key for all its children.</li>
 * <li>A query skips a subtree when the query start is not before the subtree's maximum end key {@link Node#max}</li>
 * </ul>
 */
public class IntervalTree<T> implements TemporalIndex<T> {
    private static final Logger log = Loggers.getLogger(IntervalTree.class);

    /**
     * Extra test applied to a node after it already overlaps the query; low and high are the
     * query's start and end.
     */
    private interface PeriodFilter {
        boolean accept(Period period, Instant low, Instant high);
    }

    private static class Node<T> implements Accountable {
        // Interval of this node
        private Period period;
        // Left children
        private Node<T> left;
        // Right children
        private Node<T> right;
        // Height of balanced binary search tree
        private int height;
        // Maximum end key for all descendant
        private Instant max;
        // Object that stored in this node
        private List<T> objects = new LinkedList<>();

        /**
         * Leaves every field unset except the empty object list; readNode fills them.
         */
        Node() { /* prepare for reading from disk */ }

        Node(Period period, T object) {
            this.period = new Period(period);
            this.height = 1;
            // A new node has no children, so its max is its own end.
            this.max = this.period.getEnd();
            this.objects.add(object);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Node<?> node = (Node<?>) o;
            // Compares the whole subtree recursively, object lists included, so the cost grows
            // with the subtree size.
            return height == node.height
                    && Objects.equals(period, node.period)
                    && Objects.equals(left, node.left)
                    && Objects.equals(right, node.right)
                    && Objects.equals(max, node.max)
                    && Objects.equals(objects, node.objects);
        }

        @Override
        public int hashCode() {
            // Hashes the whole subtree recursively, matching equals.
            return Objects.hash(period, left, right, height, max, objects);
        }

        @Override
        public long ramBytesUsed() {
            // Period, max and the object list are counted shallowly, so the stored objects
            // themselves are not included. Children are added recursively.
            long size = RamUsageEstimator.shallowSizeOf(period)
                    + Integer.BYTES
                    + RamUsageEstimator.shallowSizeOf(max)
                    + RamUsageEstimator.shallowSizeOf(objects)
                    + RamUsageEstimator.NUM_BYTES_OBJECT_REF * 2; // left and right
            if (left != null) {
                size += left.ramBytesUsed();
            }
            if (right != null) {
                size += right.ramBytesUsed();
            }
            return size;
        }
    }

    /**
     * Null means the tree is empty.
     */
    private Node<T> root = null;
    /**
     * Must be set through register before serialize or deserialize touches any node objects.
     */
    private ObjectSerializer<T> serializer;
    private ObjectDeserializer<T> deserializer;

    @Override
    public void register(ObjectSerializer<T> serializer, ObjectDeserializer<T> deserializer) {
        this.serializer = serializer;
        this.deserializer = deserializer;
    }

    @Override
    public void insert(final Instant instant, final T object) {
        // An instant is stored as a period one timestamp unit long; for example, 100 becomes 100
        // to 101.
        insert(new Period(instant, new Instant(instant.getTimestamp() + 1)), object);
    }

    @Override
    public void insert(final Period period, final T object) {
        // Rotations can change the root, so it is reassigned on every insert.
        this.root = innerInsert(this.root, period, object);
    }

    private Node<T> innerInsert(Node<T> node, final Period period, final T object) {
        // Insert root
        if (node == null) {
            return new Node<>(period, object);
        }
        // If the same key already exists in the tree, insert the object into its list of objects
        if (node.period.equals(period)) {
            node.objects.add(object);
            return node;
        }

        // Insert if left side
        if (compareAtStart(node.period.getStart(), period.getStart()) > 0) {
            node.left = innerInsert(node.left, period, object);
        // Insert in right side
        } else {
            node.right = innerInsert(node.right, period, object);
        }

        // Update height and max
        node.height = Math.max(getHeight(node.left), getHeight(node.right)) + 1;
        // Reads the children's max, which their own recursive inserts already refreshed.
        node.max = findMax(node);
        // Check the balance, and rotate the tree if necessary
        int balance = getBalance(node);
        // Left rotate
        if (balance < -1) {
            // Right left zig zag
            if (getBalance(node.right) > 0) {
                // Right-left case: the right child leans left, so it is rotated first and the
                // single left rotation then restores balance.
                node.right = rightRotate(node.right);
            }
            return leftRotate(node);
        }
        // Right rotate
        if (balance > 1) {
            // Left right zig zag
            if (getBalance(node.left) < 0) {
                // Left-right case, the mirror of the right-left case above.
                node.left = leftRotate(node.left);
            }
            return rightRotate(node);
        }
        return node;
    }

    /**
     * Negative infinity sorts before every other start and ties only with itself; other instants
     * fall back to compareTo.
     */
    private static int compareAtStart(final Instant instant1, final Instant instant2) {
        if (Instant.isNegativeInfinite(instant1)) {
            return Instant.isNegativeInfinite(instant2) ? 0 : -1;
        } else if (Instant.isNegativeInfinite(instant2)) {
            return 1;
        }
        return instant1.compareTo(instant2);
    }

    /**
     * Positive infinity sorts after every other end and ties only with itself.
     */
    private static int compareAtEnd(final Instant instant1, final Instant instant2) {
        if (Instant.isPositiveInfinite(instant1)) {
            return Instant.isPositiveInfinite(instant2) ? 0 : 1;
        } else if (Instant.isPositiveInfinite(instant2)) {
            return -1;
        }
        return instant1.compareTo(instant2);
    }

    /**
     * Return height if not be empty, 0 if empty
     */
    private static <T> int getHeight(Node<T> node) {
        return node == null ? 0 : node.height;
    }

    /**
     * Status[] = {+, 0, -}, return difference between left and right children
     * Sub-tree will be leaning to left child if and only if return value is greater than 0.
     * Sub-tree will be leaning to right child if and only if return value is less than 0.
     */
    private static <T> int getBalance(Node<T> node) {
        // Example: left height 3 and right height 1 give 2, which triggers a right rotation in
        // innerInsert.
        return node == null ? 0 : getHeight(node.left) - getHeight(node.right);
    }

    /**
     * Return node's maximum time instant.
     * If descendant does not exist, it return current node's maximum time instant.
     * Otherwise it find out maximum time instant for node along all children.
     */
    private static <T> Instant findMax(Node<T> node) {
        // No descendant
        if (node.left == null && node.right == null) {
            return node.max;
        }
        // Only one child
        if (node.left == null) {
            if (compareAtEnd(node.right.max, node.max) > 0) {
                return node.right.max;
            }
            return node.max;
        }
        if (node.right == null) {
            if (compareAtEnd(node.left.max, node.max) > 0) {
                return node.left.max;
            }
            return node.max;
        }
        // All children exist
        Instant maximized;
        // Takes the larger of the two children's max, then compares it with the node's own stored
        // max.
        if (compareAtEnd(node.left.max, node.right.max) < 0) {
            maximized = node.right.max;
        } else {
            maximized = node.left.max;
        }
        if (compareAtEnd(node.max, maximized) > 0) {
            maximized = node.max;
        }
        return maximized;
    }

    /**
     * Left rotate for balanced binary interval tree
     * <pre>
     *       bb                       nb
     *    /      \                 /      \
     *   A        nb             bb        C
     *         /      \   ==>  /    \
     *        B        C      A      B
     * </pre>
     * @return the new root of binary tree
     */
    private static <T> Node<T> leftRotate(Node<T> node) {
        Node nb = node.right;
        Node bb = node;
        // Adjust links
        bb.right = nb.left;
        nb.left = bb;
        // Update height and max, updation order matters
        bb.height = Math.max(getHeight(bb.left), getHeight(bb.right)) + 1;
        // bb is now nb's left child, so bb's height must be updated before nb reads it.
        nb.height = Math.max(getHeight(nb.left), getHeight(nb.right)) + 1;
        bb.max = findMax(bb);
        // nb's max reads bb.max, so bb's max is recomputed first.
        nb.max = findMax(nb);
        return nb;
    }

    /**
     * Right rotate for balanced binary interval tree
     * <pre>
     *            bb                nb
     *        /        \         /        \
     *     nb          rc       A         bb
     *   /     \                        /     \
     *  A        B            ==>      B      rc
     *                                        /  \
     *                                       C    D
     * </pre>
     * @return the new root of binary tree.
     */
    private static <T> Node<T> rightRotate(Node<T> node) {
        Node nb = node.left;
        Node bb = node;
        // Adjust links
        bb.left = nb.right;
        nb.right = bb;
        // Update height and max, updation order matters
        bb.height = Math.max(getHeight(bb.left), getHeight(bb.right)) + 1;
        // Same order as in leftRotate: bb, now nb's right child, is updated first.
        nb.height = Math.max(getHeight(nb.left), getHeight(nb.right)) + 1;
        bb.max = findMax(bb);
        nb.max = findMax(nb);
        return nb;
    }

    @Override
    public Cursor<T> sliceQuery(final Instant instant) {
        // The filter keeps only periods covering the whole slice. For instant 100, a period 90 to
        // 101 passes and 90 to 100 does not.
        return overlapQuery(new Period(instant, new Instant(instant.getTimestamp() + 1)),
                (period, low, high) -> period.getStart().compareTo(low) <= 0 && period.getEnd().compareTo(high) >= 0);
    }

    @Override
    public Cursor<T> intervalQuery(final Period queryPeriod) {
        // Any period that overlaps the query matches.
        return overlapQuery(queryPeriod, (period, low, high) -> true);
    }

    private Cursor<T> overlapQuery(final Period queryPeriod, PeriodFilter periodFilter) {
        // All matches are collected before the cursor is returned, so later inserts do not show up
        // in it.
        List<T> result = new LinkedList<>();
        findIntersections(queryPeriod.getStart(), queryPeriod.getEnd(), this.root, result, periodFilter);
        if (result.isEmpty()) {
            // The shared empty cursor is returned through an unchecked cast.
            return (Cursor<T>) Cursor.EMPTY;
        }
        final Iterator<T> iterator = result.iterator();
        return new Cursor<T>() {
            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }
        };
    }

    /**
     * Find all the overlaps to given interval
     *
     * @param start query start
     * @param end   query end
     * @param node  recursive node
     * @param found find results
     * @param periodFilter extra filter on matched periods
     */
    private void findIntersections(Instant start, Instant end, Node<T> node, List<T> found, PeriodFilter periodFilter) {
        if (node == null) {
            return;
        }

        // Save time if the maximum end value of subtree is less equal than corresponding start point
        if (start != null && !Instant.isInfinite(node.max) && node.max.compareTo(start) <= 0) {
            return;
        }

        // Try to find overlaps in left subtree
        findIntersections(start, end, node.left, found, periodFilter);

        // Right subtree starts no earlier than this node, so it is skipped when this node starts at or after end
        if (node.period.getStart().compareTo(end) < 0) {
            // Check the node
            if (start.compareTo(node.period.getEnd()) < 0 && periodFilter.accept(node.period, start, end)) {
                found.addAll(node.objects);
            }
            // Search right subtree
            findIntersections(start, end, node.right, found, periodFilter);
        }
    }

    @Override
    public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
        // Write preorder tree
        writeNode(this.root, data);
    }

    @Override
    public void deserialize(IndexInput meta, IndexInput data) throws IOException {
        this.root = readNode(data);
    }

    /**
     * Preorder layout: marker byte 0 for null, else 1 followed by period, height, max, object
     * count as a vInt, each object, then the left and right subtrees. readNode reads the same
     * order.
     */
    private void writeNode(Node<T> node, IndexOutput data) throws IOException {
        if (node == null) {
            data.writeByte((byte)0);
            return;
        } else {
            data.writeByte((byte)1);
        }
        Period.writeTo(node.period, data);
        data.writeVInt(node.height);
        Instant.writeTo(node.max, data);
        data.writeVInt(node.objects.size());
        for (T object : node.objects) {
            this.serializer.writeTo(data, object);
        }
        writeNode(node.left, data);
        writeNode(node.right, data);
    }

    private Node<T> readNode(IndexInput data) throws IOException {
        byte b = data.readByte();
        if (b == 0) {
            return null;
        } else {
            assert(b == 1);
        }
        Node<T> node = new Node<>();
        node.period = Period.readFrom(data);
        // Height and max are taken as stored, not recomputed, so the read tree keeps the written
        // shape.
        node.height = data.readVInt();
        node.max = Instant.readFrom(data);
        int i = data.readVInt();
        while (i-- > 0) {
            node.objects.add(this.deserializer.readFrom(data));
        }
        node.left = readNode(data);
        node.right = readNode(data);
        return node;
    }

    @Override
    public long ramBytesUsed() {
        // Two references of fixed overhead plus all nodes; an empty tree adds no node size.
        return RamUsageEstimator.NUM_BYTES_OBJECT_REF * 2 + (this.root == null ? 0 : this.root.ramBytesUsed());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntervalTree<?> that = (IntervalTree<?>) o;
        // Compares structure as well as contents, so trees holding the same periods but built in
        // different shapes are not equal.
        return Objects.equals(root, that.root);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root);
    }

}
