/*
 * Parses one WKB geometry straight from an IndexInput. read points the in field at the given
 * input, the InStream lambda forwards every fill request to readBytes on it, and the finally
 * clears the field so no input is held after the call, even when parsing fails.
 */
package io.zennenex.lucene.geo.util;

import java.io.IOException;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import org.apache.lucene.store.IndexInput;

/**
 * Reads one WKB geometry from an IndexInput at its current position, without copying the value
 * out first. Like BinaryGeometry, one instance serves one caller at a time.
 */
public class JtsWkbReader {

    private final WKBReader wkbReader;

    private IndexInput in;

    private final InStream inStream = buf -> in.readBytes(buf, 0, buf.length);

    public JtsWkbReader(GeometryFactory geometryFactory) {
        this.wkbReader = new WKBReader(geometryFactory);
    }

    public Geometry read(IndexInput in) throws IOException, ParseException {
        this.in = in;
        try {
            return wkbReader.read(inStream);
        } finally {
            this.in = null;
        }
    }
}
