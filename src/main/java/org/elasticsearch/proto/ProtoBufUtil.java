package org.elasticsearch.proto;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.proto.FieldDescriptor;
import org.elasticsearch.common.xcontent.proto.FieldDescriptors;
import org.elasticsearch.index.mapper.DocumentMapper;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperException;

public class ProtoBufUtil {
    private static final Logger logger = Loggers.getLogger(ProtoBufUtil.class);



    public static FieldDescriptors convertMeta2PB(ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappings,
                                                  String tableName, String tableType) {
        // Null is returned when either the index or the type is absent.
        MappingMetaData metaData = mappings.get(tableName) == null ? null : mappings.get(tableName).get(tableType);
        if (metaData == null){
            logger.debug("ProtoBufUtil.convertMeta2PB failed: null metadata");
            return null;
        }
        return convertMeta2PB(tableName, metaData);
    }



    public static FieldDescriptors convertMeta2PB(String tableName, MappingMetaData metadata) {
        if (metadata == null){
            logger.debug("ProtoBufUtil.convertMeta2PB failed: null metadata");
            return null;
        }
        Map<String, Object> propMap;
        try {
            // A mapping with no "properties" gives null, the same result as missing metadata.
            propMap = (Map<String, Object>)metadata.sourceAsMap().get("properties");
            if (propMap == null){
                logger.debug("ProtoBufUtil.convertMeta2PB failed: null metadata");
                return null;
            }
        }catch (ElasticsearchParseException ex){
            logger.debug("ProtoBufUtil.convertMeta2PB failed", ex);
            return null;
        }
        Builder builder = new Builder();
        for (String fieldName : propMap.keySet()) {
            // A property without "type" or "offset" is dropped by addField. An offset stored as
            // anything other than an Integer fails the cast here.
            Object fieldTypeObj = ((Map<String, Object>) propMap.get(fieldName)).get("type");
            Object offsetObj = ((Map<String, Object>) propMap.get(fieldName)).get("offset");
            addField(builder, fieldName, (String)fieldTypeObj, (Integer)offsetObj);
        }

        return builder.build();
    }

    /**
     * Convert elasticsearch document mappers to proto buffer schemas
     * @param mappers mappers include metadata(.stem, _meta) field mappers
     * @param indexName index name
     * @return proto buffer schemas
     * @throws MapperException throws mapper exception
     *
     * NOTE: offsets are read from and assigned in each mapper's mapping source, parsed here; the mappers stay as they are
     */
    public static FieldDescriptors convertMeta2PB(Map<String, DocumentMapper> mappers,
                                                  String indexName) throws MapperException {

        // Assign missing offset, after the highest offset any type's field already has
        int maxOffset = 0;
        Map<String, Map<String, Object>> typeProperties = new HashMap<>();
        for (Map.Entry<String, DocumentMapper> entry : mappers.entrySet()) {
            Map<String, Object> props = properties(entry.getValue());
            typeProperties.put(entry.getKey(), props);
            for (FieldMapper fieldMapper : entry.getValue().mappers()) {
                Integer offset = offset(props, fieldMapper);
                maxOffset = offset == null ? maxOffset : Math.max(maxOffset, offset);
            }
        }
        Map<String, Map<String, Object>> existedFields = new HashMap<>();
        for (Map.Entry<String, DocumentMapper> entry : mappers.entrySet()) {
            Map<String, Object> props = typeProperties.get(entry.getKey());
            for (Iterator<FieldMapper> iter = entry.getValue().mappers().iterator(); iter.hasNext();) {
                FieldMapper fieldMapper = iter.next();
                logger.debug("Field mapper name:" + fieldMapper.name() +
                        ", Field mapper simple name:" + fieldMapper.simpleName());
                // A field name seen in an earlier type reuses that type's offset, so the same
                // column keeps one number across types. The assert relies on every recorded mapper
                // carrying an offset.
                if (existedFields.containsKey(fieldMapper.name())) {
                    assert existedFields.get(fieldMapper.name()).get("offset") != null;
                    property(props, fieldMapper).put("offset", existedFields.get(fieldMapper.name()).get("offset"));
                } else if (offset(props, fieldMapper) != null){
                    logger.debug(fieldMapper.name() + " already has offset:" + offset(props, fieldMapper));
                    existedFields.put(fieldMapper.name(), property(props, fieldMapper));
                } else {
                    // Non-user defined fields get no offset
                    if (fieldMapper.name().startsWith("_") || fieldMapper.name().endsWith("stem_")){
                        // Skipped fields are never recorded, so they get no descriptor below.
                        continue;
                    }
                    // The new offset is one past the highest offset given so far. With offsets 1 and 5
                    // already given, the next field gets 6.
                    int offset = ++maxOffset;
                    property(props, fieldMapper).put("offset", offset);
                    existedFields.put(fieldMapper.name(), property(props, fieldMapper));
                    logger.debug(fieldMapper.name() + " get new offset:" + offset(props, fieldMapper));
                }
            }
        }

        // Convert to FieldDescriptors
        Builder builder = new Builder();
        // Only recorded fields are emitted, so each name appears once even when several types
        // share it.
        for (Map.Entry<String, Map<String, Object>> entry : existedFields.entrySet()) {
            addField(builder, entry.getKey(), (String) entry.getValue().get("type"),
                    (Integer) entry.getValue().get("offset"));
        }
        return builder.build();
    }

