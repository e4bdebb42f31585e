/*
 * Checks geo_relation_query on a custom_geo_shape field against JTS, which serves as the
 * reference. createIndex stores seventeen shapes across two segments, with each document's id
 * equal to its index in DOCS. For every query shape and relation name, the expected ids come from
 * applying the matching JTS predicate to each document, and the search must return exactly those
 * ids, both with default settings and with polygon interior filtering forced on. The remaining
 * tests cover parsing: unknown keys are skipped, while missing or empty keys fail locally in
 * SearchSourceBuilder.fromXContent, and a bad relation, shape or field fails on the shard.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.test.ESSingleNodeTestCase;

/**
 * geo_relation_query through a node, sent as the JSON a REST client sends.
 */
public class GeoRelationQueryTests extends ESSingleNodeTestCase {

    /**
     * Several shapes sit on the border of the first query square: doc 3 shares its edge x = 10,
     * doc 9 and doc 12 lie on that edge, and doc 8 lies on x = 0. These make touch and cover
     * answer differently from within and contain, while doc 13 is disjoint from every query shape.
     */
    private static final String[] DOCS = {
        "POLYGON((0 0,10 0,10 10,0 10,0 0))",
        "POLYGON((2 2,4 2,4 4,2 4,2 2))",
        "POLYGON((5 5,15 5,15 15,5 15,5 5))",
        "POLYGON((10 0,20 0,20 10,10 10,10 0))",
        "POLYGON((-5 -5,20 -5,20 20,-5 20,-5 -5))",
        "POLYGON((4 4,6 4,6 12,4 12,4 4))",
        "LINESTRING(-5 5,15 5)",
        "LINESTRING(1 1,9 9)",
        "LINESTRING(0 0,0 10)",
        "LINESTRING(10 5,10 7)",
        "POINT(3 7)",
        "POINT(8 2)",
        "POINT(10 5)",
        "POINT(30 30)",
        "LINESTRING(3 3,3 2)",
        "LINESTRING(2 1,4 2,0 2)",
        "MULTIPOINT((2 3),(4 2.5))"
    };

    /**
     * The second shape is the square with a notch, x 3..7 and y 3..10, cut down from the top.
     * POINT(3 7) therefore lies on the notch's edge, and doc 5 runs up through the notch.
     */
    private static final String[] QUERY_SHAPES = {
        "POLYGON((0 0,10 0,10 10,0 10,0 0))",
        "POLYGON((0 0,10 0,10 10,7 10,7 3,3 3,3 10,0 10,0 0))",
        // the last three docs touch, overlap and are disjoint from it
        "LINESTRING(2 2,4 2,3 3)"
    };

    /**
     * Each key is the relation name sent in the request. The predicate is applied as test(doc,
     * query), so "within" means the document lies within the query shape.
     */
    private static final Map<String, BiPredicate<Geometry, Geometry>> RELATIONS = new HashMap<>();

    static {
        RELATIONS.put("equal", Geometry::equalsTopo);
        RELATIONS.put("disjoint", Geometry::disjoint);
        RELATIONS.put("intersect", Geometry::intersects);
        RELATIONS.put("touch", Geometry::touches);
        RELATIONS.put("cross", Geometry::crosses);
        RELATIONS.put("within", Geometry::within);
        RELATIONS.put("contain", Geometry::contains);
        RELATIONS.put("overlap", Geometry::overlaps);
        RELATIONS.put("cover", Geometry::covers);
        RELATIONS.put("coveredBy", Geometry::coveredBy);
    }

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    public void testTenRelationsAnswerAsJts() throws Exception {
        createIndex();
        WKTReader wktReader = new WKTReader();
        for (String shape : QUERY_SHAPES) {
            Geometry queryGeometry = wktReader.read(shape);
            for (Map.Entry<String, BiPredicate<Geometry, Geometry>> relation : RELATIONS.entrySet()) {
                Set<String> expected = new TreeSet<>();
                for (int i = 0; i < DOCS.length; i++) {
                    // Each document's WKT is parsed again here, which matches what createIndex
                    // stored through geoJson.
                    if (relation.getValue().test(wktReader.read(DOCS[i]), queryGeometry)) {
                        expected.add(String.valueOf(i));
                    }
                }
                String body = "\"relation\":\"" + relation.getKey() + "\",\"query_shape\":\"" + shape
                        + "\",\"field\":\"location\"";
                assertEquals(relation.getKey() + " " + shape, expected, ids(search(body)));
                // Enabling and forcing the polygon interior, with a quad depth of 3, changes how
                // candidates are filtered but must not change the answer.
                String interior = body + ",\"configuration\":{\"polygon.interior.enable\":true,"
                        + "\"polygon.interior.force\":true,\"polygon.interior.quad.depth\":3}";
                assertEquals(relation.getKey() + " interior " + shape, expected, ids(search(interior)));
            }
        }
    }

