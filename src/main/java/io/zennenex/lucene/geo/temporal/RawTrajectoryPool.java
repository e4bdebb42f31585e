/*
 * Holds many trajectories in shared column storage: the x, y and time of every point live in three
 * paged arrays, and each stored trajectory is an index into the parallel offsets and sizes arrays,
 * which give where its points begin and how many there are. Trajectories are added through the
 * single Loader by calling start, then appendPoint once per point, then finish, which returns the
 * new index. get(index) points the single BufferedTrajectory view at that slice and returns it, so
 * each call redirects every earlier result of get. clear rewinds the counters but keeps allocated
 * pages and arrays.
 */
package io.zennenex.lucene.geo.temporal;

import java.util.Iterator;

import com.vividsolutions.jts.geom.Coordinate;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.ArrayUtil;
import org.elasticsearch.common.logging.Loggers;

public class RawTrajectoryPool {
    private static final Logger log = Loggers.getLogger(RawTrajectoryPool.class);

    private static final int DEFAULT_SIZE = 1024;

    /**
     * Growable long array split into pages of 1024 values, so growth adds pages instead of copying
     * every value; a position maps to page position >> 10 and slot position & 1023, so 2050 lands
     * on page 2, slot 2.
     */
    static class PagedLongArray {
        private static final int PAGE_SHIFT = 10;
        static final int PAGE_SIZE = 1 << PAGE_SHIFT;
        private static final int PAGE_MASK = PAGE_SIZE - 1;

        private long[][] buffer;
        private int position;
        private int pageLimit;

        public PagedLongArray() {
            buffer = new long[1][PAGE_SIZE];
            position = 0;
            pageLimit = 1;
        }

        /**
         * Returns the position just written, so positions run 0, 1, 2 and so on from the last
         * clear.
         */
        public int put(long value) {
            int pageIndex = position >> PAGE_SHIFT;
            int pageOffset = position & PAGE_MASK;
            ensureCapacity(pageIndex);
            buffer[pageIndex][pageOffset] = value;
            return position++;
        }

        /**
         * Positions are not checked against the fill count; only offsets below it hold values
         * written since the last clear.
         */
        public long get(int offset) {
            int pageIndex = offset >> PAGE_SHIFT;
            int pageOffset = offset & PAGE_MASK;
            return buffer[pageIndex][pageOffset];
        }

        public void clear() {
            position = 0;
        }

        // Like Arrays.binarySearch but supports paged arrays.
        public static int binarySearch(PagedLongArray array, int fromIndex, int toIndex, long key) {
            int low = fromIndex;
            int high = toIndex - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                long midVal = array.get(mid);

                if (midVal < key) {
                    low = mid + 1;
                } else if (midVal > key) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            return -(low + 1);  // key not found.
        }

        private void ensureCapacity(int pageIndex) {
            if (pageIndex >= pageLimit) {
                // ArrayUtil.grow may over-allocate, so every new slot up to buffer.length gets a
                // page and pageLimit counts them all.
                buffer = ArrayUtil.grow(buffer, pageIndex + 1);
                for (int i = pageLimit; i < buffer.length; ++i) {
                    buffer[i] = new long[PAGE_SIZE];
                }
                pageLimit = buffer.length;
            }
        }
    }

    /**
     * Same paging as PagedLongArray, holding doubles for the x and y columns.
     */
    static class PagedDoubleArray {
        private static final int PAGE_SHIFT = 10;
        static final int PAGE_SIZE = 1 << PAGE_SHIFT;
        private static final int PAGE_MASK = PAGE_SIZE - 1;

        private double[][] buffer;
        private int position;
        private int pageLimit;

        public PagedDoubleArray() {
            buffer = new double[1][PAGE_SIZE];
            position = 0;
            pageLimit = 1;
        }

        public int put(double value) {
            int pageIndex = position >> PAGE_SHIFT;
            int pageOffset = position & PAGE_MASK;
            ensureCapacity(pageIndex);
            buffer[pageIndex][pageOffset] = value;
            return position++;
        }

        public double get(int offset) {
            int pageIndex = offset >> PAGE_SHIFT;
            int pageOffset = offset & PAGE_MASK;
            return buffer[pageIndex][pageOffset];
        }

        public void clear() {
            position = 0;
        }

        private void ensureCapacity(int pageIndex) {
            if (pageIndex >= pageLimit) {
                buffer = ArrayUtil.grow(buffer, pageIndex + 1);
                for (int i = pageLimit; i < buffer.length; ++i) {
                    buffer[i] = new double[PAGE_SIZE];
                }
                pageLimit = buffer.length;
            }
        }
    }

    /**
     * Inner class that writes straight into the pool's columns and counters; one trajectory must
     * be finished before the next one is started.
     */
    public class Loader {
        private int currentSize;
        private int offset;

        public Loader() {
            currentSize = 0;
            offset = 0;
        }

        public void start() {
            currentSize = 0;
            // Makes slot position exist in offsets and sizes before finish writes to it.
            offsets = ArrayUtil.grow(offsets, position + 1);
            sizes = ArrayUtil.grow(sizes, position + 1);
            assert xArray.position == yArray.position && xArray.position == timeArray.position;
            // The three columns advance in lockstep, so the x position is where this trajectory's
            // first point will land.
            offset = xArray.position;
        }

        public void appendPoint(TrajectoryPoint trajectoryPoint) {
            int positionInXArray = xArray.put(trajectoryPoint.coordinate.x);
            int positionInYArray = yArray.put(trajectoryPoint.coordinate.y);
            int positionInTimeArray = timeArray.put(trajectoryPoint.time);
            assert positionInXArray == positionInYArray && positionInXArray == positionInTimeArray;
            ++currentSize;
        }

