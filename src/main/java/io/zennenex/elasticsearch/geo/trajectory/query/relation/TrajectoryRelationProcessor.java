/*
 * Decides whether a trajectory enters, leaves, stays within, crosses or bypasses a polygon during
 * a time window. refreshProcessor builds a point locator, a prepared geometry and the raw ring
 * coordinates from one polygon, and check walks consecutive points against them. A segment whose
 * ends lie on the same side is tested against the rings first, and the costlier prepared-geometry
 * test runs only when the segment touches a ring. Flags built up over the walk answer the
 * requested relation.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.lucene.geo.temporal.Trajectory;

import com.vividsolutions.jts.algorithm.RobustLineIntersector;
import com.vividsolutions.jts.algorithm.locate.IndexedPointInAreaLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * Decides the relation of a trajectory to one polygon during a time window. A point on the
 * boundary counts as inside. Scratch coordinates are reused, so an instance serves one caller at
 * a time; refreshProcessor must run before check.
 */
public class TrajectoryRelationProcessor {

  private static final Logger log = Loggers.getLogger(TrajectoryRelationProcessor.class);

  private IndexedPointInAreaLocator pointInAreaLocator;
  private PreparedGeometry preparedPolygon;
  /**
   * Index 0 is the exterior ring and 1 to n are the holes, so countIntersection tests the edges of
   * every ring alike.
   */
  private Coordinate[][] rings;
  private RobustLineIntersector lineIntersector = new RobustLineIntersector();
  private Coordinate c1 = new Coordinate();
  private Coordinate c2 = new Coordinate();

  public TrajectoryRelationProcessor() {
  }

  public void refreshProcessor(Polygon polygon) {
    pointInAreaLocator = new IndexedPointInAreaLocator(polygon);
    preparedPolygon = PreparedGeometryFactory.prepare(polygon);
    rings = new Coordinate[polygon.getNumInteriorRing() + 1][];
    rings[0] = polygon.getExteriorRing().getCoordinates();
    for (int i = 1; i < rings.length; i++) {
      rings[i] = polygon.getInteriorRingN(i - 1).getCoordinates();
    }
  }

  /**
   * Walks the points of the window, from the one before its start to the one at or after its end.
   * Within: every point inside and no segment leaves the polygon. Enter: the trajectory goes from
   * outside to inside. Leave: from inside to outside. Cross: it enters and later leaves. Bypass:
   * it enters and ends the window inside.
   */
  public boolean check(Trajectory trajectory, long start, long end, TrajectoryRelations relation) {
    // First and last point index to walk; a null range makes every relation false.
    int[] range = trajectory.findTrajectoryByInterval(start, end);
    if (range == null) {
      return false;
    }
    boolean entered = false, left = false, crossed = false;
    trajectory.getCoordinate(range[0], c1);
    boolean inside = isInside(c1);
    boolean allInside = inside;
    for (int i = range[0] + 1; i <= range[1]; i++) {
      trajectory.getCoordinate(i, c2);
      boolean nextInside = isInside(c2);
      boolean enter = !inside && nextInside, leave = inside && !nextInside;
      // Example: both ends lie outside a square and the segment cuts through it, which gives two
      // ring intersections; intersects then reports the pass.
      if (inside == nextInside && countIntersection(c1, c2) > 0) {
        // a segment with both ends on one side can still pass through the polygon, or out of it
        boolean passes = inside ? !preparedPolygon.covers(segment(c1, c2)) : preparedPolygon.intersects(segment(c1, c2));
        enter = leave = passes;
        crossed |= passes && !inside;
      }
      // Reads entered before this segment's entry is added, so points out, in, out set entered on
      // the first segment and crossed on the second.
      crossed |= leave && entered;
      entered |= enter;
      left |= leave;
      allInside &= nextInside;
      inside = nextInside;
      // Copies the values, not the reference, since c2 is overwritten by the next point.
      c1.setCoordinate(c2);
    }
    switch (relation) {
      case Within:
        // An inside-to-inside segment that passes outside sets left while allInside stays true, so
        // both tests are needed.
        return allInside && !left;
      case Enter:
        return entered;
      case Leave:
        return left;
      case Cross:
        return crossed;
      case Bypass:
        // inside holds the state of the last point walked.
        return entered && inside;
      default:
        throw new IllegalArgumentException("trajectory relation unsupported: " + relation);
    }
  }

  private boolean isInside(Coordinate coordinate) {
    return pointInAreaLocator.locate(coordinate) != Location.EXTERIOR;
  }

  private LineString segment(Coordinate a, Coordinate b) {
    return preparedPolygon.getGeometry().getFactory().createLineString(new Coordinate[]{new Coordinate(a), new Coordinate(b)});
  }

  /**
   * Number of points where segment a-b meets the polygon's rings.
   */
  private int countIntersection(Coordinate a, Coordinate b) {
    int count = 0;
    for (Coordinate[] ring : rings) {
      for (int l = 0; l < ring.length - 1; l++) {
        lineIntersector.computeIntersection(a, b, ring[l], ring[l + 1]);
        if (lineIntersector.hasIntersection()) {
          // A collinear overlap reports two intersection points, a proper crossing one.
          count += lineIntersector.getIntersectionNum();
        }
      }
    }
    return count;
  }
}
