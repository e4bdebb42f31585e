/*
 * Exposes coordinates stored in a Lucene IndexInput as a read-only JTS CoordinateSequence, reading
 * each value from the input on demand instead of holding them in memory. The data is a run of size
 * coordinates, each made of dimension eight-byte doubles, starting at the file pointer the input
 * had when reset ran. reset also picks one of four CoordinateReader constants by dimension and
 * byte order. Every accessor first seeks via seekToIndex and then lets the chosen reader decode,
 * so each call moves the shared input's file pointer. I/O failures are logged and turned into
 * null, NaN or an untouched target instead of being thrown.
 */
package io.zennenex.lucene.geo.jts.geom;

import java.io.IOException;
import java.io.Serializable;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Envelope;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.elasticsearch.common.logging.Loggers;

public class RawCoordinateSequence implements CoordinateSequence, Cloneable, Serializable {
    private final static Logger log = Loggers.getLogger(RawCoordinateSequence.class);

    private IndexInput indexInput;
    private int size;
    private int dimension;
    /**
     * Absolute file position of the first ordinate of coordinate 0; every seek is an offset from
     * it.
     */
    private long base;
    private boolean isBigEndian;
    private CoordinateReader coordinateReader;

    /**
     * Decodes one coordinate or one ordinate at the input's current position, advancing it by
     * eight bytes per ordinate read. The big-endian readers use readLong as is and the
     * little-endian ones reverse its eight bytes first; the two-ordinate readers leave z
     * untouched.
     */
    private interface CoordinateReader {
        CoordinateReader TwoDimensionBigEndianCoordinateReader = new CoordinateReader() {
            @Override
            public Coordinate read(IndexInput input) throws IOException {
                Coordinate coordinate = new Coordinate();
                read(input, coordinate);
                return coordinate;
            }

            @Override
            public void read(IndexInput input, Coordinate coordinate) throws IOException {
                coordinate.x = readOneDim(input);
                coordinate.y = readOneDim(input);
            }

            @Override
            public double readOneDim(IndexInput input) throws IOException {
                return Double.longBitsToDouble(input.readLong());
            }
        };
        CoordinateReader ThreeDimensionBigEndianCoordinateReader =new CoordinateReader() {
            @Override
            public Coordinate read(IndexInput input) throws IOException {
                Coordinate coordinate = new Coordinate();
                read(input, coordinate);
                return coordinate;
            }

            @Override
            public void read(IndexInput input, Coordinate coordinate) throws IOException {
                coordinate.x = readOneDim(input);
                coordinate.y = readOneDim(input);
                coordinate.z = readOneDim(input);
            }

            @Override
            public double readOneDim(IndexInput input) throws IOException {
                return Double.longBitsToDouble(input.readLong());
            }
        };
        CoordinateReader TwoDimensionLittleEndianCoordinateReader = new CoordinateReader() {
            @Override
            public Coordinate read(IndexInput input) throws IOException {
                Coordinate coordinate = new Coordinate();
                read(input, coordinate);
                return coordinate;
            }

            @Override
            public void read(IndexInput input, Coordinate coordinate) throws IOException {
                coordinate.x = readOneDim(input);
                coordinate.y = readOneDim(input);
            }

            @Override
            public double readOneDim(IndexInput input) throws IOException {
                // Long.reverseBytes swaps the byte order, so a long read as 0x0102030405060708
                // becomes 0x0807060504030201 before its bits are taken as a double.
                return Double.longBitsToDouble(Long.reverseBytes(input.readLong()));
            }
        };
        CoordinateReader ThreeDimensionLittleEndianCoordinateReader = new CoordinateReader() {
            @Override
            public Coordinate read(IndexInput input) throws IOException {
                Coordinate coordinate = new Coordinate();
                read(input, coordinate);
                return coordinate;
            }

            @Override
            public void read(IndexInput input, Coordinate coordinate) throws IOException {
                coordinate.x = readOneDim(input);
                coordinate.y = readOneDim(input);
                coordinate.z = readOneDim(input);
            }

            @Override
            public double readOneDim(IndexInput input) throws IOException {
                return Double.longBitsToDouble(Long.reverseBytes(input.readLong()));
            }
        };

        Coordinate read(IndexInput input) throws IOException;
        void read(IndexInput input, Coordinate coordinate) throws IOException;
        double readOneDim(IndexInput input) throws IOException;
    }

    public RawCoordinateSequence(IndexInput indexInput, int size, int dimension,
                                 boolean isBigEndian) {
        reset(indexInput, size, dimension, isBigEndian);
    }

    /**
     * The input must already sit at the first coordinate, because base is taken from its current
     * file pointer at the end. A dimension above 2 selects a three-ordinate reader and anything
     * else a two-ordinate one; the assertion runs only when assertions are enabled.
     */
    public void reset(IndexInput indexInput, int size, int dimension, boolean isBigEndian) {
        assert dimension == 2 || dimension == 3
            : "invalid dimension values; expecting 2 or 3";

        this.isBigEndian = isBigEndian;
        this.indexInput = indexInput;
        this.size = size;
        this.dimension = dimension;
        if (isBigEndian) {
            if (dimension > 2) {
                coordinateReader = CoordinateReader.ThreeDimensionBigEndianCoordinateReader;
            } else {
                coordinateReader = CoordinateReader.TwoDimensionBigEndianCoordinateReader;
            }
        } else {
            if (dimension > 2) {
                coordinateReader = CoordinateReader.ThreeDimensionLittleEndianCoordinateReader;
            } else {
                coordinateReader = CoordinateReader.TwoDimensionLittleEndianCoordinateReader;
            }
        }
        base = indexInput.getFilePointer();
    }