    public void testUnknownObjectOrArrayIsSkipped() throws Exception {
        createIndex();
        // QUERY_SHAPES[0] with within gives a non-empty baseline, which makes the equality below
        // meaningful.
        String body = "\"relation\":\"within\",\"query_shape\":\"" + QUERY_SHAPES[0] + "\",\"field\":\"location\"";
        Set<String> expected = ids(search(body));
        assertFalse(expected.isEmpty());
        // The unknown keys come first and hold a nested object and an array of objects, so the
        // parser must skip whole structures before it reaches the known keys.
        assertEquals(expected, ids(search("\"extra\":{\"a\":{}},\"more\":[{\"b\":1}]," + body)));
    }

    /**
     * No index is created, because fromXContent inside search() throws before any request is sent.
     */
    public void testMissingOrEmptyFieldIsAParsingError() throws Exception {
        String[] names = {"relation", "query_shape", "field"};
        String[] values = {"\"within\"", "\"POINT(1 1)\"", "\"location\""};
        // For example, with missing = 1, without is "relation":"within","field":"location" and
        // empty is the same with "query_shape":"" in the middle.
        for (int missing = 0; missing < names.length; missing++) {
            StringBuilder without = new StringBuilder();
            StringBuilder empty = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                String value = i == missing ? "\"\"" : values[i];
                empty.append(i == 0 ? "" : ",").append('"').append(names[i]).append("\":").append(value);
                if (i != missing) {
                    // Here the separator depends on the builder's length, because the first name
                    // appended is not i = 0 when relation is the missing one.
                    without.append(without.length() == 0 ? "" : ",").append('"').append(names[i]).append("\":")
                            .append(values[i]);
                }
            }
            ParsingException e = expectThrows(ParsingException.class, () -> search(without.toString()));
            assertEquals(names[missing] + " is required", e.getMessage());
            e = expectThrows(ParsingException.class, () -> search(empty.toString()));
            assertEquals(names[missing] + " is empty", e.getMessage());
        }
    }

    public void testBadRelationShapeOrFieldIsAShardError() throws Exception {
        createIndex();
        // These bodies parse on the client and fail only when the shard builds the query, so the
        // errors arrive as shard failures.
        assertShardError("\"relation\":\"near\",\"query_shape\":\"POINT(1 1)\",\"field\":\"location\"",
                "failed to parse relation[near]");
        assertShardError("\"relation\":\"within\",\"query_shape\":\"POINT(1 1\",\"field\":\"location\"",
                "failed to parse query shape: POINT(1 1");
        assertShardError("\"relation\":\"within\",\"query_shape\":\"POINT(1 1)\",\"field\":\"plain\"",
                "can only execute on a custom_geo_shape field");
        assertShardError("\"relation\":\"within\",\"query_shape\":\"POINT(1 1)\",\"field\":\"name\"",
                "can only execute on geo_shape field");
    }

    private void assertShardError(String body, String message) {
        SearchPhaseExecutionException e = expectThrows(SearchPhaseExecutionException.class, () -> search(body));
        assertTrue(e.shardFailures()[0].reason(), e.shardFailures()[0].reason().contains(message));
    }

    private void createIndex() throws Exception {
        // location uses a quadtree with 100km precision beside the rtree custom index. plain and
        // name give the two wrong-field cases.
        client().admin().indices().prepareCreate("geo")
                .setSettings(Settings.builder().put("index.codec", "CustomIndexGeo62").put("index.number_of_shards", 1))
                .addMapping("doc", "{\"doc\":{\"properties\":{"
                        + "\"location\":{\"type\":\"custom_geo_shape\",\"tree\":\"quadtree\",\"precision\":\"100km\","
                        + "\"custom_index\":{\"type\":\"rtree\"}},"
                        + "\"plain\":{\"type\":\"geo_shape\"},\"name\":{\"type\":\"keyword\"}}}}", XContentType.JSON)
                .get();
        WKTReader wktReader = new WKTReader();
        for (int i = 0; i < DOCS.length; i++) {
            client().prepareIndex("geo", "doc", String.valueOf(i))
                    .setSource("{\"location\":" + geoJson(wktReader.read(DOCS[i])) + "}", XContentType.JSON).get();
            // DOCS.length / 2 = 8, so docs 0..8 are flushed into one segment and docs 9..16 land
            // in another, and the query must combine matches from both.
            if (i == DOCS.length / 2) {
                // two segments
                client().admin().indices().prepareFlush("geo").get();
            }
        }
        client().admin().indices().prepareRefresh("geo").get();
    }

    private SearchResponse search(String queryBody) throws IOException {
        // A size of 100 is needed because seventeen documents exceed the default page of ten.
        String json = "{\"size\":100,\"query\":{\"geo_relation_query\":{" + queryBody + "}}}";
        // The node's registry holds the plugin's parser for geo_relation_query, which the empty
        // registry would not.
        NamedXContentRegistry registry = getInstanceFromNode(NamedXContentRegistry.class);
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(registry, json)) {
            SearchSourceBuilder source = SearchSourceBuilder.fromXContent(new QueryParseContext(parser));
            return client().prepareSearch("geo").setSource(source).get();
        }
    }

    private static Set<String> ids(SearchResponse response) {
        Set<String> ids = new TreeSet<>();
        for (SearchHit hit : response.getHits().getHits()) {
            ids.add(hit.getId());
        }
        return ids;
    }

    /**
     * Turns a JTS geometry into GeoJSON using the type name from getGeometryType. For POINT(3 7),
     * coordinates() gives [[3.0,7.0]] and the outer brackets are stripped, leaving [3.0,7.0].
     */
    private static String geoJson(Geometry geometry) {
        String coordinates;
        if (geometry instanceof Point) {
            coordinates = coordinates(geometry.getCoordinates()).replaceAll("^\\[|\\]$", "");
        } else if (geometry instanceof Polygon) {
            // All coordinates form a single ring, which matches DOCS because none of its polygons
            // has a hole.
            coordinates = "[" + coordinates(geometry.getCoordinates()) + "]";
        } else {
            // A LineString and a MultiPoint both take a flat list of positions.
            coordinates = coordinates(geometry.getCoordinates());
        }
        return "{\"type\":\"" + geometry.getGeometryType() + "\",\"coordinates\":" + coordinates + "}";
    }

    private static String coordinates(Coordinate[] coordinates) {
        StringBuilder builder = new StringBuilder("[");
        for (Coordinate coordinate : coordinates) {
            // A length of 1 means only the opening bracket has been written, so the first pair
            // gets no comma.
            builder.append(builder.length() == 1 ? "" : ",").append('[').append(coordinate.x).append(',')
                    .append(coordinate.y).append(']');
        }
        return builder.append(']').toString();
    }
}
