/*
 * Checks that trajectory_function_query attaches each hit's function result to the hit under its
 * return field. The expected values are computed locally from the same track data with
 * TrajectoryFunction and FindTrajectoryStop. The "vessels" index is filled by
 * TrajectorySimpleRelationQueryTests.indexTracks and then receives one extra "stop" document with
 * a clear stop. track() maps a hit id back to its source array so each returned value can be
 * recomputed. Unknown functions and unmapped or wrong-type fields fail on the shard, while a
 * missing time or path field fails during local parsing.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.elasticsearch.geo.trajectory.query.relation.TrajectoryRelationQueryTests;
import io.zennenex.elasticsearch.geo.trajectory.query.relation.TrajectorySimpleRelationQueryTests;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.util.BinaryGeometry;
import io.zennenex.plugin.ZennenexTestPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.test.ESSingleNodeTestCase;

/**
 * trajectory_function_query puts each hit's function value into its return field.
 */
public class TrajectoryFunctionQueryTests extends ESSingleNodeTestCase {

    /** Moves, stays near (101.5, 31.5) from 3000 to 9000, moves on. */
    private static final double[] STOPPING = {101.0, 31.0, 1000, 101.3, 31.3, 2000, 101.5, 31.5, 3000, 101.50001, 31.5, 5000,
        101.5, 31.50001, 7000, 101.50001, 31.50001, 9000, 101.8, 31.8, 10000, 102.1, 32.1, 11000};

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * Every query reads times as the time field and path as the geometry field; only the function,
     * its params and the return field vary.
     */
    private static TrajectoryFunctionQueryBuilder function(String function, Map<String, Object> params, String returnField) {
        return new TrajectoryFunctionQueryBuilder(function, params, "times", "path", returnField);
    }

    private SearchHit[] search(QueryBuilder query) {
        return client().prepareSearch("vessels").setQuery(query).setSize(100).get().getHits().getHits();
    }

    /**
     * Numeric ids index TrajectoryRelationQueryTests.TRACKS; the only other id is "stop".
     */
    private static double[] track(SearchHit hit) {
        return hit.getId().equals("stop") ? STOPPING : TrajectoryRelationQueryTests.TRACKS[Integer.parseInt(hit.getId())];
    }

    private static Geometry geometry(SearchHit hit, String field) {
        // Geometry results come back as WKB bytes, and a null value means the function produced no
        // geometry for that hit.
        byte[] wkb = hit.field(field).getValue();
        return wkb == null ? null : BinaryGeometry.WKB.create().toGeometry(wkb);
    }

