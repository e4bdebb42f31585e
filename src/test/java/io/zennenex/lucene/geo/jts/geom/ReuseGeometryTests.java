/*
 * Checks that the line, polygon and point types that can be reset report the envelope of their
 * newest coordinates, so an envelope computed before a reset must never be served after it. Each
 * is built on a first shape and asked for its envelope, which computes it. It is then reset to a
 * second shape and asked again.
 */
package io.zennenex.lucene.geo.jts.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import org.elasticsearch.test.ESTestCase;

/**
 * A reused geometry answers for the coordinates it was last reset to.
 */
public class ReuseGeometryTests extends ESTestCase {

    public void testResetDropsCachedEnvelope() {
        GeometryFactory factory = new GeometryFactory();
        LinearRing first = factory.createLinearRing(new Coordinate[]{
                new Coordinate(0, 0), new Coordinate(1, 0), new Coordinate(1, 1), new Coordinate(0, 0)});
        LinearRing second = factory.createLinearRing(new Coordinate[]{
                new Coordinate(5, 5), new Coordinate(7, 5), new Coordinate(7, 8), new Coordinate(5, 5)});

        ReuseLineString line = new ReuseLineString(first.getCoordinateSequence(), factory);
        // Envelope takes x min, x max, y min, y max. The first ring spans 0..1 on both axes, and
        // asking here computes the envelope before any reset.
        assertEquals(new Envelope(0, 1, 0, 1), line.getEnvelopeInternal());
        line.reset(second.getCoordinateSequence());
        // The second ring spans x 5..7 and y 5..8, so an envelope left over from before the reset
        // would fail here.
        assertEquals(new Envelope(5, 7, 5, 8), line.getEnvelopeInternal());

        ReusePolygon polygon = new ReusePolygon(first, null, factory);
        assertEquals(new Envelope(0, 1, 0, 1), polygon.getEnvelopeInternal());
        // The constructor above gets null holes and the reset gets an empty array; JTS reads both
        // as a polygon without holes.
        polygon.reset(second, new LinearRing[0]);
        assertEquals(new Envelope(5, 7, 5, 8), polygon.getEnvelopeInternal());

        ReusePoint point = new ReusePoint(factory.createPoint(new Coordinate(0, 0)).getCoordinateSequence(), factory);
        // A single point gives a zero-size envelope at that point.
        assertEquals(new Envelope(0, 0, 0, 0), point.getEnvelopeInternal());
        point.reset(factory.createPoint(new Coordinate(3, 4)).getCoordinateSequence());
        assertEquals(new Envelope(3, 3, 4, 4), point.getEnvelopeInternal());
    }
}
