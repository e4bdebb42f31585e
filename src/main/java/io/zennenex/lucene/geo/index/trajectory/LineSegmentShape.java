/*
 * A line segment between two JTS coordinates, exposed as a spatial4j shape that can only be
 * related to rectangles. reset supplies the endpoints. relate copies the rectangle into a reused
 * BBox and hands it to the rectangle-line intersector. The bounding box and centre are derived
 * from the two endpoints. reset must be called before relate, getBoundingBox or getCenter, because
 * start and end begin as null.
 */
package io.zennenex.lucene.geo.index.trajectory;

import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.jts.algorithm.RectangleLineIntersector;

import com.vividsolutions.jts.geom.Coordinate;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.BaseShape;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Rectangle;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * represent a line segment shape.
 */
public class LineSegmentShape extends BaseShape<SpatialContext> implements Shape {
    private static final Logger log = Loggers.getLogger(LineSegmentShape.class);
    private Coordinate start;
    private Coordinate end;
    /**
     * bbox and rectangleLineIntersector are reused on every relate call, so concurrent relate
     * calls on one instance would overwrite each other's rectangle.
     */
    private BBox bbox = new BBox();
    private RectangleLineIntersector rectangleLineIntersector = new RectangleLineIntersector();

    public LineSegmentShape(SpatialContext ctx) {
        super(ctx);
    }

    /**
     * Stores the given coordinate references as they are, so later changes to those coordinates
     * change this shape.
     */
    public void reset(Coordinate start, Coordinate end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public SpatialRelation relate(Shape other) {
        // Any other shape, null included, falls through to the exception below.
        if (other instanceof Rectangle) {
            return relateRectangle((Rectangle) other);
        }

        throw new UnsupportedOperationException("failed to compute shape relation with shape: " + other);
    }

    private SpatialRelation relateRectangle(Rectangle rectangle) {
        bbox.copyOf(rectangle);
        rectangleLineIntersector.setBBox(bbox);

        // A hit with both endpoints inside the box gives WITHIN, otherwise INTERSECTS; for a box
        // from (0,0) to (10,10), the segment (1,1)-(2,2) is WITHIN and (1,1)-(20,2) is INTERSECTS.
        if (rectangleLineIntersector.intersects(start, end)) {
            // TODO return CONTAINS if the 'other' shape contains this shape
            return bbox.containsPoint(start) && bbox.containsPoint(end)
                    ? SpatialRelation.WITHIN : SpatialRelation.INTERSECTS;
        }

        return SpatialRelation.DISJOINT;
    }

    @Override
    public Rectangle getBoundingBox() {
        // min/max makes the box independent of endpoint order: start (3,1), end (1,4) gives minX
        // 1, maxX 3, minY 1, maxY 4, passed in rect's minX, maxX, minY, maxY order.
        double minX = Math.min(start.x, end.x);
        double minY = Math.min(start.y, end.y);
        double maxX = Math.max(start.x, end.x);
        double maxY = Math.max(start.y, end.y);

        return ctx.getShapeFactory().rect(minX, maxX, minY, maxY);
    }

    @Override
    public boolean hasArea() {
        // A segment has no area, which also matches getArea returning 0.
        return false;
    }

    @Override
    public double getArea(SpatialContext ctx) {
        return 0.0;
    }

    @Override
    public Point getCenter() {
        // Midpoint of the endpoints, e.g. (0,0)-(4,2) gives (2,1).
        return ctx.getShapeFactory().pointXY((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
    }

    @Override
    public Shape getBuffered(double distance, SpatialContext ctx) {
        throw new UnsupportedOperationException("buffer operation unsupported");
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
