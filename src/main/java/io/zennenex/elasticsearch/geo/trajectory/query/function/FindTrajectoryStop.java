/*
 * Detects stops in a trajectory: stretches whose points lie within a path-distance budget and span
 * at least a minimum time. findStop visits points slowest first and grows a neighbourhood around
 * each unmarked point with getNeighbourhood. It widens the ends until they no longer move, marks
 * the accepted points and, depending on StopType, records a circle, convex hull or padded box per
 * stop, read back through the getters. findCommonStop clusters overlapping boxes from different
 * trajectories, tagged by provideStopID, into shared stops, and simplifyPointsInKnownStop removes
 * points inside a known stop region. Scratch objects, marks and result lists are instance fields
 * reused by every call, so calls on one instance must not overlap.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.index.common.BBox;
import com.vividsolutions.jts.algorithm.locate.IndexedPointInAreaLocator;
import io.zennenex.lucene.geo.temporal.SimpleTrajectory;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import com.vividsolutions.jts.algorithm.ConvexHull;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;

public class FindTrajectoryStop {

    static private final Logger log = Loggers.getLogger(FindTrajectoryStop.class);
    /**
     * Padding in coordinate units added on each side of a STOPBBOX box, so a box spanning x 10.000
     * to 10.002 becomes 9.9995 to 10.0025.
     */
    private double overlapFactor = 0.0005;
    public static enum StopType {
        POINTS,      /*给定当前停留区间的轨迹点*/
        CIRCLE,      /*以停留区间中间点为圆心的缓冲圆*/
        POLYGON,     /*停留区间轨迹点的凸包*/
        STOPBBOX     /*找到当前最小外接矩形*/
    }

    /**
     * These scratch objects are overwritten by getNeighbourhood, getSpeed, findStop and
     * generateConvexHull, so a value read into them lasts only until the next such call.
     */
    private Coordinate c1 = new Coordinate();
    private Coordinate c2 = new Coordinate();
    private TrajectoryPoint t1 = new TrajectoryPoint();
    private TrajectoryPoint t2 = new TrajectoryPoint();
    /**
     * Per-side state of the running getNeighbourhood: the path length walked so far and whether
     * that side may still move, with index 0 for left and 1 for right.
     */
    private double[] sumDistances = {0, 0};
    private boolean[] rangeProceed = new boolean[2];
    /**
     * Indices already assigned to a stop; such points are skipped as seeds and block neighbourhood
     * growth.
     */
    private BitSet marked = new BitSet();

    /**
     * Circles (CIRCLE), padded boxes (STOPBBOX) and convex hulls (POLYGON) of the stops found by
     * the latest findStop call.
     */
    private List<Polygon> stopRegions = new ArrayList<>();
    private List<StopBBox> stopRegionsByBBox = new ArrayList<>();
    private List<Polygon> stopHull = new ArrayList<>();

    /**
     * @param trajectory      轨迹
     * @param epsMeters       阈值
     * @param minTimeMiliSecs 最小时间长度
     * @param stopType        停留区域类型
     * @return 每个停留区间的起止下标，依次成对排列
     */
    public int[] findStop(Trajectory trajectory, double epsMeters, long minTimeMiliSecs, StopType stopType) {
        // Clears the marks and the circle, hull and box results left by a previous call.
        marked.clear();
        stopRegions.clear();
        stopRegionsByBBox.clear();
        stopHull.clear();
        ArrayList<Integer> output = new ArrayList<>();
        // Slowest points seed first, so a stop forms around the slowest point before faster points
        // nearby can claim its range.
        for (int idx : sortIndicesBySpeed(trajectory)) {
            if (marked.get(idx)) continue;
            // Example: with eps 10 and points 4 apart, a seed at 5 reaches 3 and 7, since a third
            // step on either side would total 12.
            int[] neighbourhood = getNeighbourhood(trajectory, idx, epsMeters);
            int rangeSize = neighbourhood[1] - neighbourhood[0];
            // make sure the stop contains at least two trajectory points
            if (rangeSize >= 1) {
                trajectory.getPoint(neighbourhood[0], t1);
                trajectory.getPoint(neighbourhood[1], t2);
                long corePointDuration = t2.time - t1.time;
                if (corePointDuration >= minTimeMiliSecs) {
                    // expand and fix left and right separately
                    boolean[] rangeCanGrow = new boolean[]{true, true};
                    while (rangeCanGrow[0] || rangeCanGrow[1]) {
                        for (int i = 0; i < 2; i++) {
                            if (rangeCanGrow[i]) {
                                // Each end is regrown from its own index with a fresh distance
                                // budget, and only that side's bound is taken, so the range keeps
                                // extending while the next steps stay within eps of the current
                                // end; the loop ends once neither side moves.
                                int[] newHood = getNeighbourhood(trajectory, neighbourhood[i], epsMeters);
                                if (newHood[i] != neighbourhood[i]) {
                                    neighbourhood[i] = newHood[i];
                                } else {
                                    rangeCanGrow[i] = false;
                                }
                            }
                        }
                    }
                    trajectory.getPoint(neighbourhood[0], t1);
                    trajectory.getPoint(neighbourhood[1], t2);
                    long neighbourhoodDeltaTime = t2.time - t1.time;
                    // The duration test is repeated on the widened range before anything is marked
                    // or recorded.
                    if (neighbourhoodDeltaTime >= minTimeMiliSecs) {
                        double bboxMinX = Double.MAX_VALUE;
                        double bboxMinY = Double.MAX_VALUE;
                        double bboxMaxX = -Double.MAX_VALUE;
                        double bboxMaxY = -Double.MAX_VALUE;
                        // Marks every point of the inclusive range so later seeds and
                        // neighbourhoods cannot reuse them, and collects the bounding box of their
                        // coordinates.
                        for (int i = neighbourhood[0];i< neighbourhood[1] + 1; i++) {
                            marked.set(i);
                            trajectory.getCoordinate(i,c1);
                            if (c1.x < bboxMinX) bboxMinX = c1.x;
                            if (c1.x > bboxMaxX) bboxMaxX = c1.x;
                            if (c1.y < bboxMinY) bboxMinY = c1.y;
                            if (c1.y > bboxMaxY) bboxMaxY = c1.y;
                        }
                        // Each stop contributes its start and end index as a pair, in the order
                        // stops are found, which follows seed speed rather than position.
                        output.add(neighbourhood[0]);
                        output.add(neighbourhood[1]);
                        if (stopType == StopType.CIRCLE) {
                            // The centre is the point at the middle index rounded down, e.g. 4 for
                            // range 3 to 6; the radius is the larger straight distance to either
                            // end, so both ends lie on or inside the circle.
                            Coordinate middle = trajectory.getCoordinate((neighbourhood[0] + neighbourhood[1]) / 2);
                            Coordinate leftBound = trajectory.getCoordinate(neighbourhood[0]);
                            Coordinate rightBound = trajectory.getCoordinate(neighbourhood[1]);
                            double radius = Math.max(middle.distance(leftBound), middle.distance(rightBound));
                            stopRegions.add(getRoundBuffer(middle, radius));
                        } else if (stopType == StopType.POLYGON) {
                            Polygon stopRegion = generateConvexHull(trajectory, neighbourhood[0], neighbourhood[1]);
                            stopHull.add(stopRegion);
                        } else if (stopType == StopType.STOPBBOX && bboxMinX!= bboxMaxX && bboxMinY != bboxMaxY) {
                           BBox representStop = new BBox(bboxMinX - overlapFactor, bboxMinY - overlapFactor,bboxMaxX + overlapFactor,bboxMaxY + overlapFactor);
                            StopBBox stopBBox = new StopBBox(representStop);
                            stopRegionsByBBox.add(stopBBox);
                        }
                    }
                }
            }
        }
        int[] result = new int[output.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = output.get(i);
        }
        return result;
    }

    /**
     * 为已找到的BBox停留区域设置所属轨迹ID
     */
    public void provideStopID(String id) {
        // Applies to the boxes of the latest findStop; it must be called before findCommonStop,
        // which compares trajectory IDs.
        for (StopBBox box: stopRegionsByBBox) {
            box.setTrajectoryID(id);
        }
    }

    private void refreshIndices(int idx, int lastIdx) {
        sumDistances[0] = 0;
        sumDistances[1] = 0;

        rangeProceed[0] = idx - 1 >= 0;
        rangeProceed[1] = idx + 1 <= lastIdx;
    }

    /**
     * Walks outward from idx one point at a time, alternating left and right, adding each step's
     * coordinate distance to that side's total. A side stops at the trajectory end, at a marked
     * point, or when its total would exceed eps. Returns the inclusive bounds {left, right}, or
     * {idx, idx} when idx is marked.
     */
    private int[] getNeighbourhood(Trajectory trajectory, int idx, double epsMeters) {
        int[] rangeIndices = new int[]{idx, idx};
        if (marked.get(idx)) return rangeIndices;

        int lastIdx = trajectory.size() - 1;
        // Resets the per-side totals and disables a side that has no neighbour, e.g. the left side
        // at idx 0.
        refreshIndices(idx, lastIdx);

        while (rangeProceed[0] || rangeProceed[1]) {
            for (int i = 0; i < 2; i++) {
                if (rangeProceed[i]) {
                    boolean isLeft = i == 0;
                    int curIdx = rangeIndices[i];
                    int movedIdx = curIdx + (isLeft ? -1 : 1);

                    trajectory.getCoordinate(curIdx, c1);
                    trajectory.getCoordinate(movedIdx, c2);
                    double dist = c1.distance(c2);
                    double totalDistance = sumDistances[i] + dist;
                    if (totalDistance <= epsMeters && !marked.get(movedIdx)) {
                        rangeIndices[i] = movedIdx;
                        sumDistances[i] = totalDistance;
                        rangeProceed[i] = isLeft ? movedIdx - 1 >= 0 : movedIdx + 1 <= lastIdx;
                    } else {
                        rangeProceed[i] = false;
                    }
                }
            }
        }
        return rangeIndices;
    }

    private Polygon generateConvexHull(Trajectory trajectory, int left, int right) {
        int size = right - left + 1;
        Coordinate[] coordinates = new Coordinate[size];
        for (int pivot = 0; pivot < size; pivot++){
            trajectory.getCoordinate(left++,c1);
            coordinates[pivot] = new Coordinate(c1);
        }
        Geometry convexHull = new ConvexHull(coordinates, ShapeBuilder.SPATIAL_CONTEXT.getGeometryFactory()).getConvexHull();
        // Collinear or repeated points give a non-polygon hull, which is returned as null.
        if (convexHull instanceof Polygon) {
            return (Polygon) convexHull;
        } else {
            return null;
        }
    }

    private Polygon getRoundBuffer(Coordinate coordinate, double radius) {
        GeometryFactory factory = ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().getGeometryFactory();
        Point pointGeom = factory.createPoint(coordinate);
        return (Polygon) pointGeom.buffer(radius);
    }

    private int[] sortIndicesBySpeed(Trajectory trajectory) {
        int[] indices = new int[trajectory.size()];
        for (int i = 0; i < indices.length; i++) indices[i] = i;
        // The boxed sort is stable, so points of equal speed, such as index 0 and others at speed
        // 0, keep index order.
        indices = Arrays.stream(indices).boxed().sorted
                (Comparator.comparingDouble(idx -> getSpeed(trajectory, idx))).mapToInt(i -> i).toArray();
        return indices;
    }

    private double getSpeed(Trajectory trajectory, int i) {
        // Speed is the step distance from the previous point divided by the elapsed milliseconds;
        // the first point has no predecessor and counts as 0.
        if (i == 0) return 0;
        trajectory.getPoint(i, t2);
        trajectory.getPoint(i - 1, t1);
        long deltaTimeMillis = t2.time - t1.time;
        double dist = t2.coordinate.distance(t1.coordinate);
        return dist / deltaTimeMillis;
    }

    public List<Polygon> getStopRegions() {
        return stopRegions;
    }

    public List<StopBBox> getStopRegionsByBBox() {
        return stopRegionsByBBox;
    }

    public List<Polygon> getStopHull() {
        return stopHull;
    }

    /**
     *  simplify == extract trajectory from stay area
     *  保留停留区间的首尾两点，删除其间的轨迹点
     * @param trajectory  原轨迹
     * @param polygon     基于轨迹生成的停留凸包多边形区域
     * @return 简化后的轨迹，没有可删除的点时返回null
     */
    public SimpleTrajectory simplifyPointsInKnownStop(Trajectory trajectory, Polygon polygon) {
        // Two scans: the first finds the first point strictly inside the polygon, and the second
        // continues from there to the first point outside it. A boundary point can neither start
        // nor end the stay.
        IndexedPointInAreaLocator locator  = new IndexedPointInAreaLocator(polygon);
        TrajectoryPoint point = new  TrajectoryPoint();
        int pivot = 0;
        int[] record = new int[]{-1,-1};
        for (;pivot < trajectory.size(); pivot ++){
            trajectory.getPoint(pivot,point);
            if (Location.INTERIOR == locator.locate(point.coordinate)){
                record[0] = pivot;
                break;
            }
        }
        for (;pivot < trajectory.size(); pivot ++){
            trajectory.getPoint(pivot,point);
            if (Location.EXTERIOR == locator.locate(point.coordinate)){
                record[1] = pivot;
                break;
            }
        }
        // Example: first inside at 3 and first outside at 8 give an interval of 4, so the stay
        // ends at 7; with no outside point, it ends at the last index.
        int stayInterval = 0;
        if ( record[0] != -1 ){
            if (record[1] == -1)
                stayInterval = trajectory.size() - 1 - record[0];
            else stayInterval = record[1] - 1 - record[0];
        }
        if (stayInterval > 0){
            int startStopPoint = record[0];
            int endStopPoint = record[0] + stayInterval;
            SimpleTrajectory refinedTrajectory = generateModifiedTrajectory(trajectory, startStopPoint, endStopPoint);
            if (refinedTrajectory != null) return refinedTrajectory;
        }
        return null;
    }

    /**
     * Keeps start and end and drops every point strictly between them. With start 3 and end 7,
     * points 4 to 6 go and the result has three fewer points. Returns null when nothing lies
     * between.
     */
    private SimpleTrajectory generateModifiedTrajectory(Trajectory trajectory, int start, int end) {
        int deleteBegin = start + 1;
        int deleteEnd = end - 1;
        if (deleteEnd - deleteBegin < 0) return null;
        int size = trajectory.size() - (deleteEnd - deleteBegin + 1);
        TrajectoryPoint[] recordPoints = new TrajectoryPoint[size];
        int pivot = 0;
        for (int i = 0; i < trajectory.size(); i++){
            if (i < deleteBegin || i > deleteEnd )
                recordPoints[pivot++] = trajectory.getPoint(i);
        }
        return new SimpleTrajectory(recordPoints);
    }

    private double calculateMean(Trajectory trajectory) {
        double sum = 0.0;
        double mean = 0.0;
        int size = trajectory.size();
        for (int piv = 1; piv < size - 1; piv++){
            double distance = trajectory.getCoordinate(piv - 1).distance(trajectory.getCoordinate(piv));
            sum += distance;
        }
        return sum / size;
    }

    private double calculateMin(Trajectory trajectory) {
        double min = Double.MAX_VALUE;
        int size = trajectory.size();
        for (int piv = 1; piv < size - 1; piv++){
            double distance = trajectory.getCoordinate(piv - 1).distance(trajectory.getCoordinate(piv));
            if (distance < min) min = distance;
        }
        return min;
    }

    /**
     * Indexes into the list passed to the running findCommonStop. A set bit marks a stop already
     * placed in a cluster.
     */
    private BitSet processStops = new BitSet();

    /**
     * clustering the same stops area in different trajectories and return representative stops
     */
    public List<StopBBox> findCommonStop(List<StopBBox> stops) {
        // Each unvisited stop seeds a cluster. A depth-first walk then pulls in, transitively,
        // every unvisited stop whose box intersects a popped stop's box and that comes from a
        // different trajectory. A seed that gathers nothing yields no result, so the output holds
        // only areas shared by at least two stops.
        List<StopBBox> result = new ArrayList<>();
        Stack<StopBBox> record = new Stack<>();
        processStops.clear();
        for (int i = 0; i < stops.size(); i++) {
            if (!processStops.get(i)) {
                processStops.set(i);
                record.push(stops.get(i));
                List<StopBBox> cluster = new ArrayList<>();

                // DFS over overlapping stops of other trajectories
                while (!record.empty()) {
                    StopBBox seed = record.pop();
                    List<StopBBox> candidates = getOverlapNeighbors(seed, stops);
                    for (StopBBox box: candidates) {
                        record.push(box);
                        cluster.add(box);
                    }
                }
                if (cluster.size() > 0) {
                    // The seed itself is added last, so it joins the merged box and the member
                    // list like any neighbour.
                    cluster.add(stops.get(i));
                    StopBBox sharedStop = mergeAtomStop(cluster);
                    result.add(sharedStop);
                }
                record.clear();
            }
        }
        return result;
    }

    /**
     *
     * @param element 给定参照的个体
     * @param stops 集合个体
     * @return 与参照个体重叠、属于其他轨迹且尚未处理的个体
     */
    private List<StopBBox> getOverlapNeighbors(StopBBox element, List<StopBBox> stops) {
        List<StopBBox> overlap = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++) {
            // Skips stops already placed, including the one being expanded, so each stop joins at
            // most one cluster.
            if (processStops.get(i)) continue;
            if (!element.getBbox().disjoint(stops.get(i).getBbox())) {
                // Overlap alone is not enough: stops from the element's own trajectory are left
                // unvisited here, though another cluster member from a different trajectory may
                // still reach them.
                if(element.getTrajectoryID().equals(stops.get(i).getTrajectoryID())) continue;
                processStops.set(i);
                overlap.add(stops.get(i));
            }
        }
        return overlap;
    }

    private double computeOverlapRate(BBox a, BBox b) {
        double sizeA = (a.maxX - a.minX) * (a.maxY - a.minY);
        double sizeB = (b.maxX - b.minX) * (b.maxY - b.minY);

        double xmin = Math.max(a.minX, b.minX);
        double ymin = Math.max(a.minY, b.minY);
        double xmax = Math.min(a.maxX, b.maxX);
        double ymax = Math.min(a.maxY, b.maxY);

        double width = xmax - xmin;
        double height = ymax - ymin;

        if (width <= 0 || height <= 0) return 0;
        return (width * height)/(sizeA + sizeB);
    }

    // 将重叠的BBox合并为一个共享停留区域
    private StopBBox mergeAtomStop(List<StopBBox> cluster) {
        StopBBox sharedStop = new StopBBox(new BBox());
        // Starts from a copy of the first member's box; expandTo then grows it over each member,
        // and every member and its trajectory ID are recorded on the shared stop.
        sharedStop.getBbox().copyOf(cluster.get(0).getBbox());
        for (StopBBox box : cluster) {
            sharedStop.getPersonalStops().add(box);
            sharedStop.getBbox().expandTo(box.getBbox());
            sharedStop.getShipsID().add(box.getTrajectoryID());
        }
        return sharedStop;
    }
}
