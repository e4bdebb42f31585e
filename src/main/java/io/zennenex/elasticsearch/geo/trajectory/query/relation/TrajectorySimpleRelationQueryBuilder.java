/*
 * Builds an Elasticsearch query that finds trajectories whose stored time span overlaps a window
 * [startTime, endTime] and whose path relates to a WKT polygon. Parameters arrive in one of two
 * ways: from the JSON body through fromXContent, which checks the required fields and that
 * startTime is below endTime, or from another node through the StreamInput constructor, which
 * reads them in the order doWriteTo writes them. At shard level, doToQuery joins three things into
 * a TrajectorySimpleRelationQuery: a coarse Lucene filter from createPrimaryFilter (time-span
 * overlap plus polygon intersection), the parsed polygon and the parsed relation. equals and
 * hashCode cover all nine parameters.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQueryBuilder;
import io.zennenex.elasticsearch.geo.query.relation.Relations;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import com.vividsolutions.jts.geom.Polygon;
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
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

public class TrajectorySimpleRelationQueryBuilder extends AbstractQueryBuilder<TrajectorySimpleRelationQueryBuilder> {
    private static final Logger log = Loggers.getLogger(TrajectorySimpleRelationQueryBuilder.class);

    /**
     * The key of this query in a JSON body and its writeable name for stream registration;
     * doXContent wraps the fields in an object under this key.
     */
    public static final String NAME = "trajectory_simple_relation_query";

    /**
     * start_time_field and end_time_field name the document fields holding each trajectory's span,
     * while start_time and end_time below carry the numeric window bounds.
     */
    private static final ParseField TIME_FIELD = new ParseField("time_field");
    private static final ParseField TRAJECTORY_START_TIME_FIELD = new ParseField("start_time_field");
    private static final ParseField TRAJECTORY_END_TIME_FIELD = new ParseField("end_time_field");
    private static final ParseField PATH_FIELD = new ParseField("path_field");
    private static final ParseField RELATION_FIELD = new ParseField("relation");
    private static final ParseField START_TIME_FIELD = new ParseField("start_time");
    private static final ParseField END_TIME_FIELD = new ParseField("end_time");
    private static final ParseField POLYGON_FIELD = new ParseField("polygon");
    private static final ParseField USE_BULK_FIELD = new ParseField("use_bulk");

    /**
     * timeField is only passed on to the final query, while startTimeField and endTimeField are
     * only used by the range filters in createPrimaryFilter.
     */
    private String timeField;
    private String startTimeField, endTimeField;
    private String pathField;
    private String relation;
    /**
     * Window bounds; fromXContent rejects negative values and requires startTime strictly below
     * endTime, but the setters check nothing.
     */
    private long startTime, endTime;
    private String polygon;
    /**
     * Optional flag, false unless set, handed unchanged to TrajectorySimpleRelationQuery.
     */
    private boolean useBulk = false;

    /**
     * Leaves every string null, so all setters must be called before the builder is serialized or
     * turned into a query; fromXContent does this.
     */
    public TrajectorySimpleRelationQueryBuilder() {

    }

    /**
     * After super reads the common query settings, fields are read in exactly the order doWriteTo
     * writes them; changing the order or set of fields in one place without the other corrupts
     * every field that follows.
     */
    public TrajectorySimpleRelationQueryBuilder(StreamInput in) throws IOException {
        super(in);
        timeField = in.readString();
        startTimeField = in.readString();
        endTimeField = in.readString();
        pathField = in.readString();
        relation = in.readString();
        // Variable-length longs, paired with writeVLong in doWriteTo.
        startTime = in.readVLong();
        endTime = in.readVLong();
        polygon = in.readString();
        useBulk = in.readBoolean();
    }

    public String getTimeField() {
        return timeField;
    }

    public void setTimeField(String timeField) {
        this.timeField = timeField;
    }

    public String getStartTimeField() {
        return startTimeField;
    }

    public void setStartTimeField(String startTimeField) {
        this.startTimeField = startTimeField;
    }

    public String getEndTimeField() {
        return endTimeField;
    }

    public void setEndTimeField(String endTimeField) {
        this.endTimeField = endTimeField;
    }

    public String getPathField() {
        return pathField;
    }

    public void setPathField(String pathField) {
        this.pathField = pathField;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }

    public boolean isUseBulk() {
        return useBulk;
    }

    public void setUseBulk(boolean useBulk) {
        this.useBulk = useBulk;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(timeField);
        out.writeString(startTimeField);
        out.writeString(endTimeField);
        out.writeString(pathField);
        out.writeString(relation);
        out.writeVLong(startTime);
        out.writeVLong(endTime);
        out.writeString(polygon);
        out.writeBoolean(useBulk);
    }

    /**
     * Writes the same nine keys that fromXContent reads, so the output can be parsed back by it.
     */
    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME)
                .field(TIME_FIELD.getPreferredName(), timeField)
                .field(TRAJECTORY_START_TIME_FIELD.getPreferredName(), startTimeField)
                .field(TRAJECTORY_END_TIME_FIELD.getPreferredName(), endTimeField)
                .field(PATH_FIELD.getPreferredName(), pathField)
                .field(RELATION_FIELD.getPreferredName(), relation)
                .field(START_TIME_FIELD.getPreferredName(), startTime)
                .field(END_TIME_FIELD.getPreferredName(), endTime)
                .field(POLYGON_FIELD.getPreferredName(), polygon)
                .field(USE_BULK_FIELD.getPreferredName(), useBulk)
                .endObject();
    }

    @Override
    protected Query doToQuery(QueryShardContext context) throws IOException {
        // The primary filter is built from the raw WKT string and converted before the polygon is
        // parsed here, so a WKT the geo builder rejects fails in that call first.
        QueryBuilder primaryFilter = createPrimaryFilter();
        Query primaryFilterQuery = primaryFilter.toQuery(context);

        Polygon polygonObject;
        try {
            // The reader uses the geometry factory of ShapeBuilder's spatial context, so parsed
            // coordinates follow that factory's settings.
            WKTReader reader = new WKTReader(ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().getGeometryFactory());
            // The WKT must describe a polygon; a syntax error or another geometry type becomes a
            // QueryShardException.
            polygonObject = (Polygon) reader.read(polygon);
        } catch (ParseException | ClassCastException e) {
            throw new QueryShardException(context, "failed to parse polygon from[" + polygon + "]", e);
        }

        TrajectoryRelations trajectoryRelation;
        try {
            // An unrecognised relation string becomes a QueryShardException with an empty message;
            // the detail is only in the attached cause.
            trajectoryRelation = TrajectoryRelations.parse(relation);
        } catch (Exception e) {
            throw new QueryShardException(context, "", e);
        }
        // The final query gets the parsed polygon and the primary filter's Lucene query, but not
        // startTimeField or endTimeField, which matter only inside the filter.
        TrajectorySimpleRelationQuery query = new TrajectorySimpleRelationQuery();
        query.setTimeField(timeField);
        query.setPathField(pathField);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        query.setPolygon(polygonObject);
        query.setPrimaryFilterQuery(primaryFilterQuery);
        query.setRelation(trajectoryRelation);
        query.setUseBulk(useBulk);
        return query;
    }

    // Trajectories whose time span overlaps [startTime, endTime] and whose path intersects the polygon
    private QueryBuilder createPrimaryFilter() {
        // The geo clause always uses Intersect, whatever relation was requested; the requested
        // relation reaches only TrajectorySimpleRelationQuery in doToQuery.
        GeoRelationQueryBuilder geoRelationQueryBuilder = new GeoRelationQueryBuilder();
        geoRelationQueryBuilder.setQueryShape(polygon);
        geoRelationQueryBuilder.setField(pathField);
        geoRelationQueryBuilder.setRelation(Relations.Intersect.getValue());
        // gt(null) and lt(null) leave one side of each range open, giving start <= endTime and end
        // >= startTime, the interval overlap test: for window [100, 200], a trajectory spanning
        // 150 to 300 passes, one spanning 210 to 300 fails since 210 > 200. The ranges are
        // non-scoring filters, the geo clause is a must.
        return QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery(startTimeField).gt(null).lte(endTime))
                .filter(QueryBuilders.rangeQuery(endTimeField).gte(startTime).lt(null))
                .must(geoRelationQueryBuilder);
    }

    /**
     * Boost and query name are compared by AbstractQueryBuilder; here every builder-specific field
     * is compared.
     */
    @Override
    protected boolean doEquals(TrajectorySimpleRelationQueryBuilder other) {
        return Objects.equals(timeField, other.timeField) &&
                Objects.equals(startTimeField, other.startTimeField) &&
                Objects.equals(endTimeField, other.endTimeField) &&
                Objects.equals(pathField, other.pathField) &&
                Objects.equals(relation, other.relation) &&
                startTime == other.startTime &&
                endTime == other.endTime &&
                Objects.equals(polygon, other.polygon) &&
                useBulk == other.useBulk;
    }

    @Override
    protected int doHashCode() {
        // Hashes the same fields doEquals compares, so equal builders get equal hash codes.
        return Objects.hash(timeField, startTimeField, endTimeField, pathField, relation, startTime, endTime, polygon, useBulk);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    /**
     * Parses the body of the query object until its closing END_OBJECT. Fields with unknown names
     * are ignored.
     */
    public static Optional<TrajectorySimpleRelationQueryBuilder> fromXContent(QueryParseContext parseContext) throws IOException {
        // The parser is expected to sit just inside this query's object; the loop below returns at
        // its matching END_OBJECT.
        XContentParser parser = parseContext.parser();

        // Locals start empty so the checks after the loop can tell a missing field with isEmpty; a
        // field given as an empty string is caught earlier with "is empty" rather than "is
        // required".
        String timeField = "";
        String startTimeField = "";
        String endTimeField = "";
        String pathField = "";
        String relation = "";
        String polygon = "";
        // A missing end_time stays 0, which then fails the startTime >= endTime check because
        // startTime cannot be negative.
        long startTime = 0, endTime = 0;
        boolean useBulk = false;

        String currentFieldName = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                // A FIELD_NAME token only records the name; the following token carries its value.
                currentFieldName = parser.currentName();
            } else {
                // Values under unknown names fall through all branches and are dropped without
                // error.
                if (token.isValue()) {
                    if (TIME_FIELD.match(currentFieldName)) {
                        timeField = parser.text();
                        if (timeField == null || timeField.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), TIME_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (TRAJECTORY_START_TIME_FIELD.match(currentFieldName)) {
                        startTimeField = parser.text();
                        if (startTimeField == null || startTimeField.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), TRAJECTORY_START_TIME_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (TRAJECTORY_END_TIME_FIELD.match(currentFieldName)) {
                        endTimeField = parser.text();
                        if (endTimeField == null || endTimeField.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), TRAJECTORY_END_TIME_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (PATH_FIELD.match(currentFieldName)) {
                        pathField = parser.text();
                        if (pathField == null || pathField.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), PATH_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (RELATION_FIELD.match(currentFieldName)) {
                        relation = parser.text();
                        if (relation == null || relation.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), RELATION_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (START_TIME_FIELD.match(currentFieldName)) {
                        startTime = parser.longValue();
                        // Only values below 0 are rejected, so 0 is accepted despite the message's
                        // wording.
                        if (startTime < 0) {
                            throw new ParsingException(parser.getTokenLocation(), START_TIME_FIELD.getPreferredName() + " must be positive");
                        }
                    } else if (END_TIME_FIELD.match(currentFieldName)) {
                        endTime = parser.longValue();
                        if (endTime < 0) {
                            throw new ParsingException(parser.getTokenLocation(), END_TIME_FIELD.getPreferredName() + " must be positive");
                        }
                    } else if (POLYGON_FIELD.match(currentFieldName)) {
                        polygon = parser.text();
                        if (polygon == null || polygon.isEmpty()) {
                            throw new ParsingException(parser.getTokenLocation(), POLYGON_FIELD.getPreferredName() + " is empty");
                        }
                    } else if (USE_BULK_FIELD.match(currentFieldName)) {
                        // use_bulk is not among the required checks below, so leaving it out keeps
                        // false.
                        useBulk = parser.booleanValue();
                    }
                }
                // An object or array of an unknown field is skipped whole; after a value this
                // does nothing.
                parser.skipChildren();
            }
        }

        // The checks run in this order, so only the first missing field is reported.
        if (timeField.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), TIME_FIELD.getPreferredName() + " is required");
        }
        if (startTimeField.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), TRAJECTORY_START_TIME_FIELD.getPreferredName() + " is required");
        }
        if (endTimeField.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), TRAJECTORY_END_TIME_FIELD.getPreferredName() + " is required");
        }
        if (pathField.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), PATH_FIELD.getPreferredName() + " is required");
        }
        if (relation.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), RELATION_FIELD.getPreferredName() + " is required");
        }
        if (polygon.isEmpty()) {
            throw new ParsingException(parser.getTokenLocation(), POLYGON_FIELD.getPreferredName() + " is required");
        }
        // Equal bounds are rejected: start_time 100 with end_time 100 fails, while 100 with 101
        // passes.
        if (startTime >= endTime) {
            throw new ParsingException(parser.getTokenLocation(), START_TIME_FIELD.getPreferredName()
                    + " must be strictly less than " + END_TIME_FIELD);
        }

        // Only reached when every required field is present and the window is valid.
        TrajectorySimpleRelationQueryBuilder queryBuilder = new TrajectorySimpleRelationQueryBuilder();
        queryBuilder.setTimeField(timeField);
        queryBuilder.setStartTimeField(startTimeField);
        queryBuilder.setEndTimeField(endTimeField);
        queryBuilder.setPathField(pathField);
        queryBuilder.setRelation(relation);
        queryBuilder.setStartTime(startTime);
        queryBuilder.setEndTime(endTime);
        queryBuilder.setPolygon(polygon);
        queryBuilder.setUseBulk(useBulk);

        // Every failure throws instead of returning an empty Optional, so the result is always
        // present.
        return Optional.of(queryBuilder);
    }
}
