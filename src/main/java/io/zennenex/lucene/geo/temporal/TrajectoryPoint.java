/*
 * A mutable pair of a JTS Coordinate and a long time, compared and hashed on both.
 */
package io.zennenex.lucene.geo.temporal;

import java.util.Objects;

import com.vividsolutions.jts.geom.Coordinate;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class TrajectoryPoint {
    private static final Logger log = Loggers.getLogger(TrajectoryPoint.class);

    public Coordinate coordinate;

    public long time;

    /**
     * Starts with its own Coordinate so that copyOf has one to fill; the time stays 0.
     */
    public TrajectoryPoint() {
        coordinate = new Coordinate();
    }

    /**
     * Keeps the given Coordinate object rather than a copy; with assertions on, a negative time is
     * rejected.
     */
    public TrajectoryPoint(Coordinate coordinate, long time) {
        assert time >= 0;
        this.coordinate = coordinate;
        this.time = time;
    }

    public TrajectoryPoint(double x, double y, long time) {
        this(new Coordinate(x, y), time);
    }

    /**
     * Overwrites the values in this point's own Coordinate, so the source's Coordinate is never
     * shared.
     */
    public void copyOf(TrajectoryPoint trajectoryPoint) {
        coordinate.x = trajectoryPoint.coordinate.x;
        coordinate.y = trajectoryPoint.coordinate.y;
        this.time = trajectoryPoint.time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TrajectoryPoint that = (TrajectoryPoint) o;
        return time == that.time &&
                Objects.equals(coordinate, that.coordinate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinate, time);
    }
}
