/*
 * Keeps a static table from function name to TrajectoryValueSourceMeta, which
 * TrajectoryFunctionQueryBuilder reads through getMeta. Each function is registered as two stages.
 * The outer stage reads the request params when a value source is created. The inner stage it
 * returns runs on one hit's trajectory. register wraps the pair in a factory that builds a
 * FunctionValueSource. That source's values load each document's trajectory and apply the inner
 * stage to it. Private helpers convert between trajectories, point arrays and JTS geometries.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;
import io.zennenex.elasticsearch.geo.query.util.ParamExtractor;
import io.zennenex.lucene.geo.temporal.SimpleTrajectory;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import org.elasticsearch.common.geo.builders.ShapeBuilder;

/**
 * The trajectory functions by name: each one evaluates an operation of TrajectoryFunction or
 * FindTrajectoryStop on a hit's trajectory, with the request's params. Paths and stops come back
 * as geometries (a single point as a Point), missing results as null.
 */
public final class TrajectoryValueSources {

    /**
     * Every geometry these functions return is built with the geometry factory of ShapeBuilder's
     * spatial context.
     */
    private static final GeometryFactory GEOMETRY_FACTORY = ShapeBuilder.SPATIAL_CONTEXT.getGeometryFactory();

    /**
     * Filled only by the static block and read afterwards. A name registered twice would keep its
     * later entry.
     */
    private static final Map<String, TrajectoryValueSourceMeta> METAS = new HashMap<>();

