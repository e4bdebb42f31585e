/*
 * Tests the VP-tree nearest-neighbour index against a brute-force scan under discrete Hausdorff
 * distance. build bulkloads a geometry array indexed by doc id, then calls init with a
 * GeometryStore over the same array. assertLikeBruteForce compares neighbourQuery and
 * nearestNeighbourQuery results with a scan, and assertHoldsExactly walks the nodes to check that
 * every doc id sits in the tree exactly once. The cases cover gaps in doc ids, identical and
 * repeated geometries, a serialize and deserialize round trip, and the dot text VpTreeVisualizer
 * draws. assertLikeBruteForce and store are package-visible, and the segment-level similarity test
 * reuses them.
 */
package io.zennenex.lucene.geo.index.vptree;

import io.zennenex.lucene.geo.index.GeometryDistanceFunction;
import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.GeometryStore;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import com.carrotsearch.hppc.IntArrayList;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.elasticsearch.test.ESTestCase;

public class VpTreeTests extends ESTestCase {

    private static final GeometryFactory FACTORY = new GeometryFactory();
    /**
     * The scan measures with this function, so the tree must report the same distances for the
     * comparisons to match.
     */
    private static final GeometryDistanceFunction HAUSDORFF = new GeometryDistanceFunction.HausdorffDistance();

