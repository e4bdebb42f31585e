/*
 * Turns a trajectory_function_query request into a Lucene query. fromXContent reads the five
 * settings from the request body. The StreamInput constructor and doWriteTo carry those settings
 * between nodes, and doXContent writes them back out under NAME. On the shard, doToQuery checks
 * the mapping, looks the function up by name in TrajectoryValueSources and builds its value source
 * from params. It then wraps that source and the three field names in a TrajectoryFunctionQuery.
 * doEquals and doHashCode cover all five settings, params included.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.lucene.search.Query;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

/**
 * Puts a trajectory function into a search: it matches the tracks (path + time field), and each
 * hit gets the function's value in the hit field return_field.
 */
public class TrajectoryFunctionQueryBuilder extends AbstractQueryBuilder<TrajectoryFunctionQueryBuilder> {

    /**
     * Used as the object key in doXContent, as the writeable name and as the prefix of every error
     * message, so changing it changes all three.
     */
    public static final String NAME = "trajectory_function_query";

    private static final ParseField FUNCTION_FIELD = new ParseField("function");
    private static final ParseField PARAMS_FIELD = new ParseField("params");
    private static final ParseField TIME_FIELD = new ParseField("time_field");
    private static final ParseField PATH_FIELD = new ParseField("path_field");
    private static final ParseField RETURN_FIELD = new ParseField("return_field");

    private String function;
    /**
     * fromXContent starts from its own empty map when the request has no params, so a parsed
     * builder carries an empty map here rather than null.
     */
    private Map<String, Object> params = Collections.emptyMap();
    private String timeField;
    private String pathField;
    private String returnField;

    public TrajectoryFunctionQueryBuilder(String function, Map<String, Object> params, String timeField, String pathField,
                                          String returnField) {
        this.function = function;
        this.params = params;
        this.timeField = timeField;
        this.pathField = pathField;
        this.returnField = returnField;
    }

    /**
     * super(in) reads the base query fields first. The five fields then come in exactly the order
     * doWriteTo writes them, so reordering one side without the other misreads every field after
     * the change.
     */
    public TrajectoryFunctionQueryBuilder(StreamInput in) throws IOException {
        super(in);
        function = in.readString();
        params = in.readMap();
        timeField = in.readString();
        pathField = in.readString();
        returnField = in.readString();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(function);
        out.writeMap(params);
        out.writeString(timeField);
        out.writeString(pathField);
        out.writeString(returnField);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params xContentParams) throws IOException {
        // Writes the same keys that fromXContent reads, with params as a nested object, so the
        // output can be parsed back into an equal builder.
        builder.startObject(NAME)
                .field(FUNCTION_FIELD.getPreferredName(), function)
                .field(PARAMS_FIELD.getPreferredName(), params)
                .field(TIME_FIELD.getPreferredName(), timeField)
                .field(PATH_FIELD.getPreferredName(), pathField)
                .field(RETURN_FIELD.getPreferredName(), returnField)
                .endObject();
    }

    /**
     * The path must be a custom-index geo field and the time field mapped; the function must be
     * known and accept the params.
     */
    @Override
    protected Query doToQuery(QueryShardContext context) throws IOException {
        // The checks run in a fixed order: path field, then time field, then function name, then
        // params. Only the first failure is reported.
        if (!CustomIndexGeoShapeFieldMapper.isCustomIndex(context.getMapperService(), pathField)) {
            throw new QueryShardException(context, "[" + NAME + "] path_field[" + pathField + "] is not a custom-index geo field");
        }
        if (context.fieldMapper(timeField) == null) {
            throw new QueryShardException(context, "[" + NAME + "] time_field[" + timeField + "] is not mapped");
        }
        TrajectoryValueSourceMeta meta = TrajectoryValueSources.getMeta(function);
        if (meta == null) {
            throw new QueryShardException(context, "unknown trajectory function[" + function + "]");
        }
        BaseTrajectoryValueSource valueSource;
        // A factory reads and checks params here. For example, a non-polygon "polygon" param
        // throws IllegalArgumentException, and an unknown stop_type fails in Enum.valueOf. Any
        // RuntimeException is rethrown as a shard error that keeps the cause.
        try {
            valueSource = meta.getFactory().create(params);
        } catch (RuntimeException e) {
            throw new QueryShardException(context, "bad params for trajectory function[" + function + "]", e);
        }
        return new TrajectoryFunctionQuery(valueSource, timeField, pathField, returnField);
    }

    @Override
    protected boolean doEquals(TrajectoryFunctionQueryBuilder other) {
        // params is compared with Map.equals, so two requests whose params hold the same entries
        // in a different key order are equal.
        return Objects.equals(function, other.function) && Objects.equals(params, other.params)
                && Objects.equals(timeField, other.timeField) && Objects.equals(pathField, other.pathField)
                && Objects.equals(returnField, other.returnField);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(function, params, timeField, pathField, returnField);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    public static Optional<TrajectoryFunctionQueryBuilder> fromXContent(QueryParseContext parseContext) throws IOException {
        XContentParser parser = parseContext.parser();
        String function = null, timeField = null, pathField = null, returnField = null;
        Map<String, Object> params = Collections.emptyMap();
        String currentFieldName = null;
        XContentParser.Token token;
        // Assumes the parser is already inside the query's object. It reads tokens until that
        // object's END_OBJECT.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                // The name is kept until its value token arrives, which the branches below match
                // against.
                currentFieldName = parser.currentName();
            } else if (token == XContentParser.Token.START_OBJECT && PARAMS_FIELD.match(currentFieldName)) {
                params = parser.map();
            } else if (token.isValue()) {
                if (FUNCTION_FIELD.match(currentFieldName)) {
                    function = parser.text();
                } else if (TIME_FIELD.match(currentFieldName)) {
                    timeField = parser.text();
                } else if (PATH_FIELD.match(currentFieldName)) {
                    pathField = parser.text();
                } else if (RETURN_FIELD.match(currentFieldName)) {
                    returnField = parser.text();
                } else {
                    // Unknown scalar keys fail the request rather than being ignored.
                    throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] unknown field [" + currentFieldName + "]");
                }
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] unexpected [" + currentFieldName + "]");
            }
        }
        // Pairs each required key's preferred name with its parsed value. A key that is missing or
        // holds an empty string counts as absent, so "time_field": "" fails with "time_field is
        // required". params is optional and defaults to an empty map.
        String[][] required = {{FUNCTION_FIELD.getPreferredName(), function}, {TIME_FIELD.getPreferredName(), timeField},
                {PATH_FIELD.getPreferredName(), pathField}, {RETURN_FIELD.getPreferredName(), returnField}};
        for (String[] field : required) {
            if (field[1] == null || field[1].isEmpty()) {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] " + field[0] + " is required");
            }
        }
        // Every path that reaches this point yields a builder, so the Optional is never empty.
        return Optional.of(new TrajectoryFunctionQueryBuilder(function, params, timeField, pathField, returnField));
    }
}
