/*
 * Runs GeoFunctionQueryBuilder searches against a one-shard index with five documents and checks
 * which documents each spatial function admits, plus the shard errors raised by bad requests.
 * setUp indexes the documents before every test. search() sends each builder through two paths:
 * first the transport stream, checked against the original builder, then the JSON the read-back
 * copy renders, which the node parses again. Each function's result is compared with a fixed
 * value, so the expected id sets below follow from the geometry of DOCS.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class GeoFunctionQueryTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * shape uses the custom rtree index the functions run on, while plain (an ordinary geo_shape)
     * and name (a keyword) exist only to provoke the two field errors in
     * testBadRequestsAreShardErrors.
     */
    private static final String MAPPING = "{\"doc\":{\"properties\":{"
            + "\"shape\":{\"type\":\"custom_geo_shape\",\"custom_index\":{\"type\":\"rtree\"}},"
            + "\"plain\":{\"type\":\"geo_shape\"},\"name\":{\"type\":\"keyword\"}}}}";

    // Doc 0 lacks the field and is indexed first, just before the polygon: it must never take its
    // neighbour's geometry.
    private static final String[][] DOCS = {
            {"0", null},
            {"1", "{\"type\":\"polygon\",\"coordinates\":[[[0,0],[4,0],[4,3],[0,3],[0,0]]]}"},
            {"2", "{\"type\":\"linestring\",\"coordinates\":[[10,10],[12,12]]}"},
            {"3", "{\"type\":\"linestring\",\"coordinates\":[[0,0],[1,0],[1,1],[0,0]]}"},
            {"4", "{\"type\":\"point\",\"coordinates\":[1,1]}"}
    };

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // One shard lets assertShardError read the only failure at index 0. The codec setting is
        // what supplies the custom index that shape's mapping asks for.
        client().admin().indices().prepareCreate("test")
                .setSettings(Settings.builder().put("index.codec", "CustomIndexGeo62").put("index.number_of_shards", 1))
                .addMapping("doc", MAPPING, XContentType.JSON).get();
        for (String[] doc : DOCS) {
            // A null geometry becomes a source with only a keyword, so doc 0 has no shape value at
            // all.
            String source = doc[1] == null ? "{\"name\":\"none\"}" : "{\"shape\":" + doc[1] + "}";
            client().prepareIndex("test", "doc", doc[0]).setSource(source, XContentType.JSON).get();
        }
        // Without the refresh the searches would not yet see the indexed documents.
        client().admin().indices().prepareRefresh("test").get();
    }

    public void testFunctionsFilterByValue() throws Exception {
        assertEquals(ids("1"), search("st_geometrytype", null, "ST_Polygon"));
        // The polygon ring has five coordinates because the closing point is repeated; doc 3 has
        // four, doc 2 two and the point one, so only doc 1 matches.
        assertEquals(ids("1"), search("st_numpoints", null, 5));
        assertEquals(ids("3", "4"), search("st_isclosed", null, true));
        // In JTS a closed line and a point have an empty boundary, whose dimension is -1; the
        // polygon's boundary has dimension 1 and the open line's 0.
        assertEquals(ids("3", "4"), search("st_boundarydimension", null, "-1"));
        // The rectangle is 4 by 3, so its area is 12.
        assertEquals(ids("1"), search("st_area", null, 12.0));
        // Doc 2 lies on y = x, and the distance from (11, 10) to that line is |11 - 10| / √2 =
        // 0.5·√2 ≈ 0.707.
        assertEquals(ids("2"), search("st_distance", params("shape", "POINT (11 10)"), 0.5 * Math.sqrt(2)));
        // Position 1 yields the second vertex of doc 2, (12 12), so positions count from zero
        // here.
        assertEquals(ids("2"), search("st_pointn", params("position", 1), "POINT (12 12)"));
        // a shrunk rectangle, as JTS writes it (ring start and direction included)
        assertEquals(ids("1"), search("st_buffer", params("distance", -1), "POLYGON ((3 1, 1 1, 1 2, 3 2, 3 1))"));
        // anything but "true" is false; the document without the field never matches
        assertEquals(ids("1", "2", "3", "4"), search("st_isempty", null, "maybe"));
    }

    public void testBadRequestsAreShardErrors() {
        assertShardError(new GeoFunctionQueryBuilder(), "st_nothing", "shape", null, "function not found");
        assertShardError(new GeoFunctionQueryBuilder(), "st_area", "plain", null, "custom_index is disabled on field[plain]");
        assertShardError(new GeoFunctionQueryBuilder(), "st_area", "name", null,
                "expecting geo_shape field: name; actual is keyword");
        assertShardError(new GeoFunctionQueryBuilder(), "st_distance", "shape", params("shape_format", "wkt"),
                "create value source exception for function[st_distance]");
        assertShardError(new GeoFunctionQueryBuilder(), "st_pointn", "shape", params("position", "first"),
                "create value source exception for function[st_pointn]");
        assertShardError(new GeoFunctionQueryBuilder(), "st_numpoints", "shape", null,
                "failed to convert value[x] for function[st_numpoints]");
    }

    /**
     * The value is always "x", which is what makes the st_numpoints case fail in conversion. An
     * error on the shard surfaces as SearchPhaseExecutionException, and its reason is also the
     * assertion message.
     */
    private void assertShardError(GeoFunctionQueryBuilder builder, String function, String field,
                                  Map<String, Object> params, String message) {
        builder.setFunction(function);
        builder.setShapeField(field);
        builder.setParams(params);
        builder.setValue("x");
        SearchPhaseExecutionException e = expectThrows(SearchPhaseExecutionException.class,
                () -> client().prepareSearch("test").setQuery(builder).get());
        assertTrue(e.shardFailures()[0].reason(), e.shardFailures()[0].reason().contains(message));
    }

    /**
     * Runs the query the way a client sends it: the builder goes through the transport stream and
     * its JSON through the registered parser.
     */
    private Set<String> search(String function, Map<String, Object> params, Object value) throws IOException {
        // The field is always shape; function, params and value vary per call, and null params are
        // allowed.
        GeoFunctionQueryBuilder builder = new GeoFunctionQueryBuilder();
        builder.setShapeField("shape");
        builder.setFunction(function);
        builder.setParams(params);
        builder.setValue(value);

        // The registry comes from a SearchModule that includes the test plugin, so the plugin's
        // named writeable for this builder can be read back.
        NamedWriteableRegistry registry = new NamedWriteableRegistry(new SearchModule(Settings.EMPTY, false,
                Collections.singletonList(new ZennenexTestPlugin(Settings.EMPTY))).getNamedWriteables());
        BytesStreamOutput out = new BytesStreamOutput();
        out.writeNamedWriteable(builder);
        QueryBuilder read = new NamedWriteableAwareStreamInput(out.bytes().streamInput(), registry)
                .readNamedWriteable(QueryBuilder.class);
        // Equality after the round trip shows that writing, reading and equals agree on every
        // field the builder holds.
        assertEquals(builder, read);

        // toString renders the builder as JSON, and wrapperQuery makes the node parse it with the
        // plugin's registered parser, so the JSON form is exercised as well. A size of 100 keeps
        // the page size from cutting hits.
        SearchResponse response = client().prepareSearch("test")
                .setQuery(QueryBuilders.wrapperQuery(read.toString())).setSize(100).get();
        // A failed shard gives a partial response rather than an exception, so the check is needed
        // for an empty result to mean "no match".
        assertEquals(0, response.getFailedShards());
        Set<String> found = new HashSet<>();
        for (SearchHit hit : response.getHits().getHits()) {
            found.add(hit.getId());
        }
        return found;
    }

    /**
     * The map is typed Object so a test can pass a number, such as position 1, or a string, such
     * as "first".
     */
    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