    /**
     * Multi-points: their discrete Hausdorff distance is a metric, as the tree's pruning needs.
     */
    private Geometry randomShape() {
        // One to three points, each inside [0, 100] on both axes.
        Coordinate[] points = new Coordinate[randomIntBetween(1, 3)];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Coordinate(randomDoubleBetween(0, 100, true), randomDoubleBetween(0, 100, true));
        }
        return FACTORY.createMultiPoint(points);
    }

    private static VpTree build(Geometry[] byDoc, IntArrayList docIds, int entrySize) {
        Map<String, Object> conf = new HashMap<>();
        conf.put("vptree.entry.size", entrySize);
        conf.put("vptree.sample.ratio", 0.1);
        VpTree tree = (VpTree) VpTree.FACTORY.create(conf);
        // the codec's form: indexed by doc id, null where a doc has no value
        tree.bulkload(docIds, byDoc.clone());
        // Queries reach geometries only through this store; bulkload is given a copy of the array.
        tree.init(store(i -> byDoc[i]));
        return tree;
    }

    static GeometryStore store(IntFunction<Geometry> geometries) {
        return new GeometryStore() {
            @Override
            public Geometry getGeometry(int docId) {
                return geometries.apply(docId);
            }

            @Override
            public BBox getBBox(int docId) {
                // Only getGeometry is answered; a tree that asked for a box would fail these tests
                // with this exception.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * neighbourQuery and nearestNeighbourQuery give what a scan of every document gives.
     */
    static void assertLikeBruteForce(GeometryNNIndex index, Map<Integer, Geometry> docs, Geometry query,
                                     float threshold, int k) throws IOException {
        // expected holds every doc within threshold, the bound included, while all keeps every doc
        // for the k-nearest check.
        Map<Integer, Float> expected = new HashMap<>();
        List<Map.Entry<Integer, Float>> all = new ArrayList<>();
        for (Map.Entry<Integer, Geometry> doc : docs.entrySet()) {
            float distance = HAUSDORFF.distance(query, doc.getValue());
            all.add(new java.util.AbstractMap.SimpleEntry<>(doc.getKey(), distance));
            if (distance <= threshold) {
                expected.put(doc.getKey(), distance);
            }
        }
        Map<Integer, Float> found = new HashMap<>();
        GeometryNNIndex.Cursor cursor = index.neighbourQuery(query, threshold);
        while (cursor.hasNext()) {
            assertNull("doc twice: " + cursor.next(), found.put(cursor.next(), cursor.distance()));
        }
        assertEquals(expected, found);

        // Sorting by distance and then by doc id orders ties by id, so the tree's k nearest must
        // break ties the same way.
        all.sort(Comparator.comparing((Map.Entry<Integer, Float> e) -> e.getValue()).thenComparing(Map.Entry::getKey));
        List<String> nearest = new ArrayList<>();
        // When k exceeds the doc count, all docs are expected, in that order.
        for (Map.Entry<Integer, Float> e : all.subList(0, Math.min(k, all.size()))) {
            nearest.add(e.getKey() + "=" + e.getValue());
        }
        List<String> foundNearest = new ArrayList<>();
        cursor = index.nearestNeighbourQuery(query, k);
        while (cursor.hasNext()) {
            foundNearest.add(cursor.next() + "=" + cursor.distance());
        }
        // Comparing "id=distance" strings checks order, ids and the reported float distances at
        // once.
        assertEquals(nearest, foundNearest);
    }

    /**
     * Every doc id of the tree, vantage points included, each once.
     */
    private static IntArrayList treeIds(VpTree.Node node, IntArrayList ids) {
        // A leaf lists its doc ids as children, while an inner node holds its vantage point's doc
        // id and two subtrees.
        if (node.isLeaf()) {
            ids.addAll(node.getChildren());
        } else {
            ids.add(node.getVpDocId());
            treeIds(node.getLeft(), ids);
            treeIds(node.getRight(), ids);
        }
        return ids;
    }

    private void assertHoldsExactly(VpTree tree, IntArrayList docIds) {
        int[] expected = docIds.toArray();
        // Both arrays are sorted and compared whole, so a missing or repeated id changes the
        // length or the values and fails.
        int[] found = treeIds(tree.getRoot(), new IntArrayList()).toArray();
        java.util.Arrays.sort(expected);
        java.util.Arrays.sort(found);
        assertArrayEquals(expected, found);
    }

    public void testQueriesMatchBruteForceOnDocsWithGaps() throws IOException {
        int maxDoc = randomIntBetween(100, 400);
        Geometry[] byDoc = new Geometry[maxDoc];
        IntArrayList docIds = new IntArrayList();
        Map<Integer, Geometry> docs = new HashMap<>();
        for (int doc = 0; doc < maxDoc; doc++) {
            // rarely() leaves some docs without a geometry, so byDoc has null gaps and doc ids are
            // not contiguous.
            if (rarely() == false) {
                byDoc[doc] = randomShape();
                docIds.add(doc);
                docs.put(doc, byDoc[doc]);
            }
        }
        // Entry sizes from 2 to 16 vary the tree's depth and leaf size.
        VpTree tree = build(byDoc, docIds, randomIntBetween(2, 16));
        assertHoldsExactly(tree, docIds);
        for (int i = 0; i < 10; i++) {
            assertLikeBruteForce(tree, docs, randomShape(), (float) randomDoubleBetween(0, 40, true), randomIntBetween(1, 30));
        }
        // more neighbours asked than there are documents
        assertLikeBruteForce(tree, docs, randomShape(), 0, maxDoc + 10);
    }

    public void testIdenticalAndDuplicateGeometries() throws IOException {
        // all identical: no distance exceeds the median
        Geometry point = FACTORY.createPoint(new Coordinate(3, 4));
        Geometry[] byDoc = new Geometry[200];
        IntArrayList docIds = new IntArrayList();
        Map<Integer, Geometry> docs = new HashMap<>();
        for (int doc = 0; doc < byDoc.length; doc++) {
            byDoc[doc] = point;
            docIds.add(doc);
            docs.put(doc, point);
        }
        VpTree tree = build(byDoc, docIds, 8);
        assertHoldsExactly(tree, docIds);
        // All 200 docs are at distance 0 from the query, so threshold 0 returns every doc and the
        // ten nearest are docs 0 to 9 by the id tie-break.
        assertLikeBruteForce(tree, docs, point, 0, 10);

        // few distinct shapes, many copies: vantage points have documents at distance 0
        Geometry[] shapes = {randomShape(), randomShape(), randomShape()};
        docIds.clear();
        docs.clear();
        for (int doc = 0; doc < byDoc.length; doc++) {
            // Doc d gets shapes[d % 3], so docs 0, 3, 6 and so on share shapes[0].
            byDoc[doc] = shapes[doc % shapes.length];
            docIds.add(doc);
            docs.put(doc, byDoc[doc]);
        }
        tree = build(byDoc, docIds, 4);
        assertHoldsExactly(tree, docIds);
        // Threshold 0 from shapes[0] must return at least its 67 copies, and k = 100 mixes those
        // ties with farther docs.
        assertLikeBruteForce(tree, docs, shapes[0], 0, 100);
    }

    public void testSerializeRoundTrip() throws IOException {
        Geometry[] byDoc = new Geometry[150];
        IntArrayList docIds = new IntArrayList();
        Map<Integer, Geometry> docs = new HashMap<>();
        for (int doc = 0; doc < byDoc.length; doc++) {
            byDoc[doc] = randomShape();
            docIds.add(doc);
            docs.put(doc, byDoc[doc]);
        }
        VpTree tree = build(byDoc, docIds, 4);
        try (RAMDirectory dir = new RAMDirectory()) {
            try (IndexOutput meta = dir.createOutput("meta", IOContext.DEFAULT);
                 IndexOutput data = dir.createOutput("data", IOContext.DEFAULT)) {
                data.writeInt(42); // the tree's data need not start at 0
                // The tree goes into the two streams after the marker, so it begins at offset 4 in
                // data.
                tree.serialize(meta, data);
            }
            // The reader is made with no configuration and must equal the written tree after
            // deserialize.
            GeometryNNIndex read = VpTree.FACTORY.create();
            try (IndexInput meta = dir.openInput("meta", IOContext.DEFAULT);
                 IndexInput data = dir.openInput("data", IOContext.DEFAULT)) {
                read.deserialize(meta, data);
            }
            assertEquals(tree, read);
            // A read tree gets its geometry store through init, as build does after bulkload,
            // before it is queried.
            read.init(store(i -> byDoc[i]));
            assertLikeBruteForce(read, docs, randomShape(), 30, 12);
        }
    }

    public void testDotDrawsEveryNodeAndEdge() {
        Geometry[] byDoc = new Geometry[5];
        IntArrayList docIds = new IntArrayList();
        for (int doc = 0; doc < byDoc.length; doc++) {
            // Points at x 0, 1, 4, 9 and 16 are all at distinct distances from one another.
            byDoc[doc] = FACTORY.createPoint(new Coordinate(doc * doc, 0));
            docIds.add(doc);
        }
        VpTree tree = build(byDoc, docIds, 2);
        String dot = new VpTreeVisualizer().dot(tree.getRoot());
        String sep = System.lineSeparator();
        VpTree.Node root = tree.getRoot();
        // The text opens with a line separator, then the digraph header and the record node style.
        assertTrue(dot, dot.startsWith(sep + "digraph VpTree {" + sep + "  node [shape=record]" + sep));
        // The root is drawn as node1, with its vantage doc id, its distance and two ports, c0 and
        // c1, for its subtrees.
        assertTrue(dot, dot.contains("  node1 [label=\"{id=1 | vpDocId=" + root.getVpDocId() + " | distance="
                + root.getDistance() + " | { <c0> | <c1> }}\"]; " + sep));
        // Port c0 links to the left child and c1 to the right, each named by its node id.
        assertTrue(dot, dot.contains("  node1:c0 -> node" + root.getLeft().getId() + ";" + sep));
        assertTrue(dot, dot.contains("  node1:c1 -> node" + root.getRight().getId() + ";" + sep));
        for (int doc = 0; doc < byDoc.length; doc++) {
            // Every doc but the root's vantage point must appear as a leaf label written with an
            // escaped space, "docId:\ " followed by the id.
            assertTrue(dot, dot.contains("docId:\\ " + doc) || root.getVpDocId() == doc);
        }
        // The text ends at the closing brace, with no line separator after it.
        assertTrue(dot, dot.endsWith("}"));
    }
}