    static {
        // The three time functions share captureTime and differ only in which element of its
        // result they return. Each needs a polygon param.
        register("traj_enter_time", Types.Type.Long, captureTime(0));
        register("traj_leave_time", Types.Type.Long, captureTime(1));
        register("traj_duration", Types.Type.Long, captureTime(2));
        register("traj_interval", Types.Type.Geometry, params -> {
            // Times are read as doubles and truncated to long, so 1.9 becomes 1.
            long start = (long) new ParamExtractor(params).getDouble("start_time");
            long end = (long) new ParamExtractor(params).getDouble("end_time");
            TrajectoryFunction function = new TrajectoryFunction();
            return trajectory -> {
                int[] range = function.findTrajectoryByInterval(trajectory, start, end);
                // range holds inclusive first and last point indices, hence the +1 for
                // copyOfRange's exclusive end. For example, [2, 4] copies points 2, 3 and 4 into a
                // three-vertex LineString, and [3, 3] gives a single Point through path.
                return range == null ? null : path(Arrays.copyOfRange(points(trajectory), range[0], range[1] + 1));
            };
        });
        register("traj_point_at", Types.Type.Geometry, params -> {
            long time = (long) new ParamExtractor(params).getDouble("time");
            TrajectoryFunction function = new TrajectoryFunction();
            return trajectory -> {
                TrajectoryPoint point = function.getPointByTime(trajectory, time);
                // null when getPointByTime finds no point for that time.
                return point == null ? null : GEOMETRY_FACTORY.createPoint(point.coordinate);
            };
        });
        register("traj_outlier_filter", Types.Type.Geometry, params -> {
            // one reported velocity for every point; 0 reports none
            Double velocity = params.containsKey("velocity") ? new ParamExtractor(params).getDouble("velocity") : 0.0;
            TrajectoryFunction function = new TrajectoryFunction();
            // Builds one list entry per point: a five-point trajectory gets five copies of the
            // velocity.
            return trajectory -> path(function.filterOutlier(points(trajectory),
                    new ArrayList<>(Collections.nCopies(trajectory.size(), velocity))));
        });
        register("traj_duplicates", Types.Type.Geometry, params -> {
            TrajectoryFunction function = new TrajectoryFunction();
            return trajectory -> {
                // Only the side effect on function.duplicateSet is used here; the return value is
                // ignored.
                function.filterDuplicateShift(points(trajectory));
                List<Coordinate> coordinates = new ArrayList<>();
                for (String position : function.duplicateSet) {
                    // Each entry is split on a space; the first part becomes x and the second
                    // becomes y.
                    String[] lonLat = position.split(" ");
                    coordinates.add(new Coordinate(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])));
                }
                // With no duplicates this returns an empty MultiPoint, not null.
                return GEOMETRY_FACTORY.createMultiPoint(coordinates.toArray(new Coordinate[0]));
            };
        });
        register("traj_mean_filter", Types.Type.Geometry, params -> {
            TrajectoryFunction function = new TrajectoryFunction();
            // The filtered points go through path: no points gives null and one point gives a
            // Point.
            return trajectory -> path(function.meanFilter(points(trajectory)));
        });
        register("traj_median_filter", Types.Type.Geometry, params -> {
            TrajectoryFunction function = new TrajectoryFunction();
            return trajectory -> path(function.medianFilter(points(trajectory)));
        });
        register("traj_flight_path_filter", Types.Type.Geometry, params -> {
            TrajectoryFunction function = new TrajectoryFunction();
            return trajectory -> path(function.filterFlightPath(points(trajectory)));
        });
        register("traj_stops", Types.Type.Geometry, params -> {
            ParamExtractor extractor = new ParamExtractor(params);
            double eps = extractor.getDouble("eps");
            long minTime = (long) extractor.getDouble("min_time");
            // stop_type is upper-cased before the enum lookup, so "circle" and "CIRCLE" both work.
            // An unknown name throws IllegalArgumentException, which doToQuery reports as bad
            // params. Without the key, stop_type is POINTS.
            FindTrajectoryStop.StopType stopType = params.containsKey("stop_type")
                    ? FindTrajectoryStop.StopType.valueOf(extractor.getString("stop_type").toUpperCase(Locale.ROOT))
                    : FindTrajectoryStop.StopType.POINTS;
            FindTrajectoryStop finder = new FindTrajectoryStop();
            return trajectory -> stops(finder, trajectory, eps, minTime, stopType);
        });
        register("traj_common_stops", Types.Type.Geometry, params -> {
            ParamExtractor extractor = new ParamExtractor(params);
            double eps = extractor.getDouble("eps");
            long minTime = (long) extractor.getDouble("min_time");
            // The reference trajectory is built once per value source and shared by every hit.
            Trajectory reference = reference(extractor, params);
            FindTrajectoryStop finder = new FindTrajectoryStop();
            return trajectory -> {
                List<StopBBox> stops = new ArrayList<>();
                // Both passes run on the same finder. The reference's stops are found, tagged
                // "reference" and copied into stops before the hit's stops are found and tagged
                // "hit". The combined list then goes to findCommonStop.
                finder.findStop(reference, eps, minTime, FindTrajectoryStop.StopType.STOPBBOX);
                finder.provideStopID("reference");
                stops.addAll(finder.getStopRegionsByBBox());
                finder.findStop(trajectory, eps, minTime, FindTrajectoryStop.StopType.STOPBBOX);
                finder.provideStopID("hit");
                stops.addAll(finder.getStopRegionsByBBox());
                List<Geometry> common = new ArrayList<>();
                for (StopBBox stop : finder.findCommonStop(stops)) {
                    common.add(stop.getBbox().toPolygon());
                }
                // JTS buildGeometry gives an empty GeometryCollection for no common stops, the
                // polygon itself for one, and a MultiPolygon for several.
                return GEOMETRY_FACTORY.buildGeometry(common);
            };
        });
        register("traj_simplify_stop", Types.Type.Geometry, params -> {
            // The polygon is parsed and checked once, when the value source is created.
            Polygon polygon = polygon(params);
            FindTrajectoryStop finder = new FindTrajectoryStop();
            return trajectory -> {
                SimpleTrajectory simplified = finder.simplifyPointsInKnownStop(trajectory, polygon);
                // null when simplifyPointsInKnownStop returns null; an empty result also becomes
                // null through path.
                return simplified == null ? null : path(points(simplified));
            };
        });
    }

    private TrajectoryValueSources() {
    }

    /**
     * The function registered under name, or null.
     */
    public static TrajectoryValueSourceMeta getMeta(String name) {
        // Returns null for an unknown name, which doToQuery turns into an "unknown trajectory
        // function" error.
        return METAS.get(name);
    }

    private static void register(String name, Types.Type type, Function<Map<String, Object>, Function<Trajectory, Object>> function) {
        // Each call of the factory applies the outer stage to params again, so bad params fail at
        // creation time. The source keeps name and params because its equality rests on them.
        METAS.put(name, new TrajectoryValueSourceMeta(name, type, params -> new FunctionValueSource(name, params, function.apply(params))));
    }

    /**
     * captureTime against the param polygon: index 0 the enter time, 1 the leave time, 2 the
     * duration; -1 when unknown.
     */
    private static Function<Map<String, Object>, Function<Trajectory, Object>> captureTime(int index) {
        return params -> {
            TrajectoryFunction function = new TrajectoryFunction(polygon(params));
            // Picks one element of the array that captureTime returns for the hit's trajectory.
            return trajectory -> function.captureTime(trajectory)[index];
        };
    }

    private static Polygon polygon(Map<String, Object> params) {
        // ParamExtractor is given both the "polygon" key and the "format" key. Any geometry other
        // than a Polygon is rejected with IllegalArgumentException.
        Geometry geometry = new ParamExtractor(params).getGeometry("polygon", "format");
        if (!(geometry instanceof Polygon)) {
            throw new IllegalArgumentException("param[polygon] is not a polygon: " + geometry);
        }
        return (Polygon) geometry;
    }

    /**
     * The track in reference_path (WKT LineString) with one time per vertex in reference_times.
     */
    private static Trajectory reference(ParamExtractor extractor, Map<String, Object> params) {
        Geometry path = extractor.getGeometry("reference_path", "format");
        List<?> times = (List<?>) params.get("reference_times");
        // Needs one time per vertex: a four-vertex LineString needs four entries in
        // reference_times. Each time may be any Number and is cut to a long.
        if (!(path instanceof LineString) || times == null || times.size() != path.getNumPoints()) {
            throw new IllegalArgumentException("param[reference_path] must be a LineString with one time per point in param[reference_times]");
        }
        TrajectoryPoint[] points = new TrajectoryPoint[times.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new TrajectoryPoint(((LineString) path).getCoordinateN(i), ((Number) times.get(i)).longValue());
        }
        return new SimpleTrajectory(points);
    }

    private static Geometry stops(FindTrajectoryStop finder, Trajectory trajectory, double eps, long minTime,
                                  FindTrajectoryStop.StopType stopType) {
        // For POINTS, ranges is read as a flat list of inclusive index pairs. For example, {3, 5,
        // 9, 9} becomes a MultiPoint of points 3 to 5 and a MultiPoint of point 9 alone.
        int[] ranges = finder.findStop(trajectory, eps, minTime, stopType);
        List<Geometry> stops = new ArrayList<>();
        switch (stopType) {
            case POINTS:
                for (int i = 0; i < ranges.length; i += 2) {
                    Coordinate[] coordinates = new Coordinate[ranges[i + 1] - ranges[i] + 1];
                    for (int j = 0; j < coordinates.length; j++) {
                        coordinates[j] = trajectory.getCoordinate(ranges[i] + j);
                    }
                    stops.add(GEOMETRY_FACTORY.createMultiPoint(coordinates));
                }
                break;
            case CIRCLE:
                stops.addAll(finder.getStopRegions());
                break;
            case POLYGON:
                // Hulls that are null are dropped, so the collection holds only real polygons.
                finder.getStopHull().stream().filter(Objects::nonNull).forEach(stops::add);
                break;
            // Covers STOPBBOX and any other stop type, each stop becoming its bounding box as a
            // polygon.
            default:
                finder.getStopRegionsByBBox().forEach(stop -> stops.add(stop.getBbox().toPolygon()));
        }
        // Always returns a GeometryCollection, which is empty when no stops were found.
        return GEOMETRY_FACTORY.createGeometryCollection(stops.toArray(new Geometry[0]));
    }

    private static TrajectoryPoint[] points(Trajectory trajectory) {
        TrajectoryPoint[] points = new TrajectoryPoint[trajectory.size()];
        for (int i = 0; i < points.length; i++) {
            // A fresh TrajectoryPoint per index, filled by getPoint, so no two array entries share
            // an object.
            points[i] = new TrajectoryPoint();
            trajectory.getPoint(i, points[i]);
        }
        return points;
    }

    private static Geometry path(TrajectoryPoint[] points) {
        // An empty point array gives null, which reaches the hit as a missing value.
        if (points.length == 0) {
            return null;
        }
        Coordinate[] coordinates = new Coordinate[points.length];
        for (int i = 0; i < points.length; i++) {
            // Copies each coordinate, so the geometry does not share Coordinate objects with the
            // points.
            coordinates[i] = new Coordinate(points[i].coordinate);
        }
        // One coordinate becomes a Point, because a JTS LineString needs zero or at least two
        // points.
        return coordinates.length == 1 ? GEOMETRY_FACTORY.createPoint(coordinates[0]) : GEOMETRY_FACTORY.createLineString(coordinates);
    }

    /**
     * A registered function of a hit's trajectory; two are equal when name and params are.
     */
    static final class FunctionValueSource extends BaseTrajectoryValueSource {
        private final String name;
        private final Map<String, Object> params;
        private final Function<Trajectory, Object> function;

        FunctionValueSource(String name, Map<String, Object> params, Function<Trajectory, Object> function) {
            this.name = name;
            this.params = params;
            this.function = function;
            // init runs only after name, params and function have been assigned.
            init();
        }

        @Override
        protected BaseTrajectoryFunctionValues createTrajectoryFunctionValues() {
            return new BaseTrajectoryFunctionValues() {
                @Override
                public Object objectVal(int doc) {
                    // Loads the document's trajectory through the inherited trajectoryLoader and
                    // applies the inner stage to it.
                    return function.apply(trajectoryLoader.getTrajectory(doc));
                }

                @Override
                public String strVal(int doc) {
                    Object value = objectVal(doc);
                    // A missing value stays null instead of becoming the string "null".
                    return value == null ? null : value.toString();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }
            };
        }

        @Override
        protected TrajectoryValueSourceMeta getMeta() {
            // The meta is looked up again by name in the shared table rather than stored on the
            // source.
            return METAS.get(name);
        }

        @Override
        public boolean equals(Object o) {
            // The function object is not compared, since it is built from name and params.
            return super.equals(o) && name.equals(((FunctionValueSource) o).name) && params.equals(((FunctionValueSource) o).params);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), name, params);
        }
    }
}
