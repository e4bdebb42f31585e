/*
 * Converts JTS geometries to and from byte encodings for Lucene storage, and reads bounding boxes
 * from those bytes or from an IndexInput at an offset. Callers take a Factory constant and call
 * create. The public overloads for arrays, BytesRef and reuse objects all funnel into a few
 * abstract methods that each encoding implements. Plain WKB must be fully decoded to get a box,
 * while the bbox encoding puts the envelope ahead of the WKB so the box can be read or sliced
 * without parsing. Each instance reuses its own readers, writers and buffers across calls, so one
 * instance should not serve concurrent callers.
 */
package io.zennenex.lucene.geo.util;

import io.zennenex.lucene.geo.index.common.BBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ByteOrderValues;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.OutputStreamDataOutput;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

public abstract class BinaryGeometry {
    private static final Logger log = Loggers.getLogger(BinaryGeometry.class);

    /**
     * Each encoding's FACTORY is a constructor reference, so every create call returns a fresh
     * instance with its own mutable buffers.
     */
    public interface Factory {
        BinaryGeometry create();
    }

    /**
     * Private, so only the nested encodings can extend this class and outside code gets instances
     * only through a Factory.
     */
    private BinaryGeometry() {
    }

    public abstract byte[] toBytes(Geometry geometry);

    public BytesRef toBytesAsBytesRef(Geometry geometry) {
        return new BytesRef(toBytes(geometry));
    }

    /**
     * With a non-null reuse, its bytes field is pointed at the newly encoded array rather than
     * filled, and offset and length are set to cover all of it.
     */
    public BytesRef toBytesAsBytesRef(Geometry geometry, BytesRef reuse) {
        if (reuse == null) {
            return toBytesAsBytesRef(geometry);
        } else {
            byte[] bytes = toBytes(geometry);
            reuse.bytes = bytes;
            reuse.offset = 0;
            reuse.length = bytes.length;
            return reuse;
        }
    }

    public Geometry toGeometry(byte[] bytes) {
        return toGeometry(bytes, 0, bytes.length);
    }

    public abstract Geometry toGeometry(byte[] bytes, int offset, int length);

    public Geometry toGeometry(BytesRef bytesRef) {
        return toGeometry(bytesRef.bytes, bytesRef.offset, bytesRef.length);
    }

    public abstract Geometry toGeometry(IndexInput in, long offset);

    public BBox toBBox(byte[] bytes) {
        return toBBox(bytes, 0, bytes.length);
    }

    public BBox toBBox(byte[] bytes, BBox reuse) {
        if (reuse == null)
            return toBBox(bytes, 0, bytes.length);
        else
            return toBBox(bytes, 0, bytes.length, reuse);
    }

    public BBox toBBox(byte[] bytes, int offset, int length) {
        return toBBox(bytes, offset, length, null);
    }

    /**
     * Allocates a BBox only when none is passed; otherwise the caller's box is overwritten in
     * place and returned.
     */
    public BBox toBBox(byte[] bytes, int offset, int length, BBox reuse) {
        if (reuse == null) {
            reuse = new BBox();
        }
        readBBox(bytes, offset, length, reuse);
        return reuse;
    }

    protected abstract void readBBox(byte[] bytes, int offset, int length, BBox bbox);

    public BBox toBBox(BytesRef bytesRef) {
        return toBBox(bytesRef, null);
    }

    public BBox toBBox(BytesRef bytesRef, BBox bbox) {
        return toBBox(bytesRef.bytes, bytesRef.offset, bytesRef.length, bbox);
    }

    public abstract void toBBox(IndexInput in, long offset, BBox reuse);

    public abstract void sliceBBox(BytesRef raw, BytesRef slice);

    /**
     * Adapts a slice of a byte array to the JTS InStream that WKBReader consumes; reset must run
     * before each decode, and position and length advance as bytes are consumed.
     */
    private static class ByteArrayInStream implements InStream {
        private byte[] buffer;
        private int position;
        private int length;

        ByteArrayInStream() {}

        public void reset(byte[] buffer, int offset, int length) {
            this.buffer = buffer;
            this.position = offset;
            this.length = length;
        }

        @Override
        public void read(byte[] buf) {
            // Copies no more than what is left: a request for 8 bytes with 5 remaining copies 5,
            // zero-fills the last 3 and leaves length at 0.
            int read = Math.min(buf.length, length);
            System.arraycopy(buffer, position, buf, 0, read);
            position += read;
            length -= read;
            // zero-fill whatever could not be read
            for (int i = read; i < buf.length; i++) {
                buf[i] = 0;
            }
        }
    }

    private static class WkbGeometry extends BinaryGeometry {
        private WkbGeometry() {}

        private static final Factory FACTORY = WkbGeometry::new;

        /**
         * Writes two-dimensional, big-endian WKB without an SRID.
         */
        private WKBWriter wkbWriter = new WKBWriter(
                2, ByteOrderValues.BIG_ENDIAN, false);

        private WKBReader wkbReader = new WKBReader(
                JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());

        private JtsWkbReader jtsWkbReader = new JtsWkbReader(
                JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());

        private ByteArrayInStream byteArrayInStream = new ByteArrayInStream();

        @Override
        public byte[] toBytes(Geometry geometry) {
            return wkbWriter.write(geometry);
        }

        @Override
        public Geometry toGeometry(byte[] bytes, int offset, int length) {
            // The shared stream is rebound to this slice, so the reader sees only the bytes from
            // offset to offset+length.
            byteArrayInStream.reset(bytes, offset, length);
            try {
                return wkbReader.read(byteArrayInStream);
            } catch (Exception e) {
                // IOException would never be thrown
                throw new IllegalArgumentException("failed to read geometry from bytes", e);
            }
        }