        /**
         * A first trajectory of 5 points gets index 0 with offset 0 and size 5, and the next one
         * then starts at offset 5.
         */
        public int finish() {
            offsets[position] = offset;
            sizes[position] = currentSize;
            return position++;
        }
    }

    /**
     * Reusable view over one stored slice; index i of the view reads column position offset + i.
     */
    private class BufferedTrajectory implements Trajectory {
        private int offset;
        private int size;
        private Period period;

        BufferedTrajectory() {
            offset = -1;
            size = -1;
            // The placeholder bounds pass Period's start-before-end assertion and are overwritten
            // by getPeriod.
            period = new Period(new Instant(0), new Instant(1)); //Assume that time cannot be less than 0
        }

        public void reset(int offset, int size) {
            assert offset >= 0 && size >= 0;
            this.offset = offset;
            this.size = size;
        }

        private void checkIfReset() {
            assert offset >= 0 && size >= 0;
        }

        @Override
        public Period getPeriod() {
            checkIfReset();
            // The same Period object is refilled and returned each time, from the first and last
            // stored times.
            period.getStart().setTimestamp(timeArray.get(offset));
            period.getEnd().setTimestamp(timeArray.get(offset + size - 1));
            return period;
        }

        @Override
        public int[] findTrajectoryByInterval(long start, long end) {
            checkIfReset();
            assert start < end;
            // Search results are absolute column positions, so offset is subtracted; a missed
            // start steps back one point so the segment entering the interval is kept, and a
            // missed end takes the first later point, capped at the last.
            int startPosition = PagedLongArray.binarySearch(timeArray, offset, offset + size, start);
            if (startPosition < 0) {
                startPosition = Math.max(-(startPosition + 1) - 1 - offset, 0);
            } else {
                startPosition -= offset;
            }

            int endPosition = PagedLongArray.binarySearch(timeArray, offset, offset + size, end);
            if (endPosition < 0) {
                endPosition = Math.min(-(endPosition + 1) - offset, size() - 1);
            } else {
                endPosition -= offset;
            }
            // With times 10, 20, 30, 40 at offset 0, start 15 gives -2 and becomes 0, and end 35
            // gives -4 and becomes 3, so the result is [0, 3]; null means no point range of two or
            // more fits.
            return startPosition >= size() || endPosition < 0 || startPosition == endPosition ?
                    null : new int[]{startPosition, endPosition};
        }

        @Override
        public int size() {
            checkIfReset();
            return size;
        }

        @Override
        public TrajectoryPoint getPoint(int index) {
            TrajectoryPoint trajectoryPoint = new TrajectoryPoint();
            getPoint(index, trajectoryPoint);
            return trajectoryPoint;
        }

        @Override
        public void getPoint(int index, TrajectoryPoint trajectoryPoint) {
            checkIfReset();
            assert index < size && trajectoryPoint != null;
            trajectoryPoint.coordinate.x = xArray.get(offset + index);
            trajectoryPoint.coordinate.y = yArray.get(offset + index);
            trajectoryPoint.time = timeArray.get(offset + index);
        }

        @Override
        public Coordinate getCoordinate(int index) {
            Coordinate coordinate = new Coordinate();
            getCoordinate(index, coordinate);
            return coordinate;
        }

        @Override
        public void getCoordinate(int index, Coordinate coordinate) {
            checkIfReset();
            assert index < size && coordinate != null;
            coordinate.x = xArray.get(offset + index);
            coordinate.y = yArray.get(offset + index);
        }

        /**
         * Yields size - 1 segments of consecutive points. The same segment object is refilled on
         * each next(), so callers must copy it to keep it.
         */
        @Override
        public Iterator<TrajectorySegment> iterator() {
            checkIfReset();
            final TrajectorySegment trajectorySegment = new TrajectorySegment();
            trajectorySegment.start = new TrajectoryPoint();
            trajectorySegment.end = new TrajectoryPoint();
            return new Iterator<TrajectorySegment>() {
                private int index = -1;
                // A trajectory of n points gives n - 1 segments, so 3 points yield segments 0 and
                // 1.
                private int total = size - 1;

                @Override
                public boolean hasNext() {
                    return index + 1 < total;
                }

                @Override
                public TrajectorySegment next() {
                    trajectorySegment.index = ++index;
                    // Copies values into the segment's own points, so the pool's columns cannot be
                    // changed through the segment.
                    getPoint(index, trajectorySegment.start);
                    getPoint(index + 1, trajectorySegment.end);
                    return trajectorySegment;
                }
            };
        }
    }

    private int[] offsets;
    private int[] sizes;
    private PagedDoubleArray xArray;
    private PagedDoubleArray yArray;
    private PagedLongArray timeArray;
    /**
     * Count of finished trajectories, which is also the index the next finish returns.
     */
    private int position;
    private Loader loader;
    private BufferedTrajectory trajectory;

    public RawTrajectoryPool() {
        offsets = new int[DEFAULT_SIZE];
        sizes = new int[DEFAULT_SIZE];
        xArray = new PagedDoubleArray();
        yArray = new PagedDoubleArray();
        timeArray = new PagedLongArray();
        position = 0;
        loader = new Loader();
        trajectory = new BufferedTrajectory();
    }

    public Loader getLoader() {
        return loader;
    }

    public Trajectory get(int index) {
        trajectory.reset(offsets[index], sizes[index]);
        return trajectory;
    }

    public void clear() {
        position = 0;
        xArray.clear();
        yArray.clear();
        timeArray.clear();
    }
}
