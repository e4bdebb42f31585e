/*
 * A JTS Polygon whose shell and holes can be swapped in place through reset, which clears the
 * cached envelope so it is rebuilt from the new shell.
 */
package io.zennenex.lucene.geo.jts.geom;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

public class ReusePolygon extends Polygon {
    public ReusePolygon(LinearRing shell, LinearRing[] holes, GeometryFactory factory) {
        super(shell, holes, factory);
    }

    public void reset(LinearRing shell, LinearRing[] holes) {
        this.shell = shell;
        this.holes = holes;
        this.envelope = null;
    }
}
