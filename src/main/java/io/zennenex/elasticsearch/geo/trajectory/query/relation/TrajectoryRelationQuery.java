/*
 * Holds the parameters of a trajectory relation search (field, relation, time window and polygon),
 * filled in through setters, and is not run itself. Instead, rewrite replaces it with the query
 * class for the chosen relation and passes on the same four values. Equality and hashing cover all
 * five parameters, so two instances set up the same way compare equal.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import java.io.IOException;
import java.util.Objects;

import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.elasticsearch.common.logging.Loggers;

public class TrajectoryRelationQuery extends Query {

  private static final Logger log = Loggers.getLogger(TrajectoryRelationQuery.class);

  private String field;
  private TrajectoryRelations relation;
  private long startTime;
  private long endTime;
  private Polygon polygon;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public TrajectoryRelations getRelation() {
    return relation;
  }

  public void setRelation(TrajectoryRelations relation) {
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

  public Polygon getPolygon() {
    return polygon;
  }

  public void setPolygon(Polygon polygon) {
    this.polygon = polygon;
  }

  @Override
  public Query rewrite(IndexReader reader) throws IOException {
    // Each relation maps to its own query class taking the same field, time bounds and polygon. A
    // null relation makes this switch throw a NullPointerException. The default branch is reached
    // only if the enum gains a constant not listed here, so a new relation needs a case here too.
    switch (relation) {
      case Enter: {
        return new TrajectoryRelationEnterQuery(field, startTime, endTime, polygon);
      }
      case Leave: {
        return new TrajectoryRelationLeaveQuery(field, startTime, endTime, polygon);
      }
      case Within: {
        return new TrajectoryRelationWithinQuery(field, startTime, endTime, polygon);
      }
      case Cross: {
        return new TrajectoryRelationCrossQuery(field, startTime, endTime, polygon);
      }
      case Bypass: {
        return new TrajectoryRelationBypassQuery(field, startTime, endTime, polygon);
      }
      default: {
        throw new IllegalArgumentException("trajectory relation unsupported: " + relation);
      }
    }

  }

  @Override
  public String toString(String field) {
    // Ignores the argument and prints this query's own field.
    return "TrajectoryRelationQuery[" +
            "field=" + this.field +
            "relation=" + relation +
            ", startTime=" + startTime +
            ", endTime=" + endTime +
            ", polygon=" + polygon + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // sameClassAs, from Lucene's Query, requires the exact same runtime class, so an instance of a
    // subclass never equals this one.
    if (!sameClassAs(o)) return false;
    TrajectoryRelationQuery that = (TrajectoryRelationQuery) o;
    return Objects.equals(field, that.field) &&
            startTime == that.startTime &&
            endTime == that.endTime &&
            relation == that.relation &&
            Objects.equals(polygon, that.polygon);
  }

  @Override
  public int hashCode() {
    // Hashes the same five values that equals compares, which keeps the two consistent.
    return Objects.hash(field, relation, startTime, endTime, polygon);
  }
}
