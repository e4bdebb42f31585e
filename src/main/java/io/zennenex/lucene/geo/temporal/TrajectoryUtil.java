/*
 * Compares two trajectories point by point and returns false as soon as their sizes differ or any
 * pair of points at the same index is unequal.
 */
package io.zennenex.lucene.geo.temporal;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TrajectoryUtil {
    private static final Logger log = Loggers.getLogger(TrajectoryUtil.class);

    private TrajectoryUtil() {
    }

    public static boolean trajectoryEquals(Trajectory trajectory1, Trajectory trajectory2) {
        int size1 = trajectory1.size(), size2 = trajectory2.size();
        if (size1 != size2) return false;

        // Two scratch points are allocated once and refilled by getPoint on each pass, so the loop
        // creates no objects per index.
        TrajectoryPoint trajectoryPoint1 = new TrajectoryPoint();
        TrajectoryPoint trajectoryPoint2 = new TrajectoryPoint();
        for (int i = 0; i < size1; i++) {
            trajectory1.getPoint(i, trajectoryPoint1);
            trajectory2.getPoint(i, trajectoryPoint2);
            if(!trajectoryPoint1.equals(trajectoryPoint2)) return false;
        }
        return true;
    }
}
