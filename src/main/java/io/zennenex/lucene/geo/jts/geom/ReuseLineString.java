/*
 * A JTS LineString whose coordinate sequence can be swapped in place through reset, which also
 * drops the cached envelope so it is recomputed from the new points.
 */
package io.zennenex.lucene.geo.jts.geom;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

public class ReuseLineString extends LineString {
    public ReuseLineString(CoordinateSequence points, GeometryFactory factory) {
        super(points, factory);
    }

    public void reset(CoordinateSequence coordinates) {
        this.points = coordinates;
        this.envelope = null;
    }
}
