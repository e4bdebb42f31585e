/*
 * Checks that one trajectory gives the same time-window slices and the same run of segments in two
 * forms: as an array of points and as one built through a pool. It also checks that
 * TrajectoryFunction slices the same way. bothForms builds both forms from one list of times, so
 * every assertion runs against each form.
 */
package io.zennenex.lucene.geo.temporal;

import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunction;

import java.util.Iterator;

import org.elasticsearch.test.ESTestCase;

/**
 * The two trajectory forms (an array of points and a pooled one) slice and iterate alike, and
 * TrajectoryFunction slices as they do.
 */
public class TrajectoryTests extends ESTestCase {

    private static final long[] TIMES = {0, 10, 20, 30};

    /**
     * The loader is started before any point is appended, and finish gives the value that pool.get
     * turns into the pooled trajectory. Each point gets its index as its first two arguments and
     * its time from times.
     */
    private static Trajectory[] bothForms(long... times) {
        TrajectoryPoint[] points = new TrajectoryPoint[times.length];
        RawTrajectoryPool pool = new RawTrajectoryPool();
        RawTrajectoryPool.Loader loader = pool.getLoader();
        loader.start();
        for (int i = 0; i < times.length; i++) {
            points[i] = new TrajectoryPoint(i, i, times[i]);
            loader.appendPoint(points[i]);
        }
        return new Trajectory[]{new SimpleTrajectory(points), pool.get(loader.finish())};
    }

    public void testIntervalSlicersAgree() {
        // Besides interior windows, the list holds windows wholly before the first time, wholly
        // after the last, and the full span. Their results are not fixed here, only compared
        // across the forms and the function.
        long[][] windows = {{10, 15}, {5, 15}, {10, 20}, {-10, -5}, {25, 40}, {40, 50}, {0, 30}, {12, 18}};
        for (Trajectory trajectory : bothForms(TIMES)) {
            // a point at the window start is where the slice begins; otherwise the one before it
            assertArrayEquals(new int[]{1, 2}, trajectory.findTrajectoryByInterval(10, 15));
            // With times 0, 10, 20, 30, the window 5..15 starts between 0 and 10, so the slice
            // begins at index 0. As above, it ends at index 2, the point at time 20.
            assertArrayEquals(new int[]{0, 2}, trajectory.findTrajectoryByInterval(5, 15));
        }
        Trajectory[] forms = bothForms(TIMES);
        for (long[] window : windows) {
            int[] slice = forms[0].findTrajectoryByInterval(window[0], window[1]);
            assertArrayEquals(slice, forms[1].findTrajectoryByInterval(window[0], window[1]));
            assertArrayEquals(slice, new TrajectoryFunction().findTrajectoryByInterval(forms[1], window[0], window[1]));
        }
    }

    public void testSegmentIteration() {
        for (Trajectory trajectory : bothForms(TIMES)) {
            Iterator<TrajectorySegment> iterator = trajectory.iterator();
            for (int i = 0; i < TIMES.length - 1; i++) {
                assertTrue(iterator.hasNext());
                // hasNext is called twice, so a hasNext that moved the iterator would skip a
                // segment and fail the checks that follow.
                assertTrue(iterator.hasNext());
                TrajectorySegment segment = iterator.next();
                assertEquals(i, segment.index);
                assertEquals(TIMES[i], segment.start.time);
                assertEquals(TIMES[i + 1], segment.end.time);
            }
            // Four points give exactly three segments, each joining point i to point i + 1. The
            // empty form below gives none.
            assertFalse(iterator.hasNext());
        }
        for (Trajectory empty : bothForms()) {
            assertFalse(empty.iterator().hasNext());
        }
    }
}