        @Override
        public Geometry toGeometry(IndexInput in, long offset) {
            try {
                // The WKB must start exactly at offset, because this encoding has no header.
                in.seek(offset);
                return jtsWkbReader.read(in);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void readBBox(byte[] bytes, int offset, int length, BBox bbox) {
            // No header holds the box, so the whole geometry is decoded and the box is taken from
            // it.
            bbox.from(toGeometry(bytes, offset, length));
        }

        @Override
        public void toBBox(IndexInput in, long offset, BBox reuse) {
            try {
                in.seek(offset);
                reuse.from(jtsWkbReader.read(in));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void sliceBBox(BytesRef raw, BytesRef slice) {
            // Plain WKB has no byte range that is the box, so a slice can only come from the bbox
            // encoding.
            throw new UnsupportedOperationException("failed to create bbox slice for wkb");
        }
    }

    private static class WkbWithBBoxGeometry extends BinaryGeometry {
        private WkbWithBBoxGeometry() {}

        private static final Factory FACTORY = WkbWithBBoxGeometry::new;

        /**
         * The header is four eight-byte values, 32 bytes, written before the WKB body; every
         * geometry offset in this class is shifted past it.
         */
        private static final int BBOX_SIZE = Long.BYTES * 4; // minX, minY, maxX, maxY

        private WKBWriter wkbWriter = new WKBWriter(
                2, ByteOrderValues.BIG_ENDIAN, false);

        private WKBReader wkbReader = new WKBReader(
                JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());

        private JtsWkbReader jtsWkbReader = new JtsWkbReader(
                JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());

        private ByteArrayInStream byteArrayInStream = new ByteArrayInStream();

        private ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream(48);

        private ByteArrayDataInput byteArrayDataInput = new ByteArrayDataInput();

        private OutputStreamDataOutput outputStreamDataOutput = new OutputStreamDataOutput(byteArrayOutputStream);

        @Override
        public byte[] toBytes(Geometry geometry) {
            Envelope envelopeInternal = geometry.getEnvelopeInternal();
            // Clears the bytes left from the previous call, since the stream and its DataOutput
            // wrapper are reused.
            byteArrayOutputStream.reset();
            try {
                // Doubles are stored as raw long bits so that readBBox and toBBox restore them
                // exactly, in this same order, with longBitsToDouble.
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(envelopeInternal.getMinX()));
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(envelopeInternal.getMinY()));
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(envelopeInternal.getMaxX()));
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(envelopeInternal.getMaxY()));
                assert byteArrayOutputStream.size() == BBOX_SIZE;
                // The WKB body is appended right after the header through a JTS OutStream lambda;
                // a point takes 32 + 21 = 53 bytes in all.
                wkbWriter.write(geometry, (buf, len) -> byteArrayOutputStream.write(buf, 0, len));
            } catch (IOException e) {
                throw new IllegalArgumentException("failed to write geometry as bytes", e);
            }

            // toByteArray returns a new array, so the result stays valid after the next call
            // resets the stream.
            return byteArrayOutputStream.toByteArray();
        }

        @Override
        public Geometry toGeometry(byte[] bytes, int offset, int length) {
            // Skips the header: offset 10 and length 53 leave the reader 21 bytes starting at
            // index 42.
            byteArrayInStream.reset(bytes, offset + BBOX_SIZE, length - BBOX_SIZE);
            try {
                return wkbReader.read(byteArrayInStream);
            } catch (Exception e) {
                throw new IllegalArgumentException("failed to read geometry from bytes", e);
            }
        }

        @Override
        public Geometry toGeometry(IndexInput in, long offset) {
            try {
                in.seek(offset + BBOX_SIZE);
                return jtsWkbReader.read(in);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void readBBox(byte[] bytes, int offset, int length, BBox bbox) {
            // Only the first 32 bytes of the slice are read, and length is not consulted because
            // the header size is fixed.
            byteArrayDataInput.reset(bytes, offset, BBOX_SIZE);
            bbox.minX = Double.longBitsToDouble(byteArrayDataInput.readLong());
            bbox.minY = Double.longBitsToDouble(byteArrayDataInput.readLong());
            bbox.maxX = Double.longBitsToDouble(byteArrayDataInput.readLong());
            bbox.maxY = Double.longBitsToDouble(byteArrayDataInput.readLong());
        }

        @Override
        public void toBBox(IndexInput in, long offset, BBox reuse) {
            try {
                // Here the seek lands on the header itself, so offset must be the record's start,
                // the same value toGeometry takes.
                in.seek(offset);
                reuse.minX = Double.longBitsToDouble(in.readLong());
                reuse.minY = Double.longBitsToDouble(in.readLong());
                reuse.maxX = Double.longBitsToDouble(in.readLong());
                reuse.maxY = Double.longBitsToDouble(in.readLong());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void sliceBBox(BytesRef raw, BytesRef slice) {
            // The slice shares raw's array without copying and covers just the header, so any
            // change to those bytes shows through the slice.
            slice.bytes = raw.bytes;
            slice.offset = raw.offset;
            slice.length = BBOX_SIZE;
        }
    }

    public static final Factory WKB = WkbGeometry.FACTORY;
    public static final Factory WKB_BBOX = WkbWithBBoxGeometry.FACTORY;
    /**
     * Code that asks for DEFAULT gets the bbox layout, so its stored bytes carry the 32-byte
     * header.
     */
    public static final Factory DEFAULT = WKB_BBOX;
}
