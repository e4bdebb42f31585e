/*
 * Builds and queries a vantage-point tree over geometries for range and k-nearest-neighbour search
 * under Hausdorff distance. bulkload copies the geometries into an array parallel to the doc ids,
 * and createNode then splits the tree without recursion. Each inner node picks a sampled vantage
 * point, sorts the rest of its range by distance to it, and sends documents at or below the median
 * left and the others right. A range that fits in entrySize becomes a leaf of doc ids. Queries
 * walk the tree with a stack and fetch geometries by doc id from the GeometryStore given to init,
 * so init must come before any query.
 */
package io.zennenex.lucene.geo.index.vptree;

import io.zennenex.lucene.geo.index.GeometryDistanceFunction;
import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.GeometryStore;
import io.zennenex.lucene.geo.index.common.NNResultQueue;
import io.zennenex.lucene.geo.util.ArrayUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import com.carrotsearch.hppc.FloatArrayList;
import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntStack;
import com.carrotsearch.hppc.procedures.IntProcedure;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.IntroSorter;
import org.apache.lucene.util.RamUsageEstimator;
import org.elasticsearch.common.Randomness;
import org.elasticsearch.common.logging.Loggers;

/**
 * Single-document insert throws, so a tree is filled by one bulkload call or read back with
 * deserialize.
 */
public class VpTree implements GeometryNNIndex {

    private static final Logger log = Loggers.getLogger(VpTree.class);

    /**
     * When set, neighbourQuery logs at info level each visited node and each document it filters
     * out.
     */
    static boolean DEBUG = false;

    /**
     * Registered under the name "vptree". create() uses the no-argument constructor, which sets
     * only the distance function, while create(params) builds an empty tree from the given
     * settings.
     */
    public static final Factory FACTORY = new Factory() {
        @Override
        public String name() {
            return "vptree";
        }

        @Override
        public GeometryNNIndex create() {
            return new VpTree();
        }

        @Override
        public GeometryNNIndex create(Map<String, Object> params) {
            // A null map means every setting takes its default.
            if (params == null) {
                params = Collections.emptyMap();
            }
            Configuration configuration = new Configuration();
            // Values must be Numbers or the cast throws ClassCastException; an Integer 32 or a
            // Long 32 both give entry size 32, and a missing key gives 64.
            configuration.setEntrySize(((Number)params.getOrDefault("vptree.entry.size", Configuration.DEFAULT_ENTRY_SIZE)).intValue());
            configuration.setSampleRatio(((Number)params.getOrDefault("vptree.sample.ratio", Configuration.DEFAULT_SAMPLE_RATIO)).doubleValue());
            return new VpTree(configuration);
        }
    };

    /**
     * Holds the leaf capacity and the fraction of a range sampled when choosing a vantage point;
     * both are written to and read back from the meta stream.
     */
    static class Configuration {
        private static final int DEFAULT_ENTRY_SIZE = 64;
        private static final double DEFAULT_SAMPLE_RATIO = 0.01;
        private int entrySize = DEFAULT_ENTRY_SIZE;
        private double sampleRatio = DEFAULT_SAMPLE_RATIO;

        public int getEntrySize() {
            return entrySize;
        }

        public void setEntrySize(int entrySize) {
            this.entrySize = entrySize;
        }

        public double getSampleRatio() {
            return sampleRatio;
        }

        public void setSampleRatio(double sampleRatio) {
            this.sampleRatio = sampleRatio;
        }

        @Override
        public String toString() {
            // The ratio is printed with two decimals in an English locale, so 0.001 shows as 0.00.
            return getClass().getSimpleName() + "[" +
                "entrySize=" + entrySize +
                ", sampleRatio=" + String.format(Locale.ENGLISH, "%.2f", sampleRatio) +
                ']';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Configuration that = (Configuration)o;
            // Double.compare treats two NaN ratios as equal, and 0.0 and -0.0 as different.
            return entrySize == that.entrySize &&
                Double.compare(that.sampleRatio, sampleRatio) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(entrySize, sampleRatio);
        }
    }

