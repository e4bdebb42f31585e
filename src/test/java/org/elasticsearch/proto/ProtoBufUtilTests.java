/*
 * Tests ProtoBufUtil, which turns index mappings into FieldDescriptors. A top-level property
 * becomes a field when it has a supported type and an integer "offset", and that offset becomes
 * the field number. The tests cover conversion from MappingMetaData and rejection of unsupported
 * types and non-integer offsets. They also cover initOffset numbering a new mapping, appendOffset
 * numbering new properties after the existing maximum, and conversion from live DocumentMappers,
 * which fills in offsets they lack. A single node with the test plugin supplies real
 * MapperServices, and Mockito spies replace a mapper's source where a test needs offsets in it.
 */
package org.elasticsearch.proto;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.compress.CompressedXContent;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.proto.FieldDescriptor;
import org.elasticsearch.common.xcontent.proto.FieldDescriptors;
import org.elasticsearch.index.mapper.DocumentMapper;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class ProtoBufUtilTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    private static Map<String, FieldDescriptor> byName(FieldDescriptors descriptors) {
        Map<String, FieldDescriptor> fields = new HashMap<>();
        for (FieldDescriptor field : descriptors.getFieldList()) {
            // put returns the previous value, so a name that occurs twice fails here; each field
            // must appear only once.
            assertNull(fields.put(field.getName(), field));
        }
        return fields;
    }

    /**
     * Walks nested maps by the given keys. A key whose value is not a map throws
     * ClassCastException, and a missing last key yields null.
     */
    private static Map<String, Object> props(String json, String... path) throws Exception {
        Map<String, Object> map = ProtoBufUtil.json2map(json);
        for (String key : path) {
            map = (Map<String, Object>) map.get(key);
        }
        return map;
    }

    /**
     * Null when the property carries no offset.
     */
    private static Object offset(Map<String, Object> props, String field) {
        return ((Map<String, Object>) props.get(field)).get("offset");
    }

    /**
     * Wraps the properties as {type: {properties: ...}} and creates the index on the test node.
     */
    private MapperService mapperService(String index, String type, String properties) {
        return createIndex(index, client().admin().indices().prepareCreate(index)
            .addMapping(type, "{\"" + type + "\":{\"properties\":" + properties + "}}", XContentType.JSON)).mapperService();
    }

    /**
     * Only name, age and born have both a known type and an offset. note lacks an offset, tag
     * lacks a type, and _hidden, led by an underscore, is left out like _b further down. Types map
     * keyword to STRING, integer to INT32 and date to DATE.
     */
    public void testMappingMetaDataConvertsTypedFieldsWithOffsets() throws Exception {
        MappingMetaData metaData = new MappingMetaData("doc", ProtoBufUtil.json2map("{\"properties\":{"
            + "\"name\":{\"type\":\"keyword\",\"offset\":0},\"age\":{\"type\":\"integer\",\"offset\":1},"
            + "\"born\":{\"type\":\"date\",\"offset\":2},\"note\":{\"type\":\"text\"},\"tag\":{\"offset\":3},"
            + "\"_hidden\":{\"type\":\"keyword\",\"offset\":4}}}"));
        ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings = ImmutableOpenMap
            .<String, ImmutableOpenMap<String, MappingMetaData>>builder()
            .fPut("table", ImmutableOpenMap.<String, MappingMetaData>builder().fPut("doc", metaData).build()).build();

        Map<String, FieldDescriptor> fields = byName(ProtoBufUtil.convertMeta2PB(mappings, "table", "doc"));

        assertEquals(new HashSet<>(Arrays.asList("name", "age", "born")), fields.keySet());
        assertEquals(0, fields.get("name").getNumber());
        assertEquals(FieldDescriptor.FieldType.STRING, fields.get("name").getType());
        assertEquals(1, fields.get("age").getNumber());
        assertEquals(FieldDescriptor.FieldType.INT32, fields.get("age").getType());
        assertEquals(2, fields.get("born").getNumber());
        assertEquals(FieldDescriptor.FieldType.DATE, fields.get("born").getType());
        // A type name with no mapping gives null.
        assertNull(ProtoBufUtil.convertMeta2PB(mappings, "table", "other"));
    }

    public void testUnknownTypeAndNonIntegerOffsetAreRejected() throws Exception {
        MappingMetaData unknownType = new MappingMetaData("doc",
            ProtoBufUtil.json2map("{\"properties\":{\"where\":{\"type\":\"geo_point\",\"offset\":0}}}"));
        // geo_point is not accepted, even with an offset.
        expectThrows(IllegalArgumentException.class, () -> ProtoBufUtil.convertMeta2PB("table", unknownType));
        MappingMetaData textOffset = new MappingMetaData("doc",
            ProtoBufUtil.json2map("{\"properties\":{\"name\":{\"type\":\"keyword\",\"offset\":\"0\"}}}"));
        // The offset "0" here is a JSON string, not a number.
        expectThrows(ClassCastException.class, () -> ProtoBufUtil.convertMeta2PB("table", textOffset));
    }

    public void testInitOffsetNumbersTopLevelPropertiesFromZero() throws Exception {
        Map<String, String> mappings = ProtoBufUtil.initOffset(Collections.singletonMap("doc",
            "{\"doc\":{\"properties\":{\"a\":{\"type\":\"long\"},\"_b\":{\"type\":\"long\"},\"c\":{\"type\":\"keyword\"}}}}"));

        Map<String, Object> props = props(mappings.get("doc"), "properties");
        // a and c get 0 and 1 in either order; _b gets no offset.
        assertEquals(new HashSet<Object>(Arrays.asList(0, 1)),
            new HashSet<>(Arrays.asList(offset(props, "a"), offset(props, "c"))));
        assertNull(offset(props, "_b"));
        // A mapping that already carries an offset is refused.
        expectThrows(RuntimeException.class, () -> ProtoBufUtil.initOffset("doc",
            "{\"doc\":{\"properties\":{\"a\":{\"type\":\"long\",\"offset\":0}}}}"));
    }

    public void testAppendOffsetNumbersNewPropertiesAfterCurrentMaximum() throws Exception {
        DocumentMapper mapper = mapperService("table", "doc", "{\"name\":{\"type\":\"keyword\"},\"age\":{\"type\":\"integer\"}}")
            .documentMapper("doc");
        String update = "{\"doc\":{\"properties\":{\"name\":{\"type\":\"keyword\"},\"city\":{\"type\":\"text\"}}}}";
        // Elasticsearch's mappers reject an "offset": without offsets in its source the update is left as it is.
        assertSame(update, ProtoBufUtil.appendOffset(mapper, update, "doc"));

        // The existing mapping as a source that carries offsets shows it.
        DocumentMapper withOffsets = spy(mapper);
        doReturn(new CompressedXContent("{\"doc\":{\"properties\":{\"name\":{\"type\":\"keyword\",\"offset\":0},"
            + "\"age\":{\"type\":\"integer\",\"offset\":3}}}}")).when(withOffsets).mappingSource();
        // name keeps 0 and city takes 4, one past the 3 of age, which the update does not mention.
        Map<String, Object> props = props(ProtoBufUtil.appendOffset(withOffsets, update, "doc"), "doc", "properties");
        assertEquals(0, offset(props, "name"));
        assertEquals(4, offset(props, "city"));

        DocumentMapper partly = spy(mapper);
        doReturn(new CompressedXContent("{\"doc\":{\"properties\":{\"name\":{\"type\":\"keyword\",\"offset\":0},"
            + "\"age\":{\"type\":\"integer\"}}}}")).when(partly).mappingSource();
        // A source in which some properties have offsets and others do not is refused.
        expectThrows(Exception.class, () -> ProtoBufUtil.appendOffset(partly, update, "doc"));
    }

    public void testDocumentMappersGetMissingOffsets() throws Exception {
        // Two types of one index share "name", and b adds city.
        MapperService mapperService = mapperService("table", "a", "{\"name\":{\"type\":\"keyword\"},\"age\":{\"type\":\"long\"}}");
        mapperService.merge("b", new CompressedXContent("{\"b\":{\"properties\":{\"name\":{\"type\":\"keyword\"},"
            + "\"city\":{\"type\":\"text\"}}}}"), MapperService.MergeReason.MAPPING_UPDATE, false);
        Map<String, DocumentMapper> mappers = new HashMap<>();
        mappers.put("a", mapperService.documentMapper("a"));
        mappers.put("b", mapperService.documentMapper("b"));

        // With no offsets stored, the numbers 1 to 3 are given out, starting at 1 here unlike
        // initOffset's 0. The shared "name" yields a single field.
        Map<String, FieldDescriptor> fields = byName(ProtoBufUtil.convertMeta2PB(mappers, "table"));

        assertEquals(new HashSet<>(Arrays.asList("name", "age", "city")), fields.keySet());
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), new HashSet<>(Arrays.asList(
            fields.get("name").getNumber(), fields.get("age").getNumber(), fields.get("city").getNumber())));
        // long maps to INT64 and text to STRING.
        assertEquals(FieldDescriptor.FieldType.INT64, fields.get("age").getType());
        assertEquals(FieldDescriptor.FieldType.STRING, fields.get("city").getType());

        // A new offset follows the highest one already given, in whichever type that is.
        mappers.put("b", spy(mappers.get("b")));
        doReturn(new CompressedXContent("{\"b\":{\"properties\":{\"name\":{\"type\":\"keyword\"},"
            + "\"city\":{\"type\":\"text\",\"offset\":1}}}}")).when(mappers.get("b")).mappingSource();
        fields = byName(ProtoBufUtil.convertMeta2PB(mappers, "table"));
        // city keeps the 1 from b's spied source; name and age take 2 and 3.
        assertEquals(1, fields.get("city").getNumber());
        assertEquals(new HashSet<>(Arrays.asList(2, 3)),
            new HashSet<>(Arrays.asList(fields.get("name").getNumber(), fields.get("age").getNumber())));
    }
}
