/*
 * Carries a geo_relation_query request from JSON to a Lucene query. fromXContent reads relation,
 * query_shape, field and an optional configuration object into a builder, which Elasticsearch can
 * stream between nodes with doWriteTo and the StreamInput constructor, and print with doXContent.
 * On the shard, doToQuery checks that the field is a custom-index geo shape field, parses the
 * relation and the WKT shape, turns configuration values into strings and returns a
 * GeoRelationQuery, which later rewrites into the relation-specific query.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.Query;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.mapper.GeoShapeFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

public class GeoRelationQueryBuilder extends AbstractQueryBuilder<GeoRelationQueryBuilder> {

    private static final Logger log = Loggers.getLogger(GeoRelationQueryBuilder.class);

    /**
     * Used as the object key in doXContent and returned by getWriteableName.
     */
    public static final String NAME = "geo_relation_query";

    private static final ParseField RELATION_FIELD = new ParseField("relation");
    private static final ParseField QUERY_SHAPE_FIELD = new ParseField("query_shape");
    private static final ParseField FIELD = new ParseField("field");
    private static final ParseField CONFIGURATION_FIELD = new ParseField("configuration");

    private String relation;
    private String queryShape;
    private String field;
    private Map<String, Object> queryConfiguration;

    public GeoRelationQueryBuilder() {

    }

    /**
     * Reads the fields in the order doWriteTo writes them (relation, shape, field, then the
     * configuration map); changing one side without the other misaligns the stream.
     */
    public GeoRelationQueryBuilder(StreamInput in) throws IOException {
        super(in);
        relation = in.readString();
        queryShape = in.readString();
        field = in.readString();
        queryConfiguration = in.readMap();
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getQueryShape() {
        return queryShape;
    }

    public void setQueryShape(String queryShape) {
        this.queryShape = queryShape;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Map<String, Object> getQueryConfiguration() {
        return queryConfiguration;
    }

    public void setQueryConfiguration(Map<String, Object> queryConfiguration) {
        this.queryConfiguration = queryConfiguration;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(relation);
        out.writeString(queryShape);
        out.writeString(field);
        out.writeMap(queryConfiguration);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Writes, under an object named NAME, the four keys that fromXContent reads.
        builder.startObject(NAME)
                .field(RELATION_FIELD.getPreferredName(), relation)
                .field(QUERY_SHAPE_FIELD.getPreferredName(), queryShape)
                .field(FIELD.getPreferredName(), field)
                .field(CONFIGURATION_FIELD.getPreferredName(), queryConfiguration)
                .endObject();
    }

    @Override
    protected Query doToQuery(QueryShardContext context) throws IOException {
        // Null is possible for a builder made with the default constructor and setters, since
        // fromXContent rejects a missing or empty field.
        if (null == field) {
            throw new QueryShardException(context, "query field[field] is null");
        }

        // The field must be mapped as a geo shape and must also pass the custom-index check;
        // either failure ends the request with a QueryShardException before anything is parsed.
        MappedFieldType mappedFieldType = context.fieldMapper(field);
        if (!(mappedFieldType instanceof GeoShapeFieldMapper.GeoShapeFieldType)) {
            throw new QueryShardException(context, "query[geo_relation_query] can only execute on geo_shape field");
        }
        // Only a custom-index geo field has the geometries and the spatial index the query reads.
        if (!CustomIndexGeoShapeFieldMapper.isCustomIndex(context.getMapperService(), field)) {
            throw new QueryShardException(context, "query[geo_relation_query] can only execute on a "
                    + CustomIndexGeoShapeFieldMapper.CONTENT_TYPE + " field");
        }

        GeoRelationQuery geoRelationQuery = new GeoRelationQuery();
        geoRelationQuery.setField(field);

        // parse relation
        try {
            // Any failure in Relations.parse, whatever its type, is rewrapped with the offending
            // text, so the error names the bad relation.
            geoRelationQuery.setRelation(Relations.parse(relation));
        } catch (Exception e) {
            throw new QueryShardException(context, "failed to parse relation[" + relation +
                                          "]", e);
        }

        // read geometry
        final WKTReader wktReader = new WKTReader(
                ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().getGeometryFactory());
        try {
            // The shape must be WKT, read with the geometry factory of Elasticsearch's shape
            // builder context; a ParseException becomes a QueryShardException quoting the whole
            // shape text.
            geoRelationQuery.setQueryGeometry(wktReader.read(queryShape));
        } catch (ParseException e) {
            throw new QueryShardException(context,
                    "failed to parse query shape: " + queryShape, e);
        }

        // Configuration is passed on only when non-empty, so an absent or empty object leaves the
        // query on QueryConfiguration.EMPTY; each value is flattened with toString, so a number 8
        // or a boolean true arrives as the string "8" or "true".
        if (null != queryConfiguration && !queryConfiguration.isEmpty()) {
            Map<String, String> configuration = new HashMap<String, String>(queryConfiguration.size());
            for (Map.Entry<String, Object> entry : queryConfiguration.entrySet()) {
                configuration.put(entry.getKey(), entry.getValue().toString());
            }
            geoRelationQuery.setQueryConfiguration(new QueryConfiguration(configuration));
        }

        return geoRelationQuery;
    }

    @Override
    protected boolean doEquals(GeoRelationQueryBuilder other) {
        // Equality and hashing cover all four request fields, including the raw configuration map.
        return Objects.equals(relation, other.relation) &&
                Objects.equals(queryShape, other.queryShape) &&
                Objects.equals(field, other.field) &&
                Objects.equals(queryConfiguration, other.queryConfiguration);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(relation, queryShape, field, queryConfiguration);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    public static Optional<GeoRelationQueryBuilder> fromXContent(QueryParseContext parseContext) throws IOException {
        XContentParser parser = parseContext.parser();

        // Empty strings mark a key as not yet seen; because an explicit empty value is rejected at
        // its own token, an empty string after the loop can only mean the key was absent.
        String relation = "";
        String queryShape = "";
        String field = "";
        Map<String, Object> queryConfiguration = new HashMap<String, Object>();

        XContentParser.Token token;
        String currentFieldName = null;
        // Reads tokens until the end of the query object; a FIELD_NAME only records the key, and
        // the next token is matched against it.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else {
                // configuration is an object, which parser.map() reads to its closing brace.
                if (token.isValue() || token == XContentParser.Token.START_OBJECT) {
                    // Key names are compared through ParseField, and an unknown key falls through
                    // every branch without effect.
                    if (RELATION_FIELD.match(currentFieldName)) {
                        relation = parser.text();
                        if (null == relation || relation.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(),
                                                       RELATION_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (QUERY_SHAPE_FIELD.match(currentFieldName)) {
                        queryShape = parser.text();
                        if (null == queryShape || queryShape.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(),
                                                       QUERY_SHAPE_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (FIELD.match(currentFieldName)) {
                        field = parser.text();
                        if (null == field || field.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(),
                                                       FIELD.getPreferredName() + " is empty");
                        }
                    } else if (CONFIGURATION_FIELD.match(currentFieldName)) {
                        // parser.map() consumes the whole object; a null result keeps the empty
                        // map, so a builder from this method never has a null configuration.
                        Map<String, Object> configuration = parser.map();
                        if (null != configuration) {
                            queryConfiguration = configuration;
                        }
                    }
                }
                // An object or array of an unknown field is skipped whole; after a value or the
                // configuration this does nothing.
                parser.skipChildren();
            }
        }

        // Missing keys are checked in the order relation, query_shape, field, so a body with only
        // field set reports relation first; the token location is then the end of the object.
        if (relation.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(),
                                       RELATION_FIELD.getPreferredName() + " is required");
        }
        if (queryShape.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(),
                                       QUERY_SHAPE_FIELD.getPreferredName() + " is required");
        }
        if (field.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(),
                                       FIELD.getPreferredName() + " is required");
        }

        GeoRelationQueryBuilder queryBuilder = new GeoRelationQueryBuilder();
        queryBuilder.setRelation(relation);
        queryBuilder.setQueryShape(queryShape);
        queryBuilder.setField(field);
        queryBuilder.setQueryConfiguration(queryConfiguration);
        // The result is always present; every problem is reported by an exception instead of an
        // empty Optional.
        return Optional.of(queryBuilder);
    }
}
