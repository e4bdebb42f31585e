/*
 * Clips a segment to a box with the parametric Liang–Barsky method: each side's half-plane narrows
 * the range of fractions along the segment.
 */
package io.zennenex.lucene.geo.index.common;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * Clips a line segment to a box: the points where the segment enters and leaves the box.
 */
public class BBoxLineIntersector {

    /**
     * A point of the segment on or in the box, with its fraction of the way from start to end.
     */
    public static class IntersectionPoint {
        public final Coordinate coordinate;
        public final double fraction;

        IntersectionPoint(Coordinate start, Coordinate end, double fraction) {
            this.coordinate = new Coordinate(start.x + (end.x - start.x) * fraction, start.y + (end.y - start.y) * fraction);
            this.fraction = fraction;
        }
    }

    /**
     * Returns {entry, exit}: both null when the segment misses the box, and exit null when the
     * segment only touches it in one point.
     */
    public IntersectionPoint[] intersection(BBox bbox, Coordinate start, Coordinate end) {
        double[] range = {0, 1};
        double dx = end.x - start.x, dy = end.y - start.y;
        IntersectionPoint[] result = new IntersectionPoint[2];
        // The left, right, bottom and top sides are tried in turn, and the chain stops at the
        // first side that empties the range. Example: start (-1, 0), end (1, 0), box x 0 to 2 and
        // y -1 to 1. The left side raises range[0] to 0.5 and the right side leaves range[1] at 1,
        // so entry is (0, 0) and exit is (1, 0).
        if (clip(-dx, start.x - bbox.minX, range) && clip(dx, bbox.maxX - start.x, range)
                && clip(-dy, start.y - bbox.minY, range) && clip(dy, bbox.maxY - start.y, range)) {
            result[0] = new IntersectionPoint(start, end, range[0]);
            if (range[1] > range[0]) {
                result[1] = new IntersectionPoint(start, end, range[1]);
            }
        }
        return result;
    }

    /**
     * Narrows range to the fractions where p * t <= q holds; false when none is left.
     */
    private static boolean clip(double p, double q, double[] range) {
        // The segment is parallel to this side, so it is kept whole when it lies inside the side's
        // half-plane and rejected otherwise.
        if (p == 0) {
            return q >= 0;
        }
        double t = q / p;
        if (p < 0) {
            range[0] = Math.max(range[0], t);
        } else {
            range[1] = Math.min(range[1], t);
        }
        return range[0] <= range[1];
    }
}
