/*
 * Holds a geometry relation query's settings through setters and, on rewrite, turns them into the
 * query class for the chosen relation, passing geometry, field and configuration unchanged. It
 * does no matching itself; the concrete class does that.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import java.io.IOException;
import java.util.Objects;

import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.elasticsearch.common.logging.Loggers;

public class GeoRelationQuery extends Query {

    private static final Logger log = Loggers.getLogger(GeoRelationQuery.class);

    private Geometry queryGeometry;
    private Relations relation;
    private String field;
    /**
     * Defaults to QueryConfiguration.EMPTY, so a query built without setQueryConfiguration still
     * hands a non-null configuration to the concrete queries.
     */
    private QueryConfiguration queryConfiguration = QueryConfiguration.EMPTY;

    public GeoRelationQuery() {

    }

    public Geometry getQueryGeometry() {
        return queryGeometry;
    }

    public void setQueryGeometry(Geometry queryGeometry) {
        this.queryGeometry = queryGeometry;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Relations getRelation() {
        return relation;
    }

    public void setRelation(Relations relation) {
        this.relation = relation;
    }

    public QueryConfiguration getQueryConfiguration() {
        return queryConfiguration;
    }

    public void setQueryConfiguration(QueryConfiguration queryConfiguration) {
        this.queryConfiguration = queryConfiguration;
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
        // Each call builds a new concrete query; a null relation makes the enum switch throw
        // NullPointerException before any case, and a Relations constant not listed here reaches
        // the default branch.
        switch (relation) {
            case Equal:
                return new GeoRelationEqualQuery(queryGeometry, field, queryConfiguration);
            case Disjoint:
                return new GeoRelationDisjointQuery(queryGeometry, field, queryConfiguration);
            case Intersect:
                return new GeoRelationIntersectQuery(queryGeometry, field, queryConfiguration);
            case Touch:
                return new GeoRelationTouchQuery(queryGeometry, field, queryConfiguration);
            case Cross:
                return new GeoRelationCrossQuery(queryGeometry, field, queryConfiguration);
            case Within:
                return new GeoRelationWithinQuery(queryGeometry, field, queryConfiguration);
            case Contain:
                return new GeoRelationContainQuery(queryGeometry, field, queryConfiguration);
            case Overlap:
                return new GeoRelationOverlapQuery(queryGeometry, field, queryConfiguration);
            case Cover:
                return new GeoRelationCoverQuery(queryGeometry, field, queryConfiguration);
            case CoveredBy:
                return new GeoRelationCoveredByQuery(queryGeometry, field, queryConfiguration);
            default:
                throw new IllegalArgumentException("unknown relation: " + relation);
        }
    }

    @Override
    public String toString(String field) {
        // The field argument is ignored; the text always shows this query's own field.
        return "GeoRelationQuery[field=" + this.field + ", relation=" + relation + ", queryGeometry=" + queryGeometry + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // sameClassAs compares exact runtime classes, so an instance of a subclass never equals
        // this one.
        if (!sameClassAs(o)) {
            return false;
        }

        GeoRelationQuery that = (GeoRelationQuery) o;
        // Equality and hashing use geometry, relation and field; queryConfiguration takes no part,
        // so queries that differ only in configuration compare equal.
        return Objects.equals(queryGeometry, that.queryGeometry) &&
                relation == that.relation &&
                Objects.equals(field, that.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queryGeometry, relation, field);
    }
}