    private static boolean addField(Builder builder, String fieldName, String fieldType, Integer fieldNum){
        // False means the field was skipped, not that it failed. Callers ignore it.
        if (fieldName == null || fieldType == null || fieldNum == null){
            return false;
        }

        // Names starting with "_" are treated as internal and never get a descriptor.
        if (fieldName.startsWith("_")){
            return false;
        }
        if (fieldType.equals("string") || fieldType.equals("keyword") || fieldType.equals("text")){
            // The offset becomes the descriptor's field number.
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.STRING);
        } else if (fieldType.equals("boolean")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.BOOL);
        } else if (fieldType.equals("byte")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.INT8);
        } else if (fieldType.equals("short")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.INT16);
        } else if (fieldType.equals("integer") || fieldType.equals("int")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.INT32);
        } else if (fieldType.equals("long")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.INT64);
        } else if (fieldType.equals("float")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.FLOAT);
        } else if (fieldType.equals("double")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.DOUBLE);
        } else if (fieldType.equals("date")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.DATE);
        }else if (fieldType.equals("timestamp")) {
            builder.addField(fieldName, fieldNum, FieldDescriptor.FieldType.TIMESTAMP);
        } else {
            // An unmapped type stops the whole conversion rather than dropping the field.
            throw new IllegalArgumentException("Unknown field type " + fieldType + " of field " + fieldName);
        }
        return true;
    }

    public static String map2json(Map<String, Object> map) throws IOException{
        XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
        builder.map(map);
        return builder.string();
    }

    public static Map<String, Object> json2map(String json) throws IOException{
        // The content type is detected from the string itself.
        try (XContentParser parser = XContentFactory.xContent(json).createParser(NamedXContentRegistry.EMPTY, json)) {
            return parser.map();
        }
    }

    /**
     * Add offset to mapping for each column of a particular type.
     * @param mappings mapping of type and corresponding mapping source
     * @return type and mapping source with offset
     */
    public static Map<String, String> initOffset(Map<String, String> mappings){
        Map<String, String> mappingsWithOffset = new HashMap<>();
        for (String type : mappings.keySet()){
            mappingsWithOffset.put(type, initOffset(type, mappings.get(type)));
        }
        return mappingsWithOffset;
    }

    /**
     * Add offset to the mapping of a type
     * @param type the mapping type
     * @param mapping mapping source
     * @return mapping source with offset
     */
    public static String initOffset(String type, String mapping){
        try {
            Map<String, Object> map = json2map(mapping);
            Map<String, Object> typeMap = (Map<String, Object>)map.get(type);
            Map<String, Object> propMap = (Map<String, Object>)typeMap.get("properties");

            // This aborts the whole call if any prop, including a "_" one, already has an offset.
            // Offsets are only initialized once.
            checkPropMap(propMap);

            // Offsets here start at 0, while the mapper-based convertMeta2PB numbers new fields
            // from 1.
            int offset = 0;
            for (String prop : propMap.keySet()){

                if (prop.startsWith("_")){
                    logger.debug("ProtoBufUtil.initOffset: prop " + prop +
                            " may be a restricted key,do not create offset for it");
                    continue;
                }
                Map<String, Object> subMap = (Map<String, Object>) propMap.get(prop);
                subMap.put("offset", offset);
                offset ++;
            }
            // Only the body of the type is returned, without the outer type key.
            return map2json(typeMap);
        }catch (Exception ex){
            // Parse errors, bad casts and a missing type or "properties" all surface as this one
            // unchecked exception.
            throw new RuntimeException("ProtoBufUtil.initOffset failed", ex);
        }
    }



    private static void checkPropMap(Map<String, Object> propMap) throws Exception{

        for (String prop : propMap.keySet()){
            Map<String, Object> subMap = (Map<String, Object>) propMap.get(prop);
            if (subMap.containsKey("offset")){
                throw new Exception("ProtoBufUtil.checkPropMap: prop " + prop + " has offset already");
            }
        }
    }

    /**
     * Append offset to mapping source of Elasticsearch to	 Zennenex storage
     *
     * Notice: the source is returned unchanged if the existing mapping has no offsets;
     *         throws exception if only part of the existing fields have an offset
     *
     * @param existingMapper existing mapping(null if not exist)
     * @param source new updated mapping source
     * @param type the mapping type
     * @return mapping source with offset
     * @throws Exception if the existing offsets are inconsistent or the source is invalid
     */

    public static String appendOffset(DocumentMapper existingMapper, String source,
                                      String type) throws Exception {
        List<FieldMapper> fieldMappers = getFieldMapperList(existingMapper);
        Map<String, Object> existingProps = existingMapper == null ? null : properties(existingMapper);
        int currentOffset = getCurrentOffset(fieldMappers, existingProps);
        // The source comes back unchanged, not as re-serialized JSON, when the existing mapping
        // has no offsets.
        if (currentOffset < 0){
            return source;
        }

        Map<String, Object> rootMap = ProtoBufUtil.json2map(source);
        // The source must have exactly one top-level key: either the type name wrapping
        // "properties", or "properties" itself.
        if (rootMap.size() != 1){
            throw new IllegalArgumentException("Invalid mapping source: " + source);
        }

        Map<String, Object> propMap;
        Map.Entry<String, Object> rootEntry = rootMap.entrySet().iterator().next();
        // A null type accepts any single root key but "properties" as the type wrapper.
        if (type == null ? !"properties".equals(rootEntry.getKey()) : type.equals(rootEntry.getKey())){
            Map<String, Object> typeMap = (Map<String, Object>) rootEntry.getValue();
            if (typeMap == null || !typeMap.containsKey("properties")){
                throw new IllegalArgumentException("Invalid mapping source: " + source);
            }
            propMap = (Map<String, Object>)typeMap.get("properties");
        }else if (rootEntry.getKey() != null && rootEntry.getKey().equals("properties")){
            propMap = (Map<String, Object>) rootEntry.getValue();
        }else {
            throw new IllegalArgumentException("Invalid mapping source: " + source);
        }

        appendOffsetInProperties(currentOffset, fieldMappers, existingProps, propMap);

        return ProtoBufUtil.map2json(rootMap);
    }

    /**
     * Append offset to a properties map
     * @param currentOffset current offset of the table scheme
     * @param fieldMappers mappers of corresponding table schema
     * @param existingProps properties of their mapping source, which hold the offsets
     * @param propMap properties map of the mapping source
     */

    private static void appendOffsetInProperties(int currentOffset, List<FieldMapper> fieldMappers,
                                                 Map<String, Object> existingProps, Map<String, Object> propMap) {
        // New columns are numbered after the highest existing offset. With currentOffset 5 and two
        // unknown props, they get 6 and 7, and props already in the schema keep their old number.
        int offset = currentOffset + 1;
        for (String prop : propMap.keySet()){
            if (prop.startsWith("_")){
                logger.debug("ProtoBufUtil.buildOffset:" + prop + " may be a non-column key");
                continue;
            }
            Map<String, Object> subMap = (Map<String, Object>) propMap.get(prop);
            int existedOffset = offsetOfProp(fieldMappers, existingProps, prop);
            // -1 cannot clash with a real offset because offsets start at 0 in initOffset and
            // count upward from there.
            if (existedOffset  > -1){
                logger.warn("prop " + prop + " already has offset");
                subMap.put("offset", existedOffset);
            } else {
                subMap.put("offset", offset);
                offset ++;
            }
        }
    }


    private static List<FieldMapper> getFieldMapperList(DocumentMapper existingMapper) throws IOException{
        List<FieldMapper> fieldMappers = new LinkedList<>();
        if (existingMapper == null){
            return fieldMappers;
        }

        // Only top-level root mappers are scanned, and offsetOfProp matches their full name
        // against top-level property names.
        for (Iterator<Mapper> iterator = existingMapper.mapping().root().iterator(); iterator.hasNext();) {
            Mapper mapper = iterator.next();
            if (mapper.simpleName().startsWith("_")){
                continue;
            }
            // Object and other non-field mappers under the root are rejected rather than skipped.
            if (!(mapper instanceof FieldMapper)){
                throw new IOException("ProtoBufUtil.getFieldMapperList failed:" + mapper.simpleName() +
                    " is not fieldMapper");
            }
            fieldMappers.add((FieldMapper) mapper);
        }
        return fieldMappers;
    }

    private static int offsetOfProp(List<FieldMapper> fieldMappers, Map<String, Object> props, String prop){
        for (FieldMapper fieldMapper : fieldMappers){
            if (fieldMapper.name().equals(prop)){
                assert offset(props, fieldMapper) != null;
                return offset(props, fieldMapper);
            }
        }
        return -1;
    }

    /**
     * Find the highest offset among the field mappers
     * @param fieldMappers field mappers of the existing mapping
     * @param props properties of its mapping source, which hold the offsets
     * @return highest offset, or -1 if the fields have no offset
     * @throws Exception if only part of the fields have an offset
     */
    private static int getCurrentOffset(List<FieldMapper> fieldMappers, Map<String, Object> props) throws Exception{
        // The field list must be all-or-nothing: either no field has an offset or every field has
        // one. Mixing the two in either order throws. With offsets 3, 1 and 5 the result is 5.
        int withOffset = 0; // 0：not enabled, 1: disable storage, 2: enable storage
        int currentOffset = -1;
        // A missing mapper or an empty field list counts as "no offsets", so appendOffset hands
        // the source back untouched.
        if (fieldMappers == null || fieldMappers.size() == 0){
            return -1;
        }

        for (FieldMapper fieldMapper : fieldMappers){
            if (offset(props, fieldMapper) == null){
                if (withOffset == 2){
                    throw new Exception("zennenex storage enabled while field "
                            + fieldMapper.simpleName() +" still has no offset");
                }else{
                    withOffset = 1;
                    currentOffset = -1;
                }
            }else {
                if (withOffset == 1){
                    throw new Exception("zennenex storage disabled while field "
                            + fieldMapper.simpleName() +" has offset");
                }else{
                    withOffset = 2;
                    currentOffset = Math.max(currentOffset, offset(props, fieldMapper));
                }
            }
        }
        return currentOffset;
    }

    public static void main(String[] args){
    }

    /**
     * The top-level properties of a mapper's mapping source, parsed afresh. Elasticsearch's FieldMapper
     * holds no offset: a field's offset is the "offset" of its property here.
     */
    private static Map<String, Object> properties(DocumentMapper mapper) {
        Map<String, Object> typeMap = (Map<String, Object>) XContentHelper.convertToMap(
                mapper.mappingSource().compressedReference(), true, XContentType.JSON).v2().get(mapper.type());
        return typeMap.containsKey("properties") ? (Map<String, Object>) typeMap.get("properties") : new HashMap<>();
    }

    /** The field's property in the given properties, added with the field's type for a field that is not top-level. */
    private static Map<String, Object> property(Map<String, Object> props, FieldMapper fieldMapper) {
        return (Map<String, Object>) props.computeIfAbsent(fieldMapper.name(),
                name -> new HashMap<>(Collections.singletonMap("type", fieldMapper.fieldType().typeName())));
    }

    private static Integer offset(Map<String, Object> props, FieldMapper fieldMapper) {
        return (Integer) property(props, fieldMapper).get("offset");
    }

    /** Collects FieldDescriptors: the generated builder adds whole FieldDescriptor messages only. */
    private static class Builder {
        private final FieldDescriptors.Builder descriptors = FieldDescriptors.newBuilder();

        void addField(String name, int number, FieldDescriptor.FieldType type) {
            descriptors.addField(FieldDescriptor.newBuilder().setName(name).setNumber(number).setType(type));
        }

        FieldDescriptors build() {
            return descriptors.build();
        }
    }

}
