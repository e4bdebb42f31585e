/*
 * Answers the within relation in two stages. The trajectory index first returns candidate
 * documents for the polygon and the query period. Then check loads each candidate's stored
 * trajectory and has the relation processor confirm the within relation against the polygon and
 * the time window.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;
import io.zennenex.lucene.geo.temporal.Trajectory;

import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TrajectoryRelationWithinQuery extends AbstractTrajectoryRelationQuery {

  private static final Logger log = Loggers.getLogger(TrajectoryRelationWithinQuery.class);

  /**
   * One processor belongs to each query instance, so every check call reuses the polygon setup
   * done in the constructor.
   */
  private TrajectoryRelationProcessor trajectoryRelationProcessor = new TrajectoryRelationProcessor();

  public TrajectoryRelationWithinQuery(String field, long startTime, long endTime, Polygon polygon) {
    super(field, startTime, endTime, polygon);
    // Prepares the processor with the polygon once per query; check depends on this having run
    // first.
    trajectoryRelationProcessor.refreshProcessor(polygon);
  }

  @Override
  protected Cursor queryByTrajectoryIndex(TrajectoryIndex trajectoryIndex) {
    //使用TrajectoryIndex的withinQuery来完成粗检索
    return trajectoryIndex.withinQuery(polygon, new Period(new Instant(startTime), new Instant(endTime)));
  }

  @Override
  protected boolean check(int docId, GeometryDocValues geometryDocValues) {
    Trajectory trajectory = geometryDocValues.getTrajectory(docId);
    return trajectoryRelationProcessor
            .check(trajectory, startTime, endTime, TrajectoryRelations.Within);
  }
}
