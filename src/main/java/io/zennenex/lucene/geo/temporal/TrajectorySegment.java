/*
 * Two consecutive trajectory points and the index of the first one, filled in by trajectory
 * iterators that reuse one instance across calls.
 */
package io.zennenex.lucene.geo.temporal;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TrajectorySegment {
    private static final Logger log = Loggers.getLogger(TrajectorySegment.class);

    public int index;

    public TrajectoryPoint start;
    public TrajectoryPoint end;

    public TrajectorySegment() {

    }

    public TrajectorySegment(int index, TrajectoryPoint start, TrajectoryPoint end) {
        this.index = index;
        this.start = start;
        this.end = end;
    }
}
