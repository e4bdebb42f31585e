/*
 * Checks FindTrajectoryStop on hand-built inputs whose answers can be worked out by hand. Each
 * test calls the same finder twice and expects identical results, so neither the common-stop list
 * nor the stop hull may carry over from an earlier call.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.temporal.SimpleTrajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.test.ESTestCase;

public class FindTrajectoryStopTests extends ESTestCase {

    /**
     * Wraps a box as a StopBBox owned by the given trajectory id.
     */
    private static StopBBox stop(String trajectory, double minX, double minY, double maxX, double maxY) {
        StopBBox stop = new StopBBox(new BBox(minX, minY, maxX, maxY));
        stop.setTrajectoryID(trajectory);
        return stop;
    }

    public void testCommonStopsOnEveryCall() {
        FindTrajectoryStop finder = new FindTrajectoryStop();
        // The boxes of a and b overlap and merge into (0 0, 3 3) with two owners. a's far box has
        // no other trajectory beside it, so it forms no common stop.
        List<StopBBox> stops = Arrays.asList(stop("a", 0, 0, 2, 2), stop("b", 1, 1, 3, 3), stop("a", 10, 10, 11, 11));
        for (int call = 0; call < 2; call++) {
            List<StopBBox> common = finder.findCommonStop(stops);
            assertEquals(1, common.size());
            assertEquals(new BBox(0, 0, 3, 3), common.get(0).getBbox());
            assertEquals(2, common.get(0).getShipsID().size());
        }
    }

    public void testPolygonStopsOnEveryCall() {
        FindTrajectoryStop finder = new FindTrajectoryStop();
        // Points 1..4 stay inside a 0.1 by 0.1 square for 3000 ms. Point 0 is 1 away from point 1
        // and point 5 is far off, both beyond eps 0.5.
        SimpleTrajectory trajectory = new SimpleTrajectory(new TrajectoryPoint[]{new TrajectoryPoint(0, 0, 0),
            new TrajectoryPoint(1, 0, 1000), new TrajectoryPoint(1.1, 0, 2000), new TrajectoryPoint(1.1, 0.1, 3000),
            new TrajectoryPoint(1, 0.1, 4000), new TrajectoryPoint(5, 5, 5000)});
        for (int call = 0; call < 2; call++) {
            // The result holds start and end indices in pairs: one stop spanning points 1 to 4,
            // whose 3000 ms exceeds the 2000 minimum.
            assertArrayEquals(new int[]{1, 4}, finder.findStop(trajectory, 0.5, 2000, FindTrajectoryStop.StopType.POLYGON));
            assertEquals(1, finder.getStopHull().size());
            // The hull of those four points is the square 0.1 × 0.1 = 0.01.
            assertEquals(0.01, finder.getStopHull().get(0).getArea(), 1e-9);
        }
    }
}
