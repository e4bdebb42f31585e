/*
 * Array-backed Trajectory that keeps its points as given; the time searches need them in ascending
 * time order. Single-argument lookups return the stored point and coordinate objects themselves,
 * while the overloads taking an output object copy values into it. Interval lookup uses a binary
 * search over point times, and equality compares the point arrays element by element.
 */
package io.zennenex.lucene.geo.temporal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import com.vividsolutions.jts.geom.Coordinate;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class SimpleTrajectory implements Trajectory {
    private static final Logger log = Loggers.getLogger(SimpleTrajectory.class);

    private TrajectoryPoint[] points;
    private int size;

    /**
     * The array is kept, not copied, so later changes to it or to its points show through this
     * trajectory.
     */
    public SimpleTrajectory(TrajectoryPoint[] points) {
        points = Objects.requireNonNull(points);
        this.points = points;
        this.size = points.length;
    }

    @Override
    public Period getPeriod() {
        // Needs at least one point, and the Period constructor asserts that the first time comes
        // before the last.
        return new Period(new Instant(points[0].time), new Instant(points[size - 1].time));
    }

    @Override
    public int[] findTrajectoryByInterval(long start, long end) {
        //[startPosition, stopPosition]
        // Steps back one point unless a point lies exactly at start, so the segment entering the
        // interval is kept.
        int startPosition = searchByTime(start);
        startPosition = Math.max(startPosition < size && points[startPosition].time == start ? startPosition : startPosition - 1, 0);
        // A missed end takes the first later point, capped at the last index; with times 10, 20,
        // 30, 40, start 15 gives 1 and steps back to 0, end 35 gives 3, and the result is [0, 3].
        int stopPosition = Math.min(searchByTime(end), points.length - 1);
        // Null when start is not before end, or when the range would hold fewer than two points.
        return startPosition >= points.length || stopPosition <= 0 || start >= end ||  stopPosition - startPosition + 1 <= 1 ?
                null : new int[] {startPosition, stopPosition};
    }

    private int searchByTime(long target) {
        int left = 0;
        int right = points.length - 1;
        while (left <= right) {
            int mid = (left + right) / 2;
            if (points[mid].time == target) {
                return mid;
            } else if (points[mid].time > target) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }
        // On a miss, left is the insertion point: the first index whose time is greater than
        // target, or points.length if there is none.
        return left;
    }

    @Override
    public TrajectoryPoint getPoint(int index) {
        return points[index];
    }

    @Override
    public void getPoint(int index, TrajectoryPoint trajectoryPoint) {
        trajectoryPoint.copyOf(points[index]);
    }

    @Override
    public Coordinate getCoordinate(int index) {
        return points[index].coordinate;
    }

    @Override
    public void getCoordinate(int index, Coordinate coordinate) {
        coordinate.x = points[index].coordinate.x;
        coordinate.y = points[index].coordinate.y;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Iterator<TrajectorySegment> iterator() {
        final TrajectorySegment reuse = new TrajectorySegment();
        return new Iterator<TrajectorySegment>() {
            int index = -1;
            final int total = size - 1;

            @Override
            public boolean hasNext() {
                return index + 1 < total;
            }

            @Override
            public TrajectorySegment next() {
                reuse.index = ++index;
                // The segment points are the stored objects themselves, not copies, unlike the
                // pooled view.
                reuse.start = points[index];
                reuse.end = points[index + 1];
                return reuse;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SimpleTrajectory that = (SimpleTrajectory) o;
        return size == that.size &&
                Arrays.equals(points, that.points);
    }

    @Override
    public int hashCode() {

        int result = Objects.hash(size);
        result = 31 * result + Arrays.hashCode(points);
        return result;
    }
}
