/*
 * Indexes vessel tracks into a single-node cluster and checks which documents a trajectory simple
 * relation query returns for each relation and time window. indexTracks turns each flat track of
 * x, y, time triples into a document with a linestring path, the per-point times, and the first
 * and last time as start and end. search names those same four fields in the query, runs it with a
 * time window and a polygon, and returns the matching ids. testRelationsAndWindows runs a table of
 * cases with bulk mode off and then on. testTimesRefused parses query JSON directly and checks
 * which start and end times are refused.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.test.ESSingleNodeTestCase;

import static org.elasticsearch.common.xcontent.XContentFactory.jsonBuilder;

/**
 * trajectory_simple_relation_query on vessel tracks kept as a custom-index path plus a time field.
 */
public class TrajectorySimpleRelationQueryTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * Indexes TrajectoryRelationQueryTests.TRACKS as documents "0".."5" of index "vessels".
     */
    public static void indexTracks(ESSingleNodeTestCase test) throws IOException {
        // The field names here must match the ones search sets on the query: path as a custom geo
        // shape, times as a multi-valued long, and start and end as single longs.
        XContentBuilder mapping = jsonBuilder().startObject().startObject("track").startObject("properties")
                .startObject("path").field("type", "custom_geo_shape").field("precision", "10km").endObject()
                .startObject("times").field("type", "long").endObject()
                .startObject("start").field("type", "long").endObject()
                .startObject("end").field("type", "long").endObject()
                .endObject().endObject().endObject();
        test.client().admin().indices().prepareCreate("vessels")
                .setSettings(Settings.builder().put("index.codec", "CustomIndexGeo62").put("number_of_shards", 1))
                .addMapping("track", mapping).get();
        double[][] tracks = TrajectoryRelationQueryTests.TRACKS;
        for (int i = 0; i < tracks.length; i++) {
            XContentBuilder doc = jsonBuilder().startObject()
                    .startObject("path").field("type", "linestring").startArray("coordinates");
            // Each point takes three values, x, y and time, so a track of 9 doubles gives 3
            // points; integer division drops any incomplete trailing triple.
            long[] times = new long[tracks[i].length / 3];
            for (int p = 0; p < times.length; p++) {
                doc.startArray().value(tracks[i][3 * p]).value(tracks[i][3 * p + 1]).endArray();
                // The time is cast to long, so any fractional part of a time value is dropped.
                times[p] = (long) tracks[i][3 * p + 2];
            }
            // start and end come from the first and last point, so a track needs at least one
            // point or times[0] throws; they bound the track only if its times are in order.
            doc.endArray().endObject().array("times", times)
                    .field("start", times[0]).field("end", times[times.length - 1]).endObject();
            test.client().prepareIndex("vessels", "track", String.valueOf(i)).setSource(doc).get();
        }
        // Without the refresh, the documents just indexed would not yet be visible to the searches
        // that follow.
        test.client().admin().indices().prepareRefresh("vessels").get();
    }

    /**
     * Size 100 is well above the six indexed tracks, so no hit is cut off; the TreeSet gives a
     * sorted id set that compares equal to expected whatever order the hits come back in.
     */
    private Set<String> search(String relation, long start, long end, String polygon, boolean useBulk) {
        TrajectorySimpleRelationQueryBuilder query = new TrajectorySimpleRelationQueryBuilder();
        query.setTimeField("times");
        query.setStartTimeField("start");
        query.setEndTimeField("end");
        query.setPathField("path");
        query.setRelation(relation);
        query.setStartTime(start);
        query.setEndTime(end);
        query.setPolygon(polygon);
        query.setUseBulk(useBulk);
        SearchResponse response = client().prepareSearch("vessels").setQuery(query).setSize(100).get();
        Set<String> ids = new TreeSet<>();
        for (SearchHit hit : response.getHits().getHits()) {
            ids.add(hit.getId());
        }
        return ids;
    }

    public void testRelationsAndWindows() throws Exception {
        indexTracks(this);
        String polygon = TrajectoryRelationQueryTests.POLYGON;
        // relation, window start, window end, expected ids
        Object[][] cases = {
            {"within", 0L, 5000L, "1"},
            {"enter", 0L, 5000L, "0,2,5"},
            {"leave", 0L, 5000L, "0,3,5"},
            {"cross", 0L, 5000L, "0,5"},
            {"bypass", 0L, 5000L, "2"},
            {"cross", 1500L, 2500L, "5"},
            {"enter", 1500L, 2500L, "0,2,5"},
            {"leave", 1500L, 2500L, "3,5"},
            {"within", 1500L, 2500L, "1"},
            {"within", 2000L, 3000L, "0,1"},
            {"bypass", 1500L, 2500L, "0,2"},
            {"bypass", 2000L, 3000L, "2"},
            {"enter", 4500L, 6000L, ""}};
        // Every case must give the same ids in both bulk modes, so one expected column serves both
        // passes.
        for (boolean useBulk : new boolean[]{false, true}) {
            for (Object[] c : cases) {
                Set<String> expected = new TreeSet<>();
                // An empty expectation means no hits; it is handled apart because splitting "" on
                // a comma gives one empty string, not an empty array.
                if (!((String) c[3]).isEmpty()) {
                    expected.addAll(Arrays.asList(((String) c[3]).split(",")));
                }
                // The message carries the whole case and the bulk mode, so a failure shows which
                // row broke.
                assertEquals(Arrays.toString(c) + " use_bulk=" + useBulk, expected,
                        search((String) c[0], (Long) c[1], (Long) c[2], polygon, useBulk));
            }
        }
        // unknown relation and bad WKT reach the shard and fail the search
        expectThrows(SearchPhaseExecutionException.class, () -> search("around", 0, 5000, polygon, false));
        expectThrows(SearchPhaseExecutionException.class, () -> search("within", 0, 5000, "POLYGON((100 30, 101", false));
    }

    /**
     * The parser is moved onto the opening brace before fromXContent reads the object.
     */
    private static TrajectorySimpleRelationQueryBuilder parse(String json) throws IOException {
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(
                org.elasticsearch.common.xcontent.NamedXContentRegistry.EMPTY, json)) {
            parser.nextToken();
            return TrajectorySimpleRelationQueryBuilder.fromXContent(new QueryParseContext(parser)).get();
        }
    }

    /**
     * The window must have a non-negative start strictly below its end: 1000 to 2000 passes, but
     * equal times, a reversed window, a negative start and a negative end are each refused while
     * parsing.
     */
    public void testTimesRefused() throws Exception {
        String body = "\"time_field\":\"times\",\"start_time_field\":\"start\",\"end_time_field\":\"end\","
                + "\"path_field\":\"path\",\"relation\":\"enter\",\"polygon\":\"" + TrajectoryRelationQueryTests.POLYGON + "\"";
        assertEquals(1000, parse("{" + body + ",\"start_time\":1000,\"end_time\":2000}").getStartTime());
        expectThrows(ParsingException.class, () -> parse("{" + body + ",\"start_time\":2000,\"end_time\":2000}"));
        expectThrows(ParsingException.class, () -> parse("{" + body + ",\"start_time\":3000,\"end_time\":2000}"));
        expectThrows(ParsingException.class, () -> parse("{" + body + ",\"start_time\":-1,\"end_time\":2000}"));
        expectThrows(ParsingException.class, () -> parse("{" + body + ",\"start_time\":0,\"end_time\":-5}"));
        // an unknown object or array is skipped whole
        assertEquals(2000, parse("{\"extra\":{\"a\":{}},\"more\":[{\"b\":1}]," + body
                + ",\"start_time\":1000,\"end_time\":2000}").getEndTime());
    }
}
