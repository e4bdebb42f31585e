/*
 * Defines a geo_shape mapper that does the normal geo_shape indexing and also writes each shape's
 * JTS geometry as binary doc values under the field's full name. TypeParser takes custom_index out
 * of the mapping node, passes it through MetaFactory, and hands the rest to the stock geo_shape
 * parser. Builder builds that geo_shape mapper and copies its parts into this mapper. The
 * constructor records the settings in a static map keyed by field name, which CustomIndexGeoCodec
 * reads when segments are written. A field's mapper must therefore exist on the node before its
 * doc values are encoded, or the codec falls back to Lucene54.
 */
package io.zennenex.elasticsearch.geo.mapper;

import io.zennenex.lucene.geo.index.meta.MetaFactory;
import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vividsolutions.jts.geom.Geometry;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.Explicit;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.mapper.DocumentMapper;
import org.elasticsearch.index.mapper.GeoShapeFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.mapper.MapperService;
import org.elasticsearch.index.mapper.ParseContext;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.ShapeCollection;

/**
 * A geo_shape field whose shapes are also kept as BinaryGeometry.DEFAULT doc values, stored by
 * the Spatial62 doc values format with the index that `custom_index` (the MetaFactory settings)
 * asks for. The field type stays the stock GeoShapeFieldType, so geo_shape queries still work.
 * CustomIndexGeoCodec finds each field's settings here by the field name.
 */
public class CustomIndexGeoShapeFieldMapper extends GeoShapeFieldMapper {

    public static final String CONTENT_TYPE = "custom_geo_shape";

    public static final String CUSTOM_INDEX = "custom_index";

    /**
     * Settings of every custom-index field of this node by field name, for the codec, which sees
     * only field names.
     */
    private static final Map<String, Map<String, Object>> FIELD_SETTINGS = new ConcurrentHashMap<>();

    /**
     * Kept only so the mapping can be serialized again; indexing reads the settings through the
     * static map.
     */
    private final Map<String, Object> customIndex;

    /**
     * The geo_shape builder keeps every ordinary geo_shape setting, and this builder holds only
     * the custom_index map beside it.
     */
    public static class Builder extends Mapper.Builder<Builder, CustomIndexGeoShapeFieldMapper> {
        private final GeoShapeFieldMapper.Builder geoShapeBuilder;
        private final Map<String, Object> customIndex;

        Builder(GeoShapeFieldMapper.Builder geoShapeBuilder, Map<String, Object> customIndex) {
            super(geoShapeBuilder.name());
            this.geoShapeBuilder = geoShapeBuilder;
            this.customIndex = customIndex;
        }

        @Override
        public CustomIndexGeoShapeFieldMapper build(BuilderContext context) {
            GeoShapeFieldMapper geoShape = geoShapeBuilder.build(context);
            // Only the name, field type, coerce and copyTo are taken from the built geo_shape
            // mapper; the constructor always passes empty multi-fields.
            return new CustomIndexGeoShapeFieldMapper(geoShape.simpleName(), geoShape.fieldType(), geoShape.coerce(),
                    context.indexSettings(), geoShape.copyTo(), customIndex);
        }
    }

    /**
     * Takes `custom_index` out and leaves every other parameter to the geo_shape parser.
     */
    public static class TypeParser implements Mapper.TypeParser {
        private final GeoShapeFieldMapper.TypeParser geoShapeParser = new GeoShapeFieldMapper.TypeParser();

        @Override
        @SuppressWarnings("unchecked")
        public Mapper.Builder parse(String name, Map<String, Object> node, ParserContext parserContext)
                throws MapperParsingException {
            // Removing the key takes it out of the node that the geo_shape parser reads next, so
            // that parser never sees custom_index.
            Map<String, Object> customIndex = (Map<String, Object>) node.remove(CUSTOM_INDEX);
            Map<String, Object> settings = MetaFactory.toMap(MetaFactory.readFrom(customIndex));
            return new Builder((GeoShapeFieldMapper.Builder) geoShapeParser.parse(name, node, parserContext), settings);
        }
    }

