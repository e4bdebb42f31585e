package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;

import com.vividsolutions.jts.geom.Polygon;

/**
 * Trajectories that enter the polygon and end the window inside it. The index has no bypass query;
 * a bypass enters, so the enter candidates are checked.
 */
public class TrajectoryRelationBypassQuery extends AbstractTrajectoryRelationQuery {

  private TrajectoryRelationProcessor trajectoryRelationProcessor = new TrajectoryRelationProcessor();

  public TrajectoryRelationBypassQuery(String field, long startTime, long endTime, Polygon polygon) {
    super(field, startTime, endTime, polygon);
    trajectoryRelationProcessor.refreshProcessor(polygon);
  }

  @Override
  protected Cursor queryByTrajectoryIndex(TrajectoryIndex trajectoryIndex) {
    return trajectoryIndex.enterQuery(polygon, new Period(new Instant(startTime), new Instant(endTime)));
  }

  @Override
  protected boolean check(int docId, GeometryDocValues geometryDocValues) {
    return trajectoryRelationProcessor.check(geometryDocValues.getTrajectory(docId), startTime, endTime, TrajectoryRelations.Bypass);
  }
}
