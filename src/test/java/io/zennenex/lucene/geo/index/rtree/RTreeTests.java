/*
 * Checks the R-tree and R*-tree spatial indexes against a linear scan. A fixed set of grid cells,
 * cell-centre points and row lines is loaded by one of three bulkload methods, by inserts with
 * various node sizes, or by a bulkload followed by inserts. Then every relation in QUERY is run
 * for each box in QUERIES, and its result set is compared with the entries that the predicate of
 * the same name in EXPECTED accepts. Doc ids pass through docId on both sides, so the two sets
 * hold the same ids. Trees read back after serialization get the same comparison, and the factory
 * lookups must reject unknown names.
 */
package io.zennenex.lucene.geo.index.rtree;

import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.IndicesFactory;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.elasticsearch.test.ESTestCase;

public class RTreeTests extends ESTestCase {

    /** Entries: the cells of a 30 x 30 grid, a point at each cell centre, and a line along each row. */
    private static final BBox[] ENTRIES = new BBox[30 * 30 * 2 + 30];

    static {
        // n walks the array in order: each i adds 30 cells, 30 points and one line, so the 30 rows
        // fill all 30 * 30 * 2 + 30 = 1830 slots.
        int n = 0;
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 30; j++) {
                ENTRIES[n++] = new BBox(i, j, i + 1, j + 1);
                ENTRIES[n++] = new BBox(i + 0.5, j + 0.5, i + 0.5, j + 0.5);
            }
            // A line has zero height: it spans x 0 to 30 at y = i + 0.25, crossing every cell of
            // that row.
            ENTRIES[n++] = new BBox(0, i + 0.25, 30, i + 0.25);
        }
    }

    private static final BBox[] QUERIES = {
            new BBox(0.2, 0.2, 5, 5), new BBox(2, 2, 3, 3), new BBox(3.5, 3.5, 3.5, 3.5),
            new BBox(0, 4.25, 30, 4.25), new BBox(-1, -1, 31, 31), new BBox(10, 10, 20, 12.5),
            new BBox(7, 7, 7, 9), new BBox(29.5, 29.5, 40, 40)
    };

    /**
     * Each relation's candidate test on an entry box e and the query box q, limited to the boxes
     * that can have the relation at all: those covering q for equal, contain and cover, any box for
     * disjoint, and boxes meeting q for the others. A linear scan with these is what every query
     * must return.
     */
    private static final Map<String, BiPredicate<BBox, BBox>> EXPECTED = new HashMap<>();

    static {
        EXPECTED.put("equal", (e, q) -> e.equals(q));
        // Disjoint accepts every entry, so that query must return all 1830 docs for each box.
        EXPECTED.put("disjoint", (e, q) -> true);
        EXPECTED.put("intersect", (e, q) -> e.intersects(q));
        EXPECTED.put("touch", (e, q) -> e.intersects(q));
        // Cross, cover and coveredBy pair a static box relation test with the limit named above.
        EXPECTED.put("cross", (e, q) -> BBox.topoCrossByBBox(e.minX, e.minY, e.maxX, e.maxY, q) && e.intersects(q));
        EXPECTED.put("within", (e, q) -> q.minX <= e.minX && q.minY <= e.minY && q.maxX >= e.maxX && q.maxY >= e.maxY);
        EXPECTED.put("contain", (e, q) -> e.minX <= q.minX && e.minY <= q.minY && e.maxX >= q.maxX && e.maxY >= q.maxY);
        EXPECTED.put("overlap", (e, q) -> e.intersects(q));
        EXPECTED.put("cover", (e, q) -> BBox.topoCoverByBBox(e.minX, e.minY, e.maxX, e.maxY, q) && EXPECTED.get("contain").test(e, q));
        EXPECTED.put("coveredBy", (e, q) -> BBox.topoCoveredByByBBox(e.minX, e.minY, e.maxX, e.maxY, q) && e.intersects(q));
    }

    /**
     * Maps the same relation names as EXPECTED to the index's query methods, so each relation is
     * checked against its own predicate.
     */
    private static final Map<String, BiFunction<SpatialIndex, BBox, Cursor>> QUERY = new HashMap<>();

    static {
        QUERY.put("equal", SpatialIndex::equalQuery);
        QUERY.put("disjoint", SpatialIndex::disjointQuery);
        QUERY.put("intersect", SpatialIndex::intersectQuery);
        QUERY.put("touch", SpatialIndex::touchQuery);
        QUERY.put("cross", SpatialIndex::crossQuery);
        QUERY.put("within", SpatialIndex::withinQuery);
        QUERY.put("contain", SpatialIndex::containQuery);
        QUERY.put("overlap", SpatialIndex::overlapQuery);
        QUERY.put("cover", SpatialIndex::coverQuery);
        QUERY.put("coveredBy", SpatialIndex::coveredByQuery);
    }

    /** Doc ids are spread out and not in entry order, as after deletes. */
    private static int docId(int entry) {
        // Entry 0 gets doc 7 and entry 1 doc 10; the map is one-to-one, so no two entries share an
        // id.
        return entry * 3 + 7;
    }

    /** Bulkloads the first count entries. */
    private static SpatialIndex bulkloaded(String method, int count) {
        // The method name is passed as an index parameter; an unknown or wrongly cased name makes
        // create or bulkload throw, as the last test shows.
        Map<String, Object> params = new HashMap<>();
        params.put("rtree.bulkload.method", method);
        SpatialIndex index = RTree.FACTORY.create(params);
        assertTrue(index.supportBulkload());
        // The five lists are parallel: position i of each holds entry i's doc id and bounds.
        IntArrayList docIds = new IntArrayList();
        DoubleArrayList minXs = new DoubleArrayList(), minYs = new DoubleArrayList();
        DoubleArrayList maxXs = new DoubleArrayList(), maxYs = new DoubleArrayList();
        for (int i = 0; i < count; i++) {
            docIds.add(docId(i));
            minXs.add(ENTRIES[i].minX);
            minYs.add(ENTRIES[i].minY);
            maxXs.add(ENTRIES[i].maxX);
            maxYs.add(ENTRIES[i].maxY);
        }
        index.bulkload(docIds, minXs, minYs, maxXs, maxYs);
        return index;
    }

    private static SpatialIndex inserted(SpatialIndex.Factory factory, Map<String, Object> params) {
        SpatialIndex index = factory.create(params);
        // Inserts all entries one by one in array order.
        for (int i = 0; i < ENTRIES.length; i++) {
            BBox e = ENTRIES[i];
            index.insert(docId(i), e.minX, e.minY, e.maxX, e.maxY);
        }
        return index;
    }

    private static void assertAnswersLikeBruteForce(String name, SpatialIndex index) throws IOException {
        for (BBox query : QUERIES) {
            // Every relation is tried on every query box, 10 times 8 comparisons per index.
            for (String relation : QUERY.keySet()) {
                Set<Integer> expected = new HashSet<>();
                for (int i = 0; i < ENTRIES.length; i++) {
                    if (EXPECTED.get(relation).test(ENTRIES[i], query)) {
                        expected.add(docId(i));
                    }
                }
                Set<Integer> actual = new HashSet<>();
                // The cursor is closed by try-with-resources even when an assertion fails inside
                // the loop.
                try (Cursor cursor = QUERY.get(relation).apply(index, query)) {
                    while (cursor.hasNext()) {
                        // A set would hide a doc returned twice, so each add must report a new
                        // element.
                        assertTrue("doc returned twice", actual.add(cursor.next()));
                    }
                }
                // The message names the index, relation and query box, so a failure shows which of
                // the 80 cases broke.
                assertEquals(name + " " + relation + " " + query, expected, actual);
            }
        }
    }

    public void testEveryRelationMatchesBruteForceOnBulkloadAndInsert() throws IOException {
        // Each bulkload method loads all 1830 entries at once.
        for (String method : new String[]{"str", "nearestx", "hilbert"}) {
            assertAnswersLikeBruteForce("rtree bulkload " + method, bulkloaded(method, ENTRIES.length));
        }
        Map<String, Object> small = new HashMap<>();
        // With at most four entries a node, the 1830 inserts must split nodes many times over.
        small.put("rtree.node.min.entry", 2);
        small.put("rtree.node.max.entry", 4);
        assertAnswersLikeBruteForce("rtree insert", inserted(RTree.FACTORY, small));
        // Null parameters are what this case labels default node sizes.
        assertAnswersLikeBruteForce("rtree insert, default nodes", inserted(RTree.FACTORY, null));

        // An empty parameter map goes through the same path as null for the R*-tree.
        SpatialIndex rStarTree = inserted(RStarTree.FACTORY, Collections.emptyMap());
        assertFalse(rStarTree.supportBulkload());
        assertAnswersLikeBruteForce("rstartree insert", rStarTree);
        small.clear();
        // The R*-tree reads keys with its own prefix, so these bounds differ from the R-tree ones
        // set above.
        small.put("rstartree.node.min.entry", 2);
        small.put("rstartree.node.max.entry", 5);
        assertAnswersLikeBruteForce("rstartree insert, small nodes", inserted(RStarTree.FACTORY, small));
    }

    /** Inserts that split nodes after a bulkload of some entries, or of none. */
    public void testInsertAfterBulkload() throws IOException {
        // Bulkloads 457 entries, or none, then inserts the rest, so inserts must work on a
        // bulkloaded tree and on an empty one.
        for (int count : new int[]{ENTRIES.length / 4, 0}) {
            SpatialIndex index = bulkloaded("str", count);
            for (int i = count; i < ENTRIES.length; i++) {
                index.insert(docId(i), ENTRIES[i].minX, ENTRIES[i].minY, ENTRIES[i].maxX, ENTRIES[i].maxY);
            }
            assertAnswersLikeBruteForce("rtree insert after bulkload of " + count, index);
        }
    }

    public void testSerializeRoundTrip() throws IOException {
        SpatialIndex[] indexes = {bulkloaded("str", ENTRIES.length), inserted(RStarTree.FACTORY, null)};
        SpatialIndex.Factory[] factories = {RTree.FACTORY, RStarTree.FACTORY};
        try (Directory dir = newDirectory()) {
            for (int i = 0; i < indexes.length; i++) {
                try (IndexOutput meta = dir.createOutput("meta" + i, IOContext.DEFAULT);
                     IndexOutput data = dir.createOutput("data" + i, IOContext.DEFAULT)) {
                    // Leading bytes put the tree at a non-zero offset in data, so serialize and
                    // deserialize must not assume a start at 0.
                    data.writeString("bytes before the tree");
                    indexes[i].serialize(meta, data);
                    // A marker after the tree's meta lets the read side check that deserialize
                    // consumed exactly the tree's meta and no more.
                    meta.writeInt(42);
                }
                // The reader is made with no parameters; whatever the tree needs must come from
                // the serialized streams.
                SpatialIndex read = factories[i].create();
                try (IndexInput meta = dir.openInput("meta" + i, IOContext.DEFAULT);
                     IndexInput data = dir.openInput("data" + i, IOContext.DEFAULT)) {
                    read.deserialize(meta, data);
                    assertEquals("meta read to its end", 42, meta.readInt());
                }
                assertAnswersLikeBruteForce(factories[i].name() + " read back", read);
                // The bound is 1830 entries times four doubles, 1830 * 4 * 8 = 58560 bytes, so the
                // count must at least cover the loaded bounds.
                assertTrue(read.ramBytesUsed() > ENTRIES.length * 4 * Double.BYTES);
            }
        }
    }

    public void testUnknownIndexTypesAreRejected() {
        assertSame(RTree.FACTORY, IndicesFactory.getSpatialIndexFactory("rtree"));
        assertSame(RStarTree.FACTORY, IndicesFactory.getSpatialIndexFactory("rstartree"));
        expectThrows(IllegalArgumentException.class, () -> IndicesFactory.getSpatialIndexFactory("quadtree"));
        expectThrows(IllegalArgumentException.class, () -> IndicesFactory.getGeometryNNIndexFactory("kdtree"));
        expectThrows(IllegalArgumentException.class, () -> IndicesFactory.getTrajectoryIndexFactory("geohash"));
        // Method names are case-sensitive: "STR" is rejected where "str" loads.
        expectThrows(IllegalArgumentException.class, () -> bulkloaded("STR", ENTRIES.length));
    }
}