    /**
     * A leaf keeps its doc ids in children. An inner node keeps its vantage-point doc id, the
     * median split distance, four distance bounds and its left and right subtrees.
     */
    static class Node implements Accountable {
        private int id;
        private int vpDocId;
        private float distance;
        private boolean isLeaf;
        private IntArrayList children;
        private Node left;
        private Node right;
        private FloatArrayList bounds;

        Node(int id, boolean isLeaf) {
            this.id = id;
            this.isLeaf = isLeaf;
        }

        public boolean isLeaf() {
            return isLeaf;
        }

        public void setLeaf(boolean leaf) {
            isLeaf = leaf;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getVpDocId() {
            return vpDocId;
        }

        public void setVpDocId(int vpDocId) {
            this.vpDocId = vpDocId;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public IntArrayList getChildren() {
            return children;
        }

        public void setChildren(IntArrayList children) {
            this.children = children;
        }

        public Node getLeft() {
            return left;
        }

        public void setLeft(Node left) {
            this.left = left;
        }

        public Node getRight() {
            return right;
        }

        public void setRight(Node right) {
            this.right = right;
        }

        public FloatArrayList getBounds() {
            return bounds;
        }

        public void setBounds(FloatArrayList bounds) {
            this.bounds = bounds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Node node = (Node)o;
            // Subtrees are compared recursively, so equality and hashing walk the whole subtree
            // below this node.
            return id == node.id &&
                vpDocId == node.vpDocId &&
                Float.compare(node.distance, distance) == 0 &&
                isLeaf == node.isLeaf &&
                Objects.equals(children, node.children) &&
                Objects.equals(left, node.left) &&
                Objects.equals(right, node.right) &&
                Objects.equals(bounds, node.bounds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, vpDocId, distance, isLeaf, children, left, right, bounds);
        }

        @Override
        public long ramBytesUsed() {
            // Leaves add only their id list; inner nodes add both subtrees, recursively, plus the
            // bounds list.
            int size = 13;
            if (isLeaf) {
                size += RamUsageEstimator.shallowSizeOf(children);
            } else {
                if (left != null) {
                    size += left.ramBytesUsed();
                }
                if (right != null) {
                    size += right.ramBytesUsed();
                }
                size += RamUsageEstimator.shallowSizeOf(bounds);
            }
            return size;
        }
    }

    /**
     * Counter behind nextNodeId; it is pre-incremented, so the first node gets id 1.
     */
    private int id = 0;
    private Node root;
    private Configuration configuration;
    private Sampler sampler;
    private GeometryDistanceFunction geometryDistanceFunction;
    private GeometryStore geometryStore;

    /**
     * Sets only the distance function; root and configuration stay null until deserialize fills
     * them.
     */
    VpTree() {
        this.geometryDistanceFunction = new GeometryDistanceFunction.HausdorffDistance();
    }

    public VpTree(Configuration configuration) {
        this.configuration = configuration;
        log.debug("vp tree created: {}", configuration);
        // The tree starts as a single leaf that bulkload will split.
        this.root = new Node(nextNodeId(), true);
        this.sampler = new ReservoirSampler();
        this.geometryDistanceFunction = new GeometryDistanceFunction.HausdorffDistance();
    }

    private int nextNodeId() {
        return ++id;
    }

    public Node getRoot() {
        return root;
    }

    /**
     * Trees are equal when their configurations match and their node structures match recursively,
     * node ids included.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VpTree vpTree = (VpTree)o;
        return Objects.equals(root, vpTree.root) &&
            Objects.equals(configuration, vpTree.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, configuration);
    }

    @Override
    public void init(GeometryStore geometryStore) {
        // Queries look geometries up by doc id in this store, so it must be set before
        // neighbourQuery or nearestNeighbourQuery.
        this.geometryStore = geometryStore;
    }

    @Override
    public void insert(int id, Geometry geometry) {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public boolean supportBulkload() {
        return true;
    }

    /**
     * Per-load state shared by every createNode step: the doc ids and parallel geometries that are
     * reordered in place, and sample buffers sized once for the whole load.
     */
    private class BulkloadContext {
        private final IntArrayList ids;
        private final Geometry[] geometries;
        private int total;
        private int[] sampleBuffer;
        private int[] sampleBufferInner;
        private GeometrySorter geometrySorter;

        BulkloadContext(IntArrayList ids, Geometry[] geometries) {
            this.ids = ids;
            this.geometries = geometries;
            this.total = geometries.length;
            this.geometrySorter = new GeometrySorter(ids, geometries);
            // Each node samples max((int)(length * ratio), 1) positions, and no range is longer
            // than total, so buffers of this size fit every node; for example, 1000 documents at
            // ratio 0.01 give 10 slots.
            int sampleBufferSize = Math.max((int)(total * configuration.sampleRatio), 1);
            this.sampleBuffer = new int[sampleBufferSize];
            this.sampleBufferInner = new int[sampleBufferSize];
        }
    }

    /**
     * Sorts one node's range by distance to its vantage point. Distances are indexed from 0 within
     * the range, while ids and geometries are shifted by offset, so each swap keeps all three
     * aligned.
     */
    private static class GeometrySorter extends IntroSorter {
        private final IntArrayList docIds;
        private final Geometry[] geometries;
        private int offset;
        private float[] distances;
        private float distancePivot;

        GeometrySorter(IntArrayList docIds, Geometry[] geometries) {
            this.docIds = docIds;
            this.geometries = geometries;
        }

        public void setDistances(float[] distances) {
            this.distances = distances;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        protected void swap(int i, int j) {
            ArrayUtils.swap(docIds, offset + i, offset + j);
            ArrayUtil.swap(geometries, offset + i, offset + j);
            // Here distances uses the unshifted index, unlike the two arrays above.
            ArrayUtils.swap(distances, i, j);
        }

        @Override
        protected void setPivot(int i) {
            this.distancePivot = distances[i];
        }

        @Override
        protected int comparePivot(int j) {
            return Float.compare(distancePivot, distances[j]);
        }

        @Override
        protected int compare(int i, int j) {
            return Float.compare(distances[i], distances[j]);
        }
    }

    @Override
    public void bulkload(IntArrayList docIds, Geometry[] geometries) {
        // geometries is indexed by doc id (null where a doc has no value), while the build moves
        // ids and geometries together: it works on a copy parallel to docIds.
        Geometry[] parallelGeometries = new Geometry[docIds.size()];
        for (int i = 0; i < parallelGeometries.length; i++) {
            parallelGeometries[i] = geometries[docIds.get(i)];
        }
        // The context keeps and swaps the caller's own docIds list, so that list ends up reordered
        // into tree order.
        createNode(root, new BulkloadContext(docIds, parallelGeometries));
    }

    @Override
    public void merge(GeometryNNIndex other) {

    }

    /**
     * Three parallel stacks hold each pending node with its offset and length into the shared id
     * and geometry arrays. Children are created as inner nodes, and each node's leaf flag is
     * settled only when it is popped.
     */
    private void createNode(Node root, BulkloadContext bulkloadContext) {
        // positions is the identity map and is never permuted, so positions[x] == x and sampled
        // values are direct indices into ids and geometries.
        int[] positions = new int[bulkloadContext.total];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = i;
        }

        Deque<Node> nodeStack = new LinkedList<>();
        IntStack offsetStack = new IntStack(64);
        IntStack lengthStack = new IntStack(64);
        nodeStack.push(root);
        offsetStack.push(0);
        lengthStack.push(positions.length);

        // One buffer serves both the scoring of candidate spreads and the distances of the whole
        // range, which the sorter then shares.
        float[] distanceBuffer = new float[bulkloadContext.total];
        Node currentNode = null;
        while (!nodeStack.isEmpty()) {
            currentNode = nodeStack.pop();
            int currentOffset = offsetStack.pop();
            int currentLength = lengthStack.pop();
            // A range of at most entrySize documents becomes a leaf. This includes an empty range,
            // which occurs when no document lies above the median.
            if (currentLength > configuration.getEntrySize()) {
                currentNode.setLeaf(false);
            } else {
                currentNode.setLeaf(true);
                currentNode.children = new IntArrayList(currentLength);
                for (int i = 0; i < currentLength; i++) {
                    currentNode.children.add(bulkloadContext.ids.get(positions[currentOffset + i]));
                }
                continue;
            }

            // For example, a range of 500 at ratio 0.01 gives 5 candidates, each scored against
            // its own fresh sample of 5.
            int sampleSize = Math.max((int)(currentLength * configuration.sampleRatio), 1);
            Sampler.SampleResult sampleResult = new Sampler.SampleResult(bulkloadContext.sampleBuffer, sampleSize);
            Sampler.SampleResult sampleResultInner = new Sampler.SampleResult(bulkloadContext.sampleBufferInner, sampleSize);
            sampler.sample(positions, currentOffset, currentLength, sampleResult);
            // Starting below zero lets the first candidate with a real spread replace it, which
            // sets vpIndex and vpGeometry.
            float maxStdev = -1;
            int vpIndex = 0;
            Geometry vpGeometry = null;
            // The vantage point is the candidate whose distances to a random sample spread the
            // most, measured by population standard deviation.
            for (int i = 0; i < sampleSize; i++) {
                Geometry candidate = bulkloadContext.geometries[bulkloadContext.sampleBuffer[i]];
                sampler.sample(positions, currentOffset, currentLength, sampleResultInner);
                for (int j = 0; j < sampleSize; j++) {
                    Geometry sampleGeometry = bulkloadContext.geometries[bulkloadContext.sampleBufferInner[j]];
                    distanceBuffer[j] = geometryDistanceFunction.distance(candidate, sampleGeometry);
                }
                float current = computeStdev(distanceBuffer, 0, sampleSize);
                if (current > maxStdev) {
                    maxStdev = current;
                    vpIndex = bulkloadContext.sampleBuffer[i];
                    vpGeometry = candidate;
                }
            }

            // vpDocId is read before the swap, while vpIndex still points at the vantage point.
            currentNode.vpDocId = bulkloadContext.ids.get(vpIndex);
            assert vpGeometry == bulkloadContext.geometries[vpIndex];
            // Moving the vantage point to the start of the range lets the sort and the split work
            // on the remaining documents from index 1.
            ArrayUtils.swap(bulkloadContext.ids, vpIndex, currentOffset);
            ArrayUtil.swap(bulkloadContext.geometries, vpIndex, currentOffset);
            // distanceBuffer[k] now pairs with the document at currentOffset + k; index 0 holds
            // the vantage point's distance to itself.
            for (int k = 0; k < currentLength; k++) {
                distanceBuffer[k] = geometryDistanceFunction.distance(vpGeometry, bulkloadContext.geometries[positions[currentOffset + k]]);
            }

            bulkloadContext.geometrySorter.setDistances(distanceBuffer);
            bulkloadContext.geometrySorter.setOffset(currentOffset);
            // The sort covers [1, currentLength) and leaves index 0 in place.
            bulkloadContext.geometrySorter.sort(1, currentLength);

            // The vantage point was moved first in the range and only the rest is sorted, so
            // documents at distance 0 from it cannot take its place.
            assert currentNode.vpDocId == bulkloadContext.ids.get(currentOffset) : "vp is [" + currentNode.vpDocId
                + "]; last is [" + bulkloadContext.ids.get(currentOffset) + "]";

            // From here currentLength counts only the non-vantage documents, which sit at buffer
            // indices 1 to currentLength.
            currentLength--;
            // Median over indices 1..n: for n = 4 it averages buffer[2] and buffer[3], and for n =
            // 5 it is buffer[3].
            float median = currentLength % 2 == 0 ? (distanceBuffer[currentLength / 2 + 1] + distanceBuffer[currentLength / 2]) / 2 :
                distanceBuffer[currentLength / 2 + 1];
            int leftChildLength = currentLength + 1; // when none exceeds it, all go left
            // leftChildLength is the first index whose distance is above the median, so indices 1
            // to leftChildLength - 1 go left. For example, sorted distances 1,2,3,7,8 have median
            // 3, which gives leftChildLength 4, three documents left and two right.
            for (int k = 1; k <= currentLength; k++) {
                if (distanceBuffer[k] > median) {
                    leftChildLength = k;
                    break;
                }
            }

            currentNode.distance = median;
            // The bounds are the min and max distances of the left side, then the min and max of
            // the right side. With no right side, the third entry falls back to the last distance,
            // which is the left maximum.
            currentNode.bounds = new FloatArrayList(4);
            currentNode.bounds.add(distanceBuffer[1]);
            currentNode.bounds.add(distanceBuffer[leftChildLength - 1]);
            currentNode.bounds.add(distanceBuffer[Math.min(leftChildLength, currentLength)]);
            currentNode.bounds.add(distanceBuffer[currentLength]);

            ++currentOffset;
            // Left takes the documents just after the vantage point, and right starts where those
            // end. The two lengths add up to the non-vantage count.
            nodeStack.push(currentNode.left = new Node(nextNodeId(), false));
            offsetStack.push(currentOffset);
            lengthStack.push(leftChildLength - 1);

            nodeStack.push(currentNode.right = new Node(nextNodeId(), false));
            offsetStack.push(currentOffset + leftChildLength - 1);
            lengthStack.push(currentLength - leftChildLength + 1);
        }
    }

    /**
     * Population standard deviation: for the values 1 and 3 the mean is 2, the variance is (1 + 1)
     * / 2 = 1, and the result is 1.
     */
    private static float computeStdev(float[] values, int offset, int length) {
        assert values.length > 0 && length > 0;
        float mean = 0;
        float stdev = 0;
        for (int i = 0; i < length; i++) {
            mean += values[offset + i];
        }
        mean /= length;
        for (int i = 0; i < length; i++) {
            stdev += Math.pow(values[offset + i] - mean, 2);
        }
        return (float)Math.sqrt(stdev / length);
    }

    /**
     * Fills sampleResult.result with sampleResult.length values drawn from values[offset, offset +
     * length).
     */
    interface Sampler {
        void sample(int[] values, int offset, int length, SampleResult sampleResult);

        class SampleResult {
            private int[] result;
            private int length;

            SampleResult(int[] result, int length) {
                this.result = result;
                this.length = length;
            }

            public int[] getResult() {
                return result;
            }

            public void setResult(int[] result) {
                this.result = result;
            }

            public int getLength() {
                return length;
            }

            public void setLength(int length) {
                this.length = length;
            }
        }
    }

    /**
     * Reservoir sampling (Algorithm R).
     */
    static class ReservoirSampler implements Sampler {

        private Random random;

        ReservoirSampler() {
            this.random = Randomness.get();
        }

        @Override
        public void sample(int[] values, int offset, int length, SampleResult sampleResult) {
            // The sample must be strictly smaller than the range and must fit in the buffer.
            assert values.length > 0 && length > 0 && sampleResult.result.length >= sampleResult.length
                && sampleResult.length < length;
            // The first k values of the range fill the reservoir.
            for (int i = 0; i < sampleResult.length; i++) {
                sampleResult.result[i] = values[offset + i];
            }
            // Each later value at i replaces a random slot with probability k / (i + 1), which
            // leaves every value of the range in the sample with equal probability k / length.
            for (int i = sampleResult.length; i < length; i++) {
                int randomValue = random.nextInt(i + 1);
                if (randomValue < sampleResult.length) {
                    sampleResult.result[randomValue] = values[offset + i];
                }
            }
        }
    }

    /**
     * Checks that every doc id sits in exactly one leaf or vantage point, and that together they
     * form the given ids. The checks are asserts, so nothing is collected unless assertions are
     * enabled.
     */
    void validate(IntArrayList docIds) {
        Set<Integer> currentDocIds = new HashSet<>();
        Deque<Node> stack = new LinkedList<>();
        stack.push(root);
        Node node = null;
        while (!stack.isEmpty()) {
            node = stack.pop();
            if (node.isLeaf()) {
                for (int i = 0; i < node.children.size(); i++) {
                    int docId = node.children.get(i);
                    assert currentDocIds.add(docId) : "id already seen: " + docId;
                }
            } else {
                assert currentDocIds.add(node.vpDocId) : "id already seen: " + node.vpDocId;
                if (node.left != null) {
                    stack.push(node.left);
                }
                if (node.right != null) {
                    stack.push(node.right);
                }
            }
        }
        Set<Integer> tmpDocIds = new HashSet<>();
        docIds.forEach((IntProcedure) tmpDocIds::add);
        assert tmpDocIds.equals(currentDocIds);
    }

    @Override
    public Cursor neighbourQuery(Geometry geometry, float threshold) {
        // Collects every document within threshold of the query, in visit order rather than sorted
        // by distance.
        FloatArrayList distanceResult = new FloatArrayList(64);
        IntArrayList docIdResult = new IntArrayList(64);
        Deque<Node> stack = new LinkedList<>();
        stack.push(root);
        Node currentNode = null;
        while (!stack.isEmpty()) {
            currentNode = stack.pop();
            if (DEBUG) {
                log.info("visit node: id={}", currentNode.getId());
            }
            if (currentNode.isLeaf) {
                IntArrayList children = currentNode.children;
                for (int i = 0; i < children.size(); i++) {
                    int docId = children.get(i);
                    Geometry currentGeometry = geometryStore.getGeometry(docId);
                    float distance = geometryDistanceFunction.distance(currentGeometry, geometry);
                    if (Float.compare(distance, threshold) <= 0) {
                        distanceResult.add(distance);
                        docIdResult.add(docId);
                    } else {
                        if (DEBUG) {
                            log.info("child doc filtered: docId[{}] distance[{}] threshold[{}]", docId, distance, threshold);
                        }
                    }
                }
            } else {
                // The vantage document is tested against the threshold here because it lives only
                // in the inner node, not in any leaf.
                Geometry currentGeometry = geometryStore.getGeometry(currentNode.vpDocId);
                float distance = geometryDistanceFunction.distance(currentGeometry, geometry);
                if (Float.compare(distance, threshold) <= 0) {
                    distanceResult.add(distance);
                    docIdResult.add(currentNode.vpDocId);
                } else {
                    if (DEBUG) {
                        log.info("vp doc filtered: docId[{}] distance[{}] threshold[{}]", currentNode.vpDocId, distance, threshold);
                    }
                }
                // A subtree whose vantage distances span [low, high] can hold a match only when
                // the query's distance d is within [low - t, high + t], by the triangle
                // inequality. For example, bounds 1,4,6,9 with t = 1 and d = 5.5 visit only the
                // right side, since 5.5 > 4 + 1.
                float middle = (currentNode.bounds.get(1) + currentNode.bounds.get(2)) / 2;
                float leftLow = currentNode.bounds.get(0) - threshold;  // llb
                float leftHigh = currentNode.bounds.get(1) + threshold; // lhb
                float rightLow = currentNode.bounds.get(2) - threshold; // rlb
                float rightHigh = currentNode.bounds.get(3) + threshold;    // rhb

                // The midpoint between the two sides only changes the push order; both range tests
                // run either way, so the result set is the same.
                if (Float.compare(distance, middle) <= 0) {
                    if (Float.compare(distance, leftLow) >= 0 && Float.compare(distance, leftHigh) <= 0) {
                        stack.push(currentNode.left);
                    }
                    if (Float.compare(distance, rightLow) >= 0 && Float.compare(distance, rightHigh) <= 0) {
                        stack.push(currentNode.right);
                    }
                } else {
                    if (Float.compare(distance, rightLow) >= 0 && Float.compare(distance, rightHigh) <= 0) {
                        stack.push(currentNode.right);
                    }

                    if (Float.compare(distance, leftLow) >= 0 && Float.compare(distance, leftHigh) <= 0) {
                        stack.push(currentNode.left);
                    }
                }
            }
        }
        assert distanceResult.size() == docIdResult.size();
        // The index starts at -1, so hasNext must be called before next or distance.
        return new Cursor() {
            int index = -1;

            @Override
            public float distance() {
                return distanceResult.get(index);
            }

            @Override
            public int next() {
                return docIdResult.get(index);
            }

            @Override
            public boolean hasNext() {
                return ++index != distanceResult.size();
            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    @Override
    public Cursor nearestNeighbourQuery(Geometry geometry, int size) {
        // Collects up to size nearest documents in the queue, then copies them out in the order
        // writeTo gives.
        NNResultQueue queue = new NNResultQueue(size);

        nearestNeighbourQueryInner(root, geometry, queue);
        NNResultQueue.NNResult[] results = new NNResultQueue.NNResult[queue.actualSize()];
        queue.writeTo(results);
        return new Cursor() {
            int index = -1;

            @Override
            public float distance() {
                return results[index].getDistance();
            }

            @Override
            public int next() {
                return results[index].getDocId();
            }

            @Override
            public boolean hasNext() {
                return ++index != results.length;
            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    /**
     * Depth-first search that prunes with the queue's current top distance; an infinite top is
     * treated as no bound.
     */
    private void nearestNeighbourQueryInner(Node node, Geometry geometry, NNResultQueue queue) {
        Deque<Node> stack = new LinkedList<>();
        stack.push(node);
        float top = queue.topDistance();
        while (!stack.isEmpty()) {
            Node currentNode = stack.pop();
            // Every document in a reached leaf is offered to the queue, and the bound is refreshed
            // once after the leaf.
            if (currentNode.isLeaf) {
                IntArrayList children = currentNode.children;
                for (int i = 0; i < children.size(); i++) {
                    int docId = children.get(i);
                    queue.insert(docId, geometryDistanceFunction.distance(geometry, geometryStore.getGeometry(docId)));
                }
                top = queue.topDistance();
            } else {
                Geometry vpGeometry = geometryStore.getGeometry(currentNode.vpDocId);

                float distance = geometryDistanceFunction.distance(geometry, vpGeometry);
                // A vantage point farther than the current bound is not offered to the queue.
                if (Float.isInfinite(top) || Float.compare(distance, top) <= 0) {
                    queue.insert(currentNode.vpDocId, distance);
                    top = queue.topDistance();
                }

                // With split distance mu, the left side is searched when d <= mu + top and the
                // right side when d >= mu - top. For example, with mu = 5 and top = 1, d = 5.5
                // searches both sides and d = 7 only the right.
                if (Float.compare(distance, currentNode.distance) <= 0) {
                    if (currentNode.left != null) {
                        if (Float.isInfinite(top) || Float.compare(distance, currentNode.distance + top) <= 0) {
                            stack.push(currentNode.left);
                        }
                    }
                    if (currentNode.right != null) {
                        if (Float.isInfinite(top) || Float.compare(distance, currentNode.distance - top) >= 0) {
                            stack.push(currentNode.right);
                        }
                    }
                } else {
                    if (currentNode.right != null) {
                        if (Float.isInfinite(top) || Float.compare(distance, currentNode.distance - top) >= 0) {
                            stack.push(currentNode.right);
                        }
                    }
                    if (currentNode.left != null) {
                        if (Float.isInfinite(top) || Float.compare(distance, currentNode.distance + top) <= 0) {
                            stack.push(currentNode.left);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a node whose two children are leaves, logs the distance from its vantage point to each
     * child document, left ones first.
     */
    private void validateNode(Node node) {
        log.info("validate node: {}", node.getId());
        Node left = node.getLeft();
        Node right = node.getRight();
        assert left.isLeaf() && right.isLeaf();
        Geometry geometry = geometryStore.getGeometry(node.vpDocId);
        FloatArrayList distances = new FloatArrayList(left.getChildren().size() + right.getChildren().size());
        for (int i = 0; i < left.getChildren().size(); i++) {
            distances.add(geometryDistanceFunction.distance(geometryStore.getGeometry(left.getChildren().get(i)), geometry));
        }
        for (int i = 0; i < right.getChildren().size(); i++) {
            distances.add(geometryDistanceFunction.distance(geometryStore.getGeometry(right.getChildren().get(i)), geometry));
        }
        log.info("distances: {}", Arrays.toString(distances.buffer));
    }

    @Override
    public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
        // meta gets the configuration and then the data offset where the root starts, so
        // deserialize can seek straight to it.
        writeConfiguration(configuration, meta);
        meta.writeLong(data.getFilePointer());
        writeNode(root, data);
    }

    @Override
    public void deserialize(IndexInput meta, IndexInput data) throws IOException {
        this.configuration = readConfiguration(meta);
        long rootOffset = meta.readLong();
        data.seek(rootOffset);
        this.root = readNode(data);
    }

    /**
     * The sample ratio is stored as raw double bits, so it reads back exactly.
     */
    private void writeConfiguration(Configuration configuration, IndexOutput meta) throws IOException {
        meta.writeVInt(configuration.getEntrySize());
        meta.writeVLong(Double.doubleToLongBits(configuration.getSampleRatio()));
    }

    private Configuration readConfiguration(IndexInput meta) throws IOException {
        Configuration configuration = new Configuration();
        configuration.setEntrySize(meta.readVInt());
        configuration.setSampleRatio(Double.longBitsToDouble(meta.readVLong()));
        return configuration;
    }

    /**
     * Pre-order layout: id and leaf flag first. A leaf then has its id count (-1 for a null list)
     * and the ids. An inner node has its vantage doc id, split distance, bound count (-1 if null)
     * with each bound as float bits, then a marker byte per child (-1 absent, 0 present) followed
     * by that subtree.
     */
    private void writeNode(Node node, IndexOutput data) throws IOException {
        data.writeVInt(node.id);
        data.writeByte((byte)(node.isLeaf ? 1 : 0));    // isLeaf
        if (node.isLeaf) {
            if (node.children == null) {
                data.writeVInt(-1);
            } else {
                data.writeVInt(node.children.size());
                for (int i = 0; i < node.children.size(); i++) {
                    data.writeVInt(node.children.get(i));
                }
            }
        } else {
            data.writeVInt(node.vpDocId);
            data.writeVLong(Float.floatToIntBits(node.distance));
            if (node.bounds == null) {
                data.writeVInt(-1);
            } else {
                data.writeVInt(node.bounds.size());
                for (int i = 0; i < node.bounds.size(); i++) {
                    data.writeVInt(Float.floatToIntBits(node.bounds.get(i)));
                }
            }
            if (node.left == null) {
                data.writeByte((byte)-1);
            } else {
                data.writeByte((byte)0);
                writeNode(node.left, data);
            }
            if (node.right == null) {
                data.writeByte((byte)-1);
            } else {
                data.writeByte((byte)0);
                writeNode(node.right, data);
            }
        }
    }

    /**
     * Reads the layout writeNode produces, in the same order. A negative count leaves the list
     * null, and a child is read only after a 0 marker byte.
     */
    private Node readNode(IndexInput data) throws IOException {
        int id = data.readVInt();
        boolean isLeaf = data.readByte() == 1;
        Node node = new Node(id, isLeaf);
        if (isLeaf) {
            int childrenLength = data.readVInt();
            if (childrenLength >= 0) {
                node.children = new IntArrayList(childrenLength);
                for (int i = 0; i < childrenLength; i++) {
                    node.children.add(data.readVInt());
                }
            }
        } else {
            node.vpDocId = data.readVInt();
            node.distance = Float.intBitsToFloat(data.readVInt());
            int boundsLength = data.readVInt();
            if (boundsLength >= 0) {
                node.bounds = new FloatArrayList(boundsLength);
                for (int j = 0; j < boundsLength; j++) {
                    node.bounds.add(Float.intBitsToFloat(data.readVInt()));
                }
            }
            if (data.readByte() == 0) {
                node.left = readNode(data);
            }
            if (data.readByte() == 0) {
                node.right = readNode(data);
            }
        }
        return node;
    }

    @Override
    public long ramBytesUsed() {
        // Adds the shallow sizes of the configuration and the distance function to the recursive
        // estimate of the tree.
        long size = RamUsageEstimator.shallowSizeOf(configuration) + RamUsageEstimator.shallowSizeOf(geometryDistanceFunction);
        if (root != null) {
            size += root.ramBytesUsed();
        }
        return size;
    }
}
