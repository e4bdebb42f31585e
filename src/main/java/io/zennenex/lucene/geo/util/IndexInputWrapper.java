/*
 * Reads ints, longs and doubles from a Lucene IndexInput in a chosen byte order. Callers pick one
 * of the two nested subclasses: the big-endian one keeps IndexInput's own order, and the
 * little-endian one reverses the bytes of each int and long it reads. Both build doubles from the
 * raw bits of readLong, so doubles follow the same order.
 */
package io.zennenex.lucene.geo.util;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;

public abstract class IndexInputWrapper {

    /**
     * setIndexInput can swap it; each read advances its file position.
     */
    protected IndexInput indexInput;

    public IndexInputWrapper(IndexInput indexInput) {
        this.indexInput = indexInput;
    }

    public IndexInput getIndexInput() {
        return indexInput;
    }

    public void setIndexInput(IndexInput indexInput) {
        this.indexInput = indexInput;
    }

    /**
     * A single byte has no order, so both subclasses share this.
     */
    public byte readByte() throws IOException {
        return indexInput.readByte();
    }

    public abstract int readInt() throws IOException;

    public abstract long readLong() throws IOException;

    public abstract double readDouble() throws IOException;

    public static class BigEndianIndexInputWrapper extends IndexInputWrapper {
        public BigEndianIndexInputWrapper(IndexInput indexInput) {
            super(indexInput);
        }

        @Override
        public int readInt() throws IOException {
            return indexInput.readInt();
        }

        @Override
        public long readLong() throws IOException {
            return indexInput.readLong();
        }

        @Override
        public double readDouble() throws IOException {
            return Double.longBitsToDouble(readLong());
        }
    }

    public static class LittleEndianIndexInputWrapper extends IndexInputWrapper {
        public LittleEndianIndexInputWrapper(IndexInput indexInput) {
            super(indexInput);
        }

        @Override
        public int readInt() throws IOException {
            // Integer.reverseBytes swaps all four bytes: 0x01020304 becomes 0x04030201.
            return Integer.reverseBytes(indexInput.readInt());
        }

        @Override
        public long readLong() throws IOException {
            return Long.reverseBytes(indexInput.readLong());
        }

        @Override
        public double readDouble() throws IOException {
            return Double.longBitsToDouble(readLong());
        }
    }
}
