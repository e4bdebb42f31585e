/*
 * Builds a polygon-interior region (MAR) with MARFilterFactory.createMar and checks it against JTS
 * on convex and concave polygons, including rings whose first vertices are collinear or start on a
 * vertical edge. assertSoundMar probes the MAR with a grid of boxes: every box it claims must be
 * covered by the polygon, and it must claim at least one. The U-shape test also checks specific
 * boxes across the notch, on its edge and below it.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.util.PolygonUtil;

import java.util.Collections;

import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import org.elasticsearch.test.ESTestCase;

/**
 * The polygon interior (MAR) never holds a box that the polygon does not cover.
 */
public class MARFilterFactoryTests extends ESTestCase {

    /**
     * Enables only the interior; all other configuration keys keep their defaults.
     */
    private static final QueryConfiguration INTERIOR =
            new QueryConfiguration(Collections.singletonMap("polygon.interior.enable", "true"));

    public void testConvexPathOnCollinearStart() throws Exception {
        // The ring's first three vertices, (0 0), (5 0) and (10 0), lie on one line.
        Polygon polygon = polygon("POLYGON((0 0,5 0,10 0,10 6,5 10,0 6,0 0))");
        assertTrue(PolygonUtil.isConvex(polygon));
        assertSoundMar(polygon);
    }

    public void testConvexPathOnVerticalLeftEdge() throws Exception {
        // a right trapezoid, its ring starting at either end of the vertical edge
        for (String wkt : new String[]{"POLYGON((0 0,10 0,10 5,0 10,0 0))", "POLYGON((0 10,0 0,10 0,10 5,0 10))"}) {
            assertTrue(PolygonUtil.isConvex(polygon(wkt)));
            assertSoundMar(polygon(wkt));
        }
    }

    public void testConcavePathOnCollinearStart() throws Exception {
        // The vertex (5 2) points inward, so the shape is concave even though its start is
        // collinear.
        Polygon polygon = polygon("POLYGON((0 0,5 0,10 0,10 10,5 2,0 10,0 0))");
        assertFalse(PolygonUtil.isConvex(polygon));
        assertSoundMar(polygon);
    }

    public void testConcavePathOnUShape() throws Exception {
        // A 4 by 4 square with the notch x 1..3, y 1..4 removed.
        Polygon polygon = polygon("POLYGON((0 0,4 0,4 4,3 4,3 1,1 1,1 4,0 4,0 0))");
        MARFilterFactory.MAR mar = assertSoundMar(polygon);
        // The box spans the notch, so the polygon does not cover it.
        assertFalse(mar.contains(new BBox(0.2, 3.2, 3.8, 3.8)));
        // a line on the polygon's edge x = 3, which is a cell border
        assertFalse(mar.contains(new BBox(3, 1.5, 3, 3.5)));
        // The strip y 0.2..0.8 lies below the notch, inside the solid bottom bar.
        assertTrue(mar.contains(new BBox(0.2, 0.2, 3.8, 0.8)));
    }

    private static Polygon polygon(String wkt) throws Exception {
        return (Polygon) new WKTReader().read(wkt);
    }

    /**
     * Every box of a grid that the MAR holds is covered by the polygon, and the MAR holds some.
     */
    private static MARFilterFactory.MAR assertSoundMar(Polygon polygon) {
        // The Param carries the polygon and its bounding box, which is all createMar is given
        // here.
        AbstractGeoRelationQuery.Param param = new AbstractGeoRelationQuery.Param();
        param.geometry = polygon;
        param.bbox = new BBox(polygon);
        MARFilterFactory.MAR mar = MARFilterFactory.createMar(param, INTERIOR);
        // For the U shape, width 4 gives step 0.4, box origins 0.2, 0.6, … 3.8, heights 0.4, 1.2,
        // 2.0, 2.8 and 3.6, and widths of half the height. The loops start at half a step because
        // every test polygon has its minimum at 0, and boxes may reach past the polygon, which the
        // MAR must then refuse.
        double step = param.bbox.width() / 10;
        int held = 0;
        for (double minX = 0.5 * step; minX < param.bbox.maxX; minX += step) {
            for (double minY = 0.5 * step; minY < param.bbox.maxY; minY += step) {
                for (double size = step; size < param.bbox.width(); size += 2 * step) {
                    BBox box = new BBox(minX, minY, minX + size / 2, minY + size);
                    if (mar.contains(box)) {
                        held++;
                        assertTrue(box + " is not in " + polygon, polygon.covers(box.toPolygon()));
                    }
                }
            }
        }
        // Without this check an empty MAR would pass trivially.
        assertTrue(held > 0);
        return mar;
    }
}
