/*
 * Read access shared by array-backed and pooled trajectories: time period, interval lookup
 * returning an inclusive index pair or null, point and coordinate access, and iteration over
 * consecutive segments.
 */
package io.zennenex.lucene.geo.temporal;

import com.vividsolutions.jts.geom.Coordinate;

public interface Trajectory extends Iterable<TrajectorySegment> {
    public Period getPeriod();

    public int[] findTrajectoryByInterval(long start, long end);

    public int size();

    public TrajectoryPoint getPoint(int index);

    public void getPoint(int index, TrajectoryPoint trajectoryPoint);

    public Coordinate getCoordinate(int index);

    public void getCoordinate(int index, Coordinate coordinate);
}
