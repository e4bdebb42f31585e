/*
 * Indexes six documents into a one-shard index that uses the CustomIndexGeo62 codec and two
 * custom_geo_shape fields, then forces the segments to merge into one. It checks that the mapper
 * reports and renders the custom index settings, and that the merged segment stores each shape and
 * its bounding box in GeometryDocValues. It also checks that each field's spatial index answers
 * intersect, within and equal queries with the expected documents. Doc numbers in the merged
 * segment are mapped back to ids through _uid before any comparison.
 */
package io.zennenex.elasticsearch.geo.mapper;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.plugin.ZennenexTestPlugin;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.vividsolutions.jts.io.WKTReader;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.mapper.GeoShapeFieldMapper;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class CustomIndexGeoShapeFieldMapperTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        // The node loads this plugin, which supplies the custom_geo_shape type and the codec named
        // below; without them, index creation fails.
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * location uses an rtree with at most 4 and at least 2 entries per node, point uses an
     * rstartree with default settings, and plain is an ordinary geo_shape kept to check that the
     * mapper tells them apart.
     */
    private static final String MAPPING = "{\"doc\":{\"properties\":{"
            + "\"location\":{\"type\":\"custom_geo_shape\",\"tree\":\"quadtree\",\"custom_index\":"
            + "{\"category\":\"geometry\",\"type\":\"rtree\",\"index.conf\":{\"rtree.node.max.entry\":4,\"rtree.node.min.entry\":2}}},"
            + "\"point\":{\"type\":\"custom_geo_shape\",\"custom_index\":{\"type\":\"rstartree\"}},"
            + "\"plain\":{\"type\":\"geo_shape\"}}}}";

    /**
     * Each row is the id, the location GeoJSON (null leaves the field out) and the WKT expected
     * back. The envelope gives upper-left [20,25] and lower-right [22,21], so its polygon spans x
     * 20 to 22 and y 21 to 25.
     */
    private static final String[][] DOCS = {
            {"1", "{\"type\":\"point\",\"coordinates\":[1,1]}", "POINT (1 1)"},
            {"2", "{\"type\":\"polygon\",\"coordinates\":[[[0,0],[4,0],[4,3],[0,3],[0,0]]]}", "POLYGON ((0 0, 4 0, 4 3, 0 3, 0 0))"},
            {"3", "{\"type\":\"linestring\",\"coordinates\":[[10,10],[12,12]]}", "LINESTRING (10 10, 12 12)"},
            {"4", "{\"type\":\"envelope\",\"coordinates\":[[20,25],[22,21]]}", "POLYGON ((20 21, 22 21, 22 25, 20 25, 20 21))"},
            {"5", null, null},
            {"6", "{\"type\":\"multipoint\",\"coordinates\":[[40,40],[41,42]]}", "MULTIPOINT ((40 40), (41 42))"}
    };

    @SuppressWarnings("unchecked")
    public void testShapesAreStoredWithTheirIndexInTheSpatialCodec() throws Exception {
        client().admin().indices().prepareCreate("test")
                .setSettings(Settings.builder().put("index.codec", "CustomIndexGeo62").put("index.number_of_shards", 1))
                .addMapping("doc", MAPPING, XContentType.JSON).get();
        // two flushed segments, merged into one, so the format is both written and merged
        for (int i = 0; i < DOCS.length; i++) {
            // Document 5 has no location, which the docsWithField check below relies on.
            String location = DOCS[i][1] == null ? "" : "\"location\":" + DOCS[i][1] + ",";
            // Each document's point sits at (i, i), with i its zero-based row, so id 4 has POINT
            // (3 3).
            String source = "{" + location + "\"point\":{\"type\":\"point\",\"coordinates\":[" + i + "," + i + "]}}";
            client().prepareIndex("test", "doc", DOCS[i][0]).setSource(source, XContentType.JSON).get();
            // The flush after the third row puts ids 1 to 3 in one segment and ids 4 to 6 in
            // another.
            if (i == 2) {
                client().admin().indices().prepareFlush("test").get();
            }
        }
        client().admin().indices().prepareFlush("test").get();
        client().admin().indices().prepareForceMerge("test").setMaxNumSegments(1).get();

        IndexService indexService = getInstanceFromNode(org.elasticsearch.indices.IndicesService.class)
                .indexServiceSafe(resolveIndex("test"));
        MapperService mapperService = indexService.mapperService();
        assertTrue(CustomIndexGeoShapeFieldMapper.isCustomIndex(mapperService, "location"));
        assertFalse(CustomIndexGeoShapeFieldMapper.isCustomIndex(mapperService, "plain"));
        // The custom field still exposes the standard geo_shape field type.
        assertTrue(mapperService.fullName("location") instanceof GeoShapeFieldMapper.GeoShapeFieldType);

        Map<String, Object> properties = (Map<String, Object>) client().admin().indices().prepareGetMappings("test").get()
                .getMappings().get("test").get("doc").sourceAsMap().get("properties");
        Map<String, Object> rendered = (Map<String, Object>) ((Map<String, Object>) properties.get("location")).get("custom_index");
        assertEquals("rtree", rendered.get("type"));
        // The literal 4 is boxed to an Integer, so the rendered value must come back as an
        // Integer, not a Long.
        assertEquals(4, ((Map<String, Object>) rendered.get("index.conf")).get("rtree.node.max.entry"));

        WKTReader wkt = new WKTReader();
        try (Engine.Searcher searcher = indexService.getShard(0).acquireSearcher("test")) {
            // Confirms the force merge left one segment, so the values read below went through the
            // codec's merge.
            assertEquals(1, searcher.reader().leaves().size());
            LeafReader reader = searcher.reader().leaves().get(0).reader();
            BinaryDocValues values = reader.getBinaryDocValues("location");
            assertTrue(values instanceof GeometryDocValues);
            GeometryDocValues geometries = (GeometryDocValues) values;
            assertEquals("rtree", geometries.loadSpatialIndexMeta().getSpatialIndexMeta().getType());
            Map<Integer, String> ids = new HashMap<>();
            for (int doc = 0; doc < reader.maxDoc(); doc++) {
                // _uid has the form doc#<id>; the map is needed because no doc order is assumed
                // after the merge.
                String id = reader.document(doc).get("_uid").substring("doc#".length());
                ids.put(doc, id);
                String expected = DOCS[Integer.parseInt(id) - 1][2];
                // Only id 5 is expected to lack a location.
                assertEquals(id, expected != null, reader.getDocsWithField("location").get(doc));
                if (expected != null) {
                    assertTrue(id, geometries.getGeometry(doc).equals(wkt.read(expected)));
                    BBox bbox = new BBox(wkt.read(expected));
                    assertEquals(id, bbox, geometries.getBBox(doc));
                }
            }
            assertEquals(set("1", "2"), candidates(geometries.loadSpatialIndex().intersectQuery(new BBox(0.5, 0.5, 3, 3)), ids));
            assertEquals(set("3"), candidates(geometries.loadSpatialIndex().withinQuery(new BBox(9, 9, 13, 13)), ids));
            assertEquals(set("4"), candidates(geometries.loadSpatialIndex().equalQuery(new BBox(20, 21, 22, 25)), ids));

            GeometryDocValues points = (GeometryDocValues) reader.getBinaryDocValues("point");
            assertEquals("rstartree", points.loadSpatialIndexMeta().getSpatialIndexMeta().getType());
            for (int doc = 0; doc < reader.maxDoc(); doc++) {
                int i = Integer.parseInt(ids.get(doc)) - 1;
                assertTrue(points.getGeometry(doc).equals(wkt.read("POINT (" + i + " " + i + ")")));
            }
            // Points (1 1), (2 2) and (3 3) belong to ids 2, 3 and 4, so points on the box's edges
            // are expected to count as within.
            assertEquals(set("2", "3", "4"), candidates(points.loadSpatialIndex().withinQuery(new BBox(1, 1, 3, 3)), ids));
        }
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(java.util.Arrays.asList(ids));
    }

    private static Set<String> candidates(Cursor cursor, Map<Integer, String> ids) throws IOException {
        Set<String> found = new HashSet<>();
        while (cursor.hasNext()) {
            // Cursor entries are doc numbers, turned back into ids.
            found.add(ids.get(cursor.next()));
        }
        cursor.close();
        return found;
    }
}
