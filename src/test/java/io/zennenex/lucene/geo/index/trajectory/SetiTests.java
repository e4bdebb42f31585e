/*
 * Tests the trajectory index looked up as seti: the tiling depth taken from index parameters, and
 * enter, within and cross queries over a polygon and a time period. The queries are asked both of
 * an index filled by insert and of a fresh one filled by deserialize from a RAM directory. Three
 * documents set up the cases: one trajectory passing through the polygon, one far from it and one
 * with no points. Cursors are drained into sets and then closed.
 */
package io.zennenex.lucene.geo.index.trajectory;

import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.IndicesFactory;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;
import io.zennenex.lucene.geo.temporal.SimpleTrajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.elasticsearch.common.util.set.Sets;
import org.elasticsearch.test.ESTestCase;

public class SetiTests extends ESTestCase {

    public void testTilingDepthWithAndWithoutIndexConf() {
        TrajectoryIndex.Factory factory = IndicesFactory.getTrajectoryIndexFactory("seti");
        // Null parameters and an empty map both give a depth of 5.
        assertEquals(5, ((Seti) factory.create(null)).getConfiguration().getTilingDepth());
        assertEquals(5, ((Seti) factory.create(Collections.emptyMap())).getConfiguration().getTilingDepth());
        // A seti.tiling.depth entry sets the depth instead.
        assertEquals(3, ((Seti) factory.create(Collections.singletonMap("seti.tiling.depth", 3))).getConfiguration().getTilingDepth());
    }

    public void testCandidatesSurviveSerialization() throws Exception {
        TrajectoryIndex seti = Seti.FACTORY.create(Collections.singletonMap("seti.tiling.depth", 4));
        // doc 0 crosses the polygon during 1000..3000, doc 1 stays far away, doc 2 has no point
        seti.insert(0, new SimpleTrajectory(new TrajectoryPoint[]{
            new TrajectoryPoint(100.0, 30.4, 1000), new TrajectoryPoint(100.5, 30.4, 2000), new TrajectoryPoint(100.9, 30.4, 3000)}));
        seti.insert(1, new SimpleTrajectory(new TrajectoryPoint[]{
            new TrajectoryPoint(110.0, 20.0, 1000), new TrajectoryPoint(110.1, 20.0, 2000)}));
        // An empty trajectory is accepted by insert and must never appear in a result.
        seti.insert(2, new SimpleTrajectory(new TrajectoryPoint[0]));
        // The polygon is the square x 100.2 to 100.6, y 30.2 to 30.6; of doc 0's points only the
        // middle one, x 100.5 at time 2000, lies inside it.
        Polygon polygon = (Polygon) new WKTReader().read("POLYGON((100.2 30.2,100.6 30.2,100.6 30.6,100.2 30.6,100.2 30.2))");

        // The reader is made with no parameters, so the depth of 4 checked below can only come
        // from the serialized streams.
        TrajectoryIndex read = Seti.FACTORY.create();
        try (Directory directory = new RAMDirectory()) {
            try (IndexOutput meta = directory.createOutput("meta", IOContext.DEFAULT);
                 IndexOutput data = directory.createOutput("data", IOContext.DEFAULT)) {
                seti.serialize(meta, data);
            }
            try (IndexInput meta = directory.openInput("meta", IOContext.DEFAULT);
                 IndexInput data = directory.openInput("data", IOContext.DEFAULT)) {
                read.deserialize(meta, data);
            }
        }
        assertEquals(4, ((Seti) read).getConfiguration().getTilingDepth());
        for (TrajectoryIndex index : new TrajectoryIndex[]{seti, read}) {
            // Doc 0 is outside at 1000 and inside at 2000, and the query period 1500 to 2500 holds
            // that step.
            assertEquals(Sets.newHashSet(0), drain(index.enterQuery(polygon, period(1500, 2500))));
            // Over 0 to 5000, doc 0 is the only document the within query returns, on the written
            // and the read index alike.
            assertEquals(Sets.newHashSet(0), drain(index.withinQuery(polygon, period(0, 5000))));
            // From 3000 onward doc 0 is only at x 100.9, outside the polygon, so the cross query
            // returns nothing.
            assertTrue(drain(index.crossQuery(polygon, period(3000, 5000))).isEmpty());
        }
    }

    private static Period period(long start, long end) {
        return new Period(new Instant(start), new Instant(end));
    }

    private static Set<Integer> drain(Cursor cursor) throws Exception {
        Set<Integer> result = new HashSet<>();
        // The cursor is closed once drained, even if next throws.
        try (Cursor c = cursor) {
            while (c.hasNext()) {
                result.add(c.next());
            }
        }
        return result;
    }
}