    /**
     * Coordinates lie back to back, so the stride is eight bytes times dimension: with base 100
     * and dimension 3, index 2 seeks to 100 + 2*8*3 = 148.
     */
    private void seekToIndex(int index) throws IOException {
        this.indexInput.seek(base + index * Long.BYTES * dimension);
    }

    /**
     * Rewinds the input to base so the new sequence's constructor captures the same base; the
     * result shares this sequence's IndexInput instead of duplicating the data, and null is
     * returned when the seek fails.
     */
    @Override
    public Object clone() {
        try {
            indexInput.seek(base);
        } catch (IOException e) {
            log.error("seek to position for clone() exception", e);
            return null;
        }

        return new RawCoordinateSequence(indexInput, size, dimension, isBigEndian);
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    /**
     * Returns a newly allocated Coordinate, or null if either the seek or the read throws.
     */
    @Override
    public Coordinate getCoordinate(int i) {
        Coordinate result = null;
        try {
            seekToIndex(i);
        } catch (IOException e) {
            log.error("seek to position exception", e);
            return null;
        }

        try {
            result = coordinateReader.read(indexInput);
        } catch (IOException e) {
            log.error("read coordinate value exception", e);
        }

        return result;
    }

    /**
     * The reader already builds a fresh Coordinate on every call, so the plain getter serves as
     * the copy.
     */
    @Override
    public Coordinate getCoordinateCopy(int i) {
        return getCoordinate(i);
    }

    /**
     * Fills the caller's coord in place; after a seek failure it is unchanged, and a read that
     * fails part way can leave x updated but not y.
     */
    @Override
    public void getCoordinate(int i, Coordinate coord) {
        try {
            seekToIndex(i);
        } catch (IOException e) {
            log.error("seek to position[" + i + "] exception", e);
            return;
        }

        try {
            coordinateReader.read(indexInput, coord);
        } catch (IOException e) {
            log.error("read coordinates value exception", e);
            return;
        }
    }

    /**
     * Reads the first ordinate right after seeking to the coordinate; returns NaN on any I/O
     * failure.
     */
    @Override
    public double getX(int index) {
        double value = Double.NaN;
        try {
            seekToIndex(index);
        } catch (IOException e) {
            log.error("seek to position[" + index + "] exception", e);
            return value;
        }

        try {
            value = coordinateReader.readOneDim(indexInput);
        } catch (IOException e) {
            log.error("read x value exception", e);
        }
        return value;
    }

    @Override
    public double getY(int index) {
        double value = Double.NaN;
        try {
            seekToIndex(index);
            // Skips the eight-byte x ordinate so the next read yields y.
            indexInput.seek(indexInput.getFilePointer() + Long.BYTES);
        } catch (IOException e) {
            log.error("seek to position[" + index + "] exception", e);
            return value;
        }

        try {
            value = coordinateReader.readOneDim(indexInput);
        } catch (IOException e) {
            log.error("read y value exception", e);
        }
        return value;
    }

    /**
     * Adds eight bytes per ordinate index within the coordinate: with base 100 and dimension 3,
     * getOrdinate(1, 2) seeks to 100 + 24 + 16 = 140 and reads z.
     */
    @Override
    public double getOrdinate(int index, int ordinateIndex) {
        assert ordinateIndex <= 2 && ordinateIndex >= 0
            : "unexpected ordinate index value[" + ordinateIndex + "]; " +
            "expecting [0,2]";
        double value = Double.NaN;
        try {
            seekToIndex(index);
            indexInput.seek(indexInput.getFilePointer() + Long.BYTES * ordinateIndex);
        } catch (IOException e) {
            log.error("seek to position[" + index + "] exception", e);
            return value;
        }

        try {
            value = coordinateReader.readOneDim(indexInput);
        } catch (IOException e) {
            log.error("read y value exception", e);
        }
        return value;
    }



    @Override
    public int size() {
        return size;
    }

    /**
     * The sequence is a read-only view over stored bytes, so every write is rejected.
     */
    @Override
    public void setOrdinate(int index, int ordinateIndex, double value) {
        throw new UnsupportedOperationException("unable to update coordinate value");
    }

    /**
     * Materialises each coordinate in memory with one seek and read apiece; entries are null where
     * a read failed.
     */
    @Override
    public Coordinate[] toCoordinateArray() {
        Coordinate[] coordinates = new Coordinate[size];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = getCoordinate(i);
        }
        return coordinates;
    }

    /**
     * Grows the given envelope by the x and y of each coordinate, ignoring z; each point costs two
     * separate seeks and reads.
     */
    @Override
    public Envelope expandEnvelope(Envelope envelope) {
        for (int i = 0; i < size; i++) {
            envelope.expandToInclude(getX(i), getY(i));
        }
        return envelope;
    }
}