    public CustomIndexGeoShapeFieldMapper(String simpleName, MappedFieldType fieldType, Explicit<Boolean> coerce,
                                          Settings indexSettings, CopyTo copyTo, Map<String, Object> customIndex) {
        super(simpleName, fieldType, coerce, indexSettings, MultiFields.empty(), copyTo);
        this.customIndex = customIndex;
        // The map is static and keyed only by the full field name. The latest mapper built for a
        // name replaces the earlier settings, including one from another index on the node, and
        // nothing in this class removes entries.
        FIELD_SETTINGS.put(fieldType.name(), customIndex);
    }

    /**
     * The Spatial62 settings of a custom-index field, or null when no such field is mapped.
     */
    public static Map<String, Object> customIndexSettings(String field) {
        return FIELD_SETTINGS.get(field);
    }

    /**
     * Whether the field is mapped by this mapper in any type of the index.
     */
    public static boolean isCustomIndex(MapperService mapperService, String field) {
        // Checks each type's document mapper, leaving out the default mapping, and stops at the
        // first one that maps field with this class. A field that no type maps with this class
        // gives false.
        for (DocumentMapper documentMapper : mapperService.docMappers(false)) {
            if (documentMapper.mappers().getMapper(field) instanceof CustomIndexGeoShapeFieldMapper) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexes the shape as geo_shape does, then adds its geometry as binary doc values.
     */
    @Override
    public Mapper parse(ParseContext context) throws IOException {
        // A value handed in by another mapper takes precedence. Otherwise the shape is parsed from
        // the current token, and a null builder means nothing to index, so the method returns with
        // nothing added.
        Shape shape = context.parseExternalValue(Shape.class);
        if (shape == null) {
            ShapeBuilder shapeBuilder = ShapeBuilder.parse(context.parser(), this);
            if (shapeBuilder == null) {
                return null;
            }
            shape = shapeBuilder.build();
        }
        // The parent indexes the already-built shape through an external-value context, so the
        // input is not parsed a second time. This method returns null, which reports no mapping
        // update.
        super.parse(context.createExternalValueContext(shape));
        // Stored under fieldType().name(), the same key FIELD_SETTINGS uses, so the codec finds
        // this field's settings when it writes these bytes.
        byte[] bytes = BinaryGeometry.DEFAULT.create().toBytes(toGeometry(shape));
        context.doc().add(new BinaryDocValuesField(fieldType().name(), new BytesRef(bytes)));
        return null;
    }

    /**
     * The JTS geometry of a shape. A multipoint, which spatial4j keeps as a collection of points, becomes a
     * MultiPoint; other collections have no JTS form here (JTS cannot relate a GeometryCollection).
     */
    private static Geometry toGeometry(Shape shape) {
        // Example: MULTIPOINT ((1 2), (3 4)) arrives as a ShapeCollection of two Points. Each
        // point is converted, and buildGeometry merges them into a JTS MultiPoint. An empty
        // collection also passes allMatch, because allMatch is true on an empty stream.
        if (shape instanceof ShapeCollection && ((ShapeCollection<?>) shape).getShapes().stream().allMatch(Point.class::isInstance)) {
            List<Geometry> points = new ArrayList<>();
            for (Shape point : ((ShapeCollection<?>) shape).getShapes()) {
                points.add(JtsSpatialContext.GEO.getGeometryFrom(point));
            }
            return JtsSpatialContext.GEO.getGeometryFactory().buildGeometry(points);
        }
        // Any other shape, including a collection that mixes points with other shapes, goes
        // through spatial4j's own JTS conversion.
        return JtsSpatialContext.GEO.getGeometryFrom(shape);
    }

    @Override
    protected void doXContentBody(XContentBuilder builder, boolean includeDefaults, ToXContent.Params params)
            throws IOException {
        super.doXContentBody(builder, includeDefaults, params);
        // Written back as the map that MetaFactory.toMap produced from the parsed input, not the
        // raw mapping value.
        builder.field(CUSTOM_INDEX, customIndex);
    }

    @Override
    protected String contentType() {
        return CONTENT_TYPE;
    }
}
