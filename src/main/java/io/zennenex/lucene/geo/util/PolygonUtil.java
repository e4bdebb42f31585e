/*
 * Decides convexity by checking that a polygon's exterior ring turns the same way at every vertex,
 * taking each vertex triple in order and comparing the sign of the turn with the first nonzero one
 * seen.
 */
package io.zennenex.lucene.geo.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class PolygonUtil {
    private static final Logger log = Loggers.getLogger(PolygonUtil.class);

    private PolygonUtil() {
    }

    public static boolean isConvex(Polygon polygon) {
        Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
        // The closing coordinate repeats the first, so it is left out of the count.
        int size = coordinates.length - 1;
        // 一个点或线没有凸性
        if (size < 3) {
            return false;
        }

        Coordinate v = new Coordinate();
        double res = 0;
        for (int i = 0; i < size; i++) {
            Coordinate p = coordinates[i];
            Coordinate next = coordinates[(i + 1) % size];
            v.x = next.x - p.x;
            v.y = next.y - p.y;
            Coordinate u = coordinates[(i + 2) % size];
            if (i == 0) { // in first loop direction is unknown, so save it in res
                // This equals v.y*(u.x - p.x) - v.x*(u.y - p.y), whose sign is the turn from edge
                // p→next toward u; square (0,0),(1,0),(1,1),(0,1) gives -1 at i = 0 and at i = 1.
                res = u.x * v.y - u.y * v.x + v.x * p.y - v.y * p.x;
            } else {
                double newres = u.x * v.y - u.y * v.x + v.x * p.y - v.y * p.x;
                // Zero results, from collinear triples, never reject the ring.
                if ((newres > 0 && res < 0) || (newres < 0 && res > 0)) {
                    return false;
                }
                if (res == 0) { // the triples so far were collinear: this turn gives the direction
                    res = newres;
                }
            }
        }
        return true;
    }
}
