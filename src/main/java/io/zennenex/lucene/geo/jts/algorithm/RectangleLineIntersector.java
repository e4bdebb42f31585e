/*
 * Decides whether a segment touches the current BBox in three stages: a cheap rejection of the
 * segment's own bounding box, an endpoint-inside shortcut, then a side test of the four rectangle
 * corners against the segment's line. setBBox must be called before intersects. The corner field
 * is reused scratch space, so one instance cannot serve two threads at once.
 */
package io.zennenex.lucene.geo.jts.algorithm;

import io.zennenex.lucene.geo.index.common.BBox;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;

/**
 * Tests whether a line segment meets an axis-aligned rectangle, boundary included. The rectangle
 * can be replaced through setBBox, so one instance serves many rectangles.
 */
public class RectangleLineIntersector {
    private BBox bbox;
    private final Coordinate corner = new Coordinate();

    public void setBBox(BBox bbox) {
        this.bbox = bbox;
    }

    public boolean intersects(Coordinate p0, Coordinate p1) {
        // The segment's extent is built from the min and max of its endpoints, so the order of p0
        // and p1 does not matter here.
        if (bbox.disjoint(Math.min(p0.x, p1.x), Math.min(p0.y, p1.y), Math.max(p0.x, p1.x), Math.max(p0.y, p1.y))) {
            return false;
        }
        if (bbox.containsPoint(p0) || bbox.containsPoint(p1)) {
            return true;
        }
        // The boxes overlap, so the segment misses the rectangle only when all four corners lie
        // strictly on one side of its line.
        int left = 0, right = 0;
        for (int i = 0; i < 4; i++) {
            corner.x = i < 2 ? bbox.minX : bbox.maxX;
            corner.y = i % 2 == 0 ? bbox.minY : bbox.maxY;
            int side = CGAlgorithms.orientationIndex(p0, p1, corner);
            if (side > 0) left++;
            else if (side < 0) right++;
        }
        // A corner exactly on the line gets side 0 and counts for neither side, so a line that
        // only grazes a corner still meets the rectangle.
        return left != 4 && right != 4;
    }
}