    public void testFunctionsOfEachHit() throws Exception {
        TrajectorySimpleRelationQueryTests.indexTracks(this);
        StringBuilder coordinates = new StringBuilder();
        StringBuilder times = new StringBuilder();
        // The array holds x, y, time triples, so p steps by 3 and p + 2 is the time, which is
        // written as a whole number.
        for (int p = 0; p < STOPPING.length; p += 3) {
            coordinates.append(p == 0 ? "" : ",").append('[').append(STOPPING[p]).append(',').append(STOPPING[p + 1]).append(']');
            times.append(p == 0 ? "" : ",").append((long) STOPPING[p + 2]);
        }
        // The refresh policy makes the document visible to the searches that follow.
        client().prepareIndex("vessels", "track", "stop").setSource("{\"path\":{\"type\":\"linestring\",\"coordinates\":["
                + coordinates + "]},\"times\":[" + times + "],\"start\":1000,\"end\":11000}",
                XContentType.JSON).setRefreshPolicy("true").get();

        Map<String, Object> polygon = Collections.singletonMap("polygon", TrajectoryRelationQueryTests.POLYGON);
        Map<String, Object> stops = new HashMap<>();
        stops.put("eps", 0.001);
        stops.put("min_time", 3000);
        Map<String, Object> window = new HashMap<>();
        window.put("start_time", 1500);
        window.put("end_time", 2500);
        // The two musts and the should attach three fields to the same hits: enter time in the
        // polygon, stops with eps 0.001 and min time 3000, and the 1500..2500 slice.
        SearchHit[] hits = search(QueryBuilders.boolQuery()
                .must(function("traj_enter_time", polygon, "enter"))
                .must(function("traj_stops", stops, "stops"))
                .should(function("traj_interval", window, "window")));
        // Seven is the six TRACKS plus the stop document, so no document is filtered out by the
        // functions.
        assertEquals(7, hits.length);
        Polygon area = (Polygon) new WKTReader().read(TrajectoryRelationQueryTests.POLYGON);
        for (SearchHit hit : hits) {
            Trajectory trajectory = TrajectoryRelationQueryTests.trajectory(track(hit));
            // The field holds a boxed Long, which is unboxed so the long overload of assertEquals
            // applies.
            assertEquals(hit.getId(), new TrajectoryFunction(area).captureTime(trajectory)[0], (long) (Long) hit.field("enter").getValue());
            int[] expectedStops = new FindTrajectoryStop().findStop(trajectory, 0.001, 3000, FindTrajectoryStop.StopType.POINTS);
            Geometry found = geometry(hit, "stops");
            // Stops come as a start/end index pair each, and each pair becomes one geometry of the
            // returned collection.
            assertEquals(hit.getId(), expectedStops.length / 2, found.getNumGeometries());
            for (int i = 0; i < expectedStops.length; i += 2) {
                Geometry stop = found.getGeometryN(i / 2);
                // For the pair [2, 5], for example, that is 5 - 2 + 1 = 4 points.
                assertEquals(expectedStops[i + 1] - expectedStops[i] + 1, stop.getNumPoints());
                assertEquals(trajectory.getCoordinate(expectedStops[i]), stop.getCoordinates()[0]);
            }
            int[] range = new TrajectoryFunction().findTrajectoryByInterval(trajectory, 1500, 2500);
            Geometry slice = geometry(hit, "window");
            // A null range and a null slice both count as zero points, so a track with no point in
            // the window still passes.
            assertEquals(hit.getId(), range == null ? 0 : range[1] - range[0] + 1, slice == null ? 0 : slice.getNumPoints());
            if (range != null) {
                assertEquals(trajectory.getCoordinate(range[0]), slice.getCoordinates()[0]);
            }
        }
        // the clear stop: points 2..5, 3000..9000
        SearchHit stopping = Arrays.stream(hits).filter(hit -> hit.getId().equals("stop")).findFirst().get();
        Geometry stop = geometry(stopping, "stops");
        assertEquals(1, stop.getNumGeometries());
        assertEquals(4, stop.getGeometryN(0).getNumPoints());
        // The stop starts at point 2, (101.5, 31.5).
        assertEquals(101.5, stop.getGeometryN(0).getCoordinates()[0].x, 0);

        // a window with no point of any track
        window.put("start_time", 20000);
        window.put("end_time", 30000);
        for (SearchHit hit : search(function("traj_interval", window, "window"))) {
            assertNull(hit.getId(), hit.field("window").getValue());
        }
    }

    public void testUnknownFunctionAndMissingFields() throws Exception {
        TrajectorySimpleRelationQueryTests.indexTracks(this);
        // An unknown function, an unmapped time field (no_times) and a path field (start) that
        // holds no geometry are all rejected on the shard.
        expectThrows(SearchPhaseExecutionException.class, () -> search(function("traj_nothing", Collections.emptyMap(), "x")));
        expectThrows(SearchPhaseExecutionException.class,
                () -> search(new TrajectoryFunctionQueryBuilder("traj_mean_filter", Collections.emptyMap(), "no_times", "path", "x")));
        expectThrows(SearchPhaseExecutionException.class,
                () -> search(new TrajectoryFunctionQueryBuilder("traj_mean_filter", Collections.emptyMap(), "times", "start", "x")));
        // Leaving out time_field or path_field fails in fromXContent itself, before any search is
        // run.
        expectThrows(ParsingException.class, () -> parse("{\"function\":\"traj_mean_filter\",\"path_field\":\"path\",\"return_field\":\"x\"}"));
        expectThrows(ParsingException.class, () -> parse("{\"function\":\"traj_mean_filter\",\"time_field\":\"times\",\"return_field\":\"x\"}"));
    }

    private static TrajectoryFunctionQueryBuilder parse(String json) throws IOException {
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, json)) {
            // nextToken moves the parser onto the opening object, which fromXContent expects to be
            // current. The empty registry is enough because the body holds no named objects.
            parser.nextToken();
            return TrajectoryFunctionQueryBuilder.fromXContent(new QueryParseContext(parser)).get();
        }
    }
}
