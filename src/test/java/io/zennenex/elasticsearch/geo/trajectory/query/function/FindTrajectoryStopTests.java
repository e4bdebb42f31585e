package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.test.ESTestCase;

public class FindTrajectoryStopTests extends ESTestCase {

    private static StopBBox stop(String trajectory, double minX, double minY, double maxX, double maxY) {
        StopBBox stop = new StopBBox(new BBox(minX, minY, maxX, maxY));
        stop.setTrajectoryID(trajectory);
        return stop;
    }

    public void testCommonStopsOnEveryCall() {
        FindTrajectoryStop finder = new FindTrajectoryStop();
        List<StopBBox> stops = Arrays.asList(stop("a", 0, 0, 2, 2), stop("b", 1, 1, 3, 3), stop("a", 10, 10, 11, 11));
        for (int call = 0; call < 2; call++) {
            List<StopBBox> common = finder.findCommonStop(stops);
            assertEquals(1, common.size());
            assertEquals(new BBox(0, 0, 3, 3), common.get(0).getBbox());
            assertEquals(2, common.get(0).getShipsID().size());
        }
    }
}
