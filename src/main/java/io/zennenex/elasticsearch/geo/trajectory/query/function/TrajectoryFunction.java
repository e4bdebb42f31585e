/*
 * Provides geometric and temporal helpers for trajectories: entry and exit times against a
 * polygon, index and point lookup by time, and several filters over point arrays. refresh binds a
 * polygon and derives its bounding box, point locator and exterior ring coordinates. captureTime
 * and the crossing helpers read these, so refresh or the polygon constructor must run before them.
 * The time searches assume points sorted by ascending time. They share the scratch point t1 with
 * captureTime, which also reuses c1 and c2, so each call overwrites what the last one left. Of the
 * filters, only filterDuplicateShift keeps results in fields between calls.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.index.common.BBox;
import com.vividsolutions.jts.algorithm.locate.IndexedPointInAreaLocator;
import com.vividsolutions.jts.algorithm.RobustLineIntersector;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TrajectoryFunction {
    private static final Logger log = Loggers.getLogger(TrajectoryFunction.class);

    /**
     * Marks an unknown enter time, leave time or duration in captureTime results.
     */
    private static final long INVALID = -1;
    private IndexedPointInAreaLocator pointInAreaLocator;
    /**
     * Shared by countIntersection and estimateTimePoint; each computeIntersection call replaces
     * the previous result, so that result is read before the next call.
     */
    private RobustLineIntersector lineIntersector = new RobustLineIntersector();
    private Polygon polygon;
    private BBox boundary = new BBox();
    private BBox trajectorySegmentBBox = new BBox();
    private Coordinate c1 = new Coordinate();
    private Coordinate c2 = new Coordinate();
    private TrajectoryPoint t1 = new TrajectoryPoint();
    private TrajectoryPoint t2 = new TrajectoryPoint();

    /**
     * JTS rings are closed, so the last coordinate repeats the first and the edges are the pairs
     * l, l+1 for l below length - 1.
     */
    private Coordinate[] exteriorRing;

    /**
     * Leaves the polygon, locator and ring null; refresh must be called before captureTime.
     */
    public TrajectoryFunction() {

    }

    public TrajectoryFunction(Polygon polygon) {
        refresh(polygon);
    }

    /**
     * Replaces the polygon and rebuilds everything derived from it, including a new indexed
     * locator for point-in-polygon tests.
     */
    public void refresh(Polygon input) {
        polygon = input;
        boundary.from(polygon);
        pointInAreaLocator = new IndexedPointInAreaLocator(polygon);
        exteriorRing = polygon.getExteriorRing().getCoordinates();
    }

    /**
     * 计算理论进入出去时间
     *
     * @param trajectory trajectory to check against the polygon
     * @return {enter time, leave time, duration}, each -1 if unknown
     */
    public long[] captureTime(Trajectory trajectory) {
        int pivot;
        int start = 0;
        // A single-point trajectory gives no segments, so both loops are skipped and all three
        // results come back as -1.
        int end = trajectory.size() - 1;
        int numOfIntersection;
        // Every slot starts at 0, which the post-processing below reads as not found.
        long[] result = new long[3];

        trajectory.getCoordinate(start, c1);
        // A start point on the boundary matches neither branch, so all three results stay -1.
        if (pointInAreaLocator.locate(c1) == Location.INTERIOR) {
            // inside
            pivot = start;
            // Inside: walks the segments until one touches the ring. A single crossing takes the
            // time of that segment's end point as the leave time, not an interpolated one. More
            // than one crossing stops with no time. The enter time is never set on this path, so
            // it and the duration come back as -1.
            while (pivot < end) {
                trajectory.getCoordinate(pivot, c1);
                trajectory.getCoordinate(pivot + 1, c2);
                numOfIntersection = countIntersection(c1, c2);
                if (numOfIntersection == 1) {
                    // collect out time
                    trajectory.getPoint(pivot + 1, t1);
                    result[1] = t1.time;
                    break;
                } else if (numOfIntersection > 1) {
                    // range intersect with boundary
                    break;
                }
                pivot++;
            }
        } else if (pointInAreaLocator.locate(c1) == Location.EXTERIOR) {
            // outside
            pivot = start;
            // Outside: the first segment crossing once marks entry, timed at its start point. The
            // inner loop then continues from the next segment, and the first segment with any
            // crossing gives the leave time at its end point. Example with times 100, 200, 300
            // where segments 0-1 and 1-2 each cross once: enter is 100, leave is 300, duration
            // 200.
            while (pivot < end) {
                trajectory.getCoordinate(pivot, c1);
                trajectory.getCoordinate(pivot + 1, c2);
                numOfIntersection = countIntersection(c1, c2);
                if (numOfIntersection == 1) {
                    // collect in time
                    trajectory.getPoint(pivot, t1);
                    result[0] = t1.time;
                    pivot++;
                    // If no later segment crosses, the leave time stays 0 and becomes -1, so a
                    // track that enters and never leaves gets only an enter time.
                    while (pivot < end) {
                        trajectory.getCoordinate(pivot, c1);
                        trajectory.getCoordinate(pivot + 1, c2);
                        numOfIntersection = countIntersection(c1, c2);
                        if (numOfIntersection < 1) {
                            // iterate
                        } else {
                            trajectory.getPoint(pivot + 1, t2);
                            result[1] = t2.time;
                            break;
                        }
                        pivot++;
                    }
                    break;
                } else if (numOfIntersection > 1) {
                    // Exactly two crossings on one segment, in and out or a collinear overlap on
                    // one edge, take that segment's end times as enter and leave. Three or more
                    // stop the search with no times.
                    if (numOfIntersection == 2) {
                        // one point inside, one point outside => get time
                        trajectory.getPoint(pivot, t1);
                        trajectory.getPoint(pivot + 1, t2);
                        result[0] = t1.time;
                        result[1] = t2.time;
                    }
                    break;
                }
                pivot++;
            }
        }

        // post process
        if (result[0] == 0) {
            result[0] = INVALID;
        }
        if (result[1] == 0) {
            result[1] = INVALID;
        }
        if (result[0] != INVALID && result[1] != INVALID) {
            result[2] = result[1] - result[0];
        } else {
            result[2] = INVALID;
        }

        return result;
    }

    /**
     * cope with different case of line intersection
     * @param a segment start
     * @param b segment end
     * @return number of intersections with the exterior ring
     */
    private int countIntersection(Coordinate a, Coordinate b) {
        // Sums intersections of segment a-b with every ring edge. The intersector reports 1 for a
        // point crossing and 2 for a collinear overlap with an edge, so captureTime's "2" case
        // covers both.
        int count = 0;
        for (int l = 0; l < exteriorRing.length - 1; l++) {
            lineIntersector.computeIntersection(a, b, exteriorRing[l], exteriorRing[l + 1]);
            if (lineIntersector.hasIntersection()) {
                count += lineIntersector.getIntersectionNum();
            }
        }
        return count;
    }

    /**
     * estimates the time at which segment a-b crosses the boundary by linear interpolation
     *
     * @param a segment start
     * @param b segment end
     * @return estimated crossing time
     */
    private double estimateTimePoint(TrajectoryPoint a, TrajectoryPoint b) {
        // Finds the first ring edge the segment hits, measures how far along the segment the hit
        // lies, and scales the segment's duration by that fraction. Example: a at 1000, b at 2000,
        // hit at 30% of the length gives 1000 + round(1000 * 0.3) = 1300. With no hit the fraction
        // is 0 and the start time is returned.
        long startTime = a.time;
        long periodTime = b.time - a.time;
        double totalDistance = a.coordinate.distance(b.coordinate);
        double periodDistance = 0;
        long pointTime;
        double factor;
        for (int l = 0; l < exteriorRing.length - 1; l++) {
            lineIntersector.computeIntersection(a.coordinate, b.coordinate, exteriorRing[l], exteriorRing[l + 1]);
            if (lineIntersector.hasIntersection()) {
                Coordinate intersection = lineIntersector.getIntersection(0);
                periodDistance = a.coordinate.distance(intersection);
                break;
            }
        }
        // If a and b coincide, the fraction is NaN and Math.round returns 0, giving the start
        // time.
        factor = periodDistance / totalDistance;
        pointTime = startTime + Math.round(periodTime * factor);
        return pointTime;
    }

    /**
     * index of elements belong to time interval
     *
     * @param trajectory trajectory to search
     * @param start interval start time
     * @param end interval end time
     * @return {begin, stop} indices, or null if the interval is empty
     */
    public int[] findTrajectoryByInterval(Trajectory trajectory, long start, long end) {
        // Returns inclusive indices. begin steps back one point, unless a point lies exactly at
        // start, so the segment entering the interval is kept. For example, with times 10, 20, 30, 40 and the interval [25, 35], the
        // result is {1, 3}.
        int begin = searchByTime(trajectory, start);
        // stop is the insertion point for end, so when end falls between points the first point
        // after it is included, keeping the segment that leaves the interval.
        int stop = searchByTime(trajectory, end);

        // Clamped at 0 so that a start before the first point begins at index 0.
        begin = Math.max(begin < trajectory.size() && trajectory.getPoint(begin).time == start ? begin : begin - 1, 0);
        // An end past the last point gives size, clamped here to the last index.
        stop = Math.min(stop, trajectory.size() - 1);
        // Null when the trajectory is empty, when end is at or before the first point, when the
        // interval is empty or reversed, or when fewer than two points remain.
        if (begin >= trajectory.size() || stop <= 0 || start >= end || stop - begin + 1 <= 1) {
            return null;
        }
        return new int[]{begin, stop};
    }

    /**
     * return the index of the point with the target time, or the insertion point if there is none
     *
     * @param trajectory trajectory to search
     * @param target time to look for
     * @return index of the point
     */
    private int searchByTime(Trajectory trajectory, long target) {
        // Binary search over ascending times. On a match it returns that index, which is any one
        // of several equal times. Otherwise left ends at the first index whose time exceeds
        // target, from 0 to size. Example with times 10, 20, 30, 40: target 25 gives 2 and target
        // 50 gives 4. Reads points into the shared t1.
        int left = 0;
        int right = trajectory.size() - 1;
        int mid;

        while (left <= right) {
            mid = (left + right) / 2;
            trajectory.getPoint(mid, t1);
            if (t1.time == target) {
                return mid;
            }
            if (t1.time > target) {
                right = mid - 1;
            } else if (t1.time < target) {
                left = mid + 1;
            }
        }
        return left;
    }

    /**
     * get trajectory point by trajectory time, null if not exists
     *
     * @param trajectory trajectory to search
     * @param time time of the point
     * @return the point, or null
     */
    public TrajectoryPoint getPointByTime(Trajectory trajectory, long time) {
        // Same search as searchByTime, but on a match the point is fetched again through
        // getPoint(mid) instead of returning the shared scratch t1.
        int left = 0;
        int right = trajectory.size() - 1;
        int mid;

        while (left <= right) {
            mid = (left + right) / 2;
            trajectory.getPoint(mid, t1);
            if (t1.time == time) {
                return trajectory.getPoint(mid);
            }
            if (t1.time > time) {
                right = mid - 1;
            } else if (t1.time < time) {
                left = mid + 1;
            }
        }
        return null;
    }

    /**
     * filter outlier of AIS Data(remove duplicate in one ship)
     *
     * @param trajectoryPoints points to filter
     * @param velocity reported velocity of each point
     * @return the kept points
     */
    public TrajectoryPoint[] filterOutlier(TrajectoryPoint[] trajectoryPoints, ArrayList<Double> velocity) {
        // The speed ceiling is 1.1 times the largest reported velocity, never below 7.5. For
        // example, a maximum of 6 gives 6.6, raised to 7.5. An empty velocity list also gives 7.5.
        double localMax = 0.0;
        for (double v : velocity) {
            if (v > localMax) {
                localMax = v;
            }
        }
        localMax = localMax * 1.1;
        if (localMax < 7.5) {
            localMax = 7.5;
        }
        ArrayList<TrajectoryPoint> record = new ArrayList<>();
        TrajectoryPoint trustPoint = new TrajectoryPoint();
        double decayFactor = 0;
        double sectionDistance;
        double sectionSpeed;
        double sectionTime;
        boolean keepTrustDuplicate = false;
        // The first point is always kept and becomes the trust point; velocity needs an entry for
        // every index of trajectoryPoints.
        for (int i = 0; i < trajectoryPoints.length; i++) {
            if (i > 0) {
                Coordinate preCoordinate = trustPoint.coordinate;
                // Distance and time are measured from the last kept point, not the previous raw
                // point, so one rejected jump does not make the next point look fast. The distance
                // is scaled by 98000 and the time difference divided by 1000.
                sectionDistance = trajectoryPoints[i].coordinate.distance(preCoordinate) * 98000;
                sectionTime = (double) (trajectoryPoints[i].time - trustPoint.time) / 1000;
                sectionSpeed = sectionDistance / sectionTime;
                // When the reported velocity is far below the computed speed (the gap exceeds 55%
                // of the speed), the gap is added as a penalty. Example: speed 6 and velocity 2
                // give a gap of 4, over 3.3, so 6 + 4 = 10 is tested against the ceiling. A zero
                // velocity adds no penalty.
                if (velocity.get(i) != 0.0) {
                    decayFactor = sectionSpeed - velocity.get(i) > sectionSpeed * 0.55 ?
                            sectionSpeed - velocity.get(i) : 0.0;
                } else {
                    decayFactor = 0.0;
                }
                // A point is kept only if its penalised speed is under the ceiling, its speed is
                // positive, and it differs in both position and time from the previous raw point.
                // A kept point becomes the new reference for the next speed.
                if (sectionSpeed + decayFactor < localMax && sectionSpeed > 0
                        && !trajectoryPoints[i].coordinate.equals2D(trajectoryPoints[i - 1].coordinate)
                        && trajectoryPoints[i].time != trajectoryPoints[i - 1].time) {
                    trustPoint = trajectoryPoints[i];
                    record.add(trajectoryPoints[i]);
                    keepTrustDuplicate = true;
                } else {
                    keepTrustDuplicate = false;
                }
                if (trajectoryPoints[i].coordinate.equals2D(trajectoryPoints[i - 1].coordinate) ||
                        trajectoryPoints[i].time == trajectoryPoints[i - 1].time) {
                    if (keepTrustDuplicate) {
                        record.add(trajectoryPoints[i]);
                    }
                }
            } else {
                trustPoint = trajectoryPoints[0];
                record.add(trajectoryPoints[0]);
            }

        }
        TrajectoryPoint[] refinedTrajectory = new TrajectoryPoint[record.size()];
        for (int i = 0; i < record.size(); i++) {
            refinedTrajectory[i] = record.get(i);
        }
        return refinedTrajectory;
    }

    /**
     * Output of filterDuplicateShift: the "lon lat" strings seen at least twice.
     */
    public HashSet<String> duplicateSet = new HashSet<>();
    /**
     * Output of filterDuplicateShift: the occurrence count of each "lon lat" string. Both fields
     * are cleared at the start of each call.
     */
    public HashMap<String, Integer> record = new HashMap<>();

    public void filterDuplicateShift(TrajectoryPoint[] trajectoryPoints) {
        duplicateSet.clear();
        record.clear();
        for (int i = 0; i < trajectoryPoints.length; i++) {
            double lon = trajectoryPoints[i].coordinate.x;
            double lat = trajectoryPoints[i].coordinate.y;
            // Points moving slower than 1 relative to their predecessor are skipped, so only the
            // first point and moving points are counted. The time difference is divided by 1000 in
            // long arithmetic and truncated; a result of 0 makes the double division give Infinity
            // or NaN, neither below 1, so such points are counted.
            if (i > 0) {
                Coordinate preCoordinate = trajectoryPoints[i - 1].coordinate;
                double sectionDistance = trajectoryPoints[i].coordinate.distance(preCoordinate) * 98000;
                long sectionTime = (trajectoryPoints[i].time - trajectoryPoints[i - 1].time) / 1000;
                double sectionSpeed = sectionDistance / sectionTime;
                if (sectionSpeed < 1) {
                    continue;
                }
            }
            // The keys come from the exact double text, so coordinates group only when their
            // values are equal.
            String element = lon + " " + lat;
            if (!record.containsKey(element)) {
                record.put(element, 1);
            } else {
                record.put(element, record.get(element) + 1);
            }
        }

        for (String coordinate : record.keySet()) {
            // keep coordinates that occur at least twice
            if (2 <= record.get(coordinate)) {
                duplicateSet.add(coordinate);
            }
        }
    }

    /**
     * moving average over the current and the previous 8 points
     */
    public TrajectoryPoint[] meanFilter(TrajectoryPoint[] trajectoryPoints) {
        // From index 8 on, each output point is the mean of the input point and its 8
        // predecessors, read from the unfiltered input so the smoothing does not compound. The
        // first 8 entries are the input objects themselves. Example: x values 0 to 8 at indices 0
        // to 8 give x = 4 at index 8.
        int size = trajectoryPoints.length;
        double meanX = 0.0;
        double meanY = 0.0;
        TrajectoryPoint[] build = new TrajectoryPoint[size];

        for (int i = 0; i < size; i++) {

            if (i > 7) {
                double sumX = 0.0;
                double sumY = 0.0;
                for (int neibor = 0; neibor < 9; neibor++) {
                    sumX = sumX + trajectoryPoints[i - neibor].coordinate.x;
                    sumY = sumY + trajectoryPoints[i - neibor].coordinate.y; /*neibor s previous Neighbor*/
                }
                meanX = sumX / 9.0;
                meanY = sumY / 9.0;
                Coordinate element = new Coordinate(meanX, meanY);
                // The timestamp is kept from the original point; only the position is averaged.
                build[i] = new TrajectoryPoint(element, trajectoryPoints[i].time);
            } else {
                build[i] = trajectoryPoints[i];
            }

        }
        return build;
    }

    public TrajectoryPoint[] medianFilter(TrajectoryPoint[] trajectoryPoints) {
        // From index 17 on, x and y are each drawn from a window of the point and its 17
        // predecessors, 18 values, sorted separately. The result pairs the value at sorted
        // position 10 of x with that of y, which may come from different input points. The first
        // 17 entries pass through unchanged.
        int size = trajectoryPoints.length;
        ArrayList<Double> xWindow = new ArrayList<>();
        ArrayList<Double> yWindow = new ArrayList<>();
        TrajectoryPoint[] build = new TrajectoryPoint[size];
        for (int i = 0; i < size; i++) {
            if (i > 16) {
                xWindow.clear();
                yWindow.clear();
                for (int neibor = 0; neibor < 18; neibor++) {
                    xWindow.add(trajectoryPoints[i - neibor].coordinate.x);
                    yWindow.add(trajectoryPoints[i - neibor].coordinate.y);
                }
                Collections.sort(xWindow);
                Collections.sort(yWindow);
                Coordinate element = new Coordinate(xWindow.get(10), yWindow.get(10));
                build[i] = new TrajectoryPoint(element, trajectoryPoints[i].time);
            } else {
                build[i] = trajectoryPoints[i];
            }
        }
        return build;
    }

    public TrajectoryPoint[] filterFlightPath(TrajectoryPoint[] points) {
        // Arrays shorter than 5 come back unchanged. Otherwise points 0 and 1 seed the trust pair
        // but are not copied to the result, which holds only later points that pass.
        if (points.length < 5) return points;
        ArrayList<TrajectoryPoint> record = new ArrayList<>();
        TrajectoryPoint trust1 = points[0];
        TrajectoryPoint trust2 = points[1];
        for (int i = 0; i < points.length; i++) {
            if (i > 1) {
                Coordinate preCoordinate = trust2.coordinate;
                double sectionDistance = points[i].coordinate.distance(preCoordinate) * 98000;
                double sectionTime = (double) (points[i].time - points[i - 1].time) / 1000;
                double sectionSpeed = sectionDistance / sectionTime;
                // The step from trust2 to point i is moved to start at trust1, so angleBetween
                // compares it with the direction from trust1 to trust2. Example: trust1 (0,0),
                // trust2 (1,0), point (2,1) gives dummy (1,1) and 0.25, so it is kept; point (0,0)
                // gives dummy (-1,0) and 1.0, so it is dropped.
                double dx = points[i].coordinate.x - trust2.coordinate.x;
                double dy = points[i].coordinate.y - trust2.coordinate.y;
                Coordinate dummy = new Coordinate(trust1.coordinate.x + dx, trust1.coordinate.y + dy);
                double angle = angleBetween(trust2.coordinate, trust1.coordinate, dummy);// range is [0,1]
                // Below 0.5 means a turn of under 90 degrees. A kept point shifts the trust pair
                // forward; a rejected one leaves the pair as it is.
                if (angle < 0.5) {
                    trust1 = trust2;
                    trust2 = points[i];
                    record.add(points[i]);
                }
            }
        }
        TrajectoryPoint[] refinedTrajectory = new TrajectoryPoint[record.size()];
        for (int i = 0; i < record.size(); i++) {
            refinedTrajectory[i] = record.get(i);
        }
        return refinedTrajectory;
    }

    /**
     * Returns the unsigned angle at tail between the rays to tip1 and tip2, divided by pi so it
     * lies in [0, 1].
     */
    public double angleBetween(Coordinate tip1, Coordinate tail, Coordinate tip2) {
        double a1 = angle(tail, tip1);
        double a2 = angle(tail, tip2);

        return (diff(a1, a2) / Math.PI);
    }

    public double angle(Coordinate from, Coordinate to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;

        // atan2 gives the direction in (-pi, pi]; coincident points give 0.
        return Math.atan2(dy, dx);
    }

    public double diff(double ang1, double ang2) {
        double delAngle;

        // The absolute difference is folded into [0, pi] so that directions on either side of the
        // -pi/pi seam compare correctly. Example: 3 and -3 differ by 6, folded to 2 pi - 6, about
        // 0.28.
        if (ang1 < ang2) {
            delAngle = ang2 - ang1;
        } else {
            delAngle = ang1 - ang2;
        }
        if (delAngle > (Math.PI)) {
            delAngle = ((2 * Math.PI) - delAngle);
        }
        return delAngle;
    }
}
