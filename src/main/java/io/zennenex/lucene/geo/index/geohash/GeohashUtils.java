package io.zennenex.lucene.geo.index.geohash;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.spatial.geopoint.document.GeoPointField;
import org.apache.lucene.util.BitUtil;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.shape.Rectangle;

/**
 * Utility class for geohash
 */
public class GeohashUtils {

    private static final Logger log = Loggers.getLogger(GeohashUtils.class);

    /**
     * Characters used in the geohash
     */
    public static final char[] BASE_32 = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n',
            'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    /**
     * Mapping between character and its index, for index of non-contiguous [b-z] chars defaults to -500
     */
    private static final int[] BASE_32_IDX;
    static {
        // Character range
        BASE_32_IDX = new int[BASE_32[BASE_32.length - 1] - BASE_32[0] + 1];
        // The table spans '0' to 'z', so it holds 'z' - '0' + 1 = 75 entries; the assert keeps it
        // a small lookup table.
        assert BASE_32_IDX.length < 100;
        // filled with -500
        Arrays.fill(BASE_32_IDX, -500);
        // mapping from char to index
        for (int i = 0; i < BASE_32.length; ++i) {
            // Offsets are taken from '0'; for example 'b' sits at offset 50 and gets index 10.
            // Offsets of characters outside the alphabet, such as 'a' or ':', keep -500.
            BASE_32_IDX[BASE_32[i] - BASE_32[0]] = i;
        }
    }
    /**
     * String form of the alphabet, used by mortonEncode to look up a character's index with
     * indexOf.
     */
    private static final String BASE_32_STRING = new String(BASE_32);
    // morton offset
    private static final short MORTON_OFFSET = 2;

    /**
     * Longest geohash length the cell size tables cover; both tables are indexed by length, 0 to
     * 24.
     */
    public static final int MAX_PRECISION = 24;
    /**
     * Masks for the five bits of one character, highest bit first, matching the bit order of a
     * geohash.
     */
    private static final int[] BITS = { 16, 8, 4, 2, 1 };

    /**
     * Index 0 stays 0.0; a geohash of length n reads its cell width at index n.
     */
    private static final double[] CELL_SIZE_X = new double[MAX_PRECISION + 1];
    private static final double[] CELL_SIZE_Y = new double[MAX_PRECISION + 1];

    static {
        // Must stay after the BASE_32_IDX initializer, because decodeBoundary reads that table and
        // static blocks run in source order.
        StringBuilder tmp = new StringBuilder(MAX_PRECISION);
        BBox bbox = new BBox();
        // Every cell at one level has the same size, so decoding "0", "00", ... gives the size per
        // level. Level 1 uses 3 x bits and 2 y bits: 360/8 = 45 by 180/4 = 45. Level 2 uses 5 and
        // 5: 11.25 by 5.625.
        for (int i = 1; i <= MAX_PRECISION; ++i) {
            tmp.append(BASE_32[0]);
            decodeBoundary(tmp.toString(), bbox);
            CELL_SIZE_X[i] = bbox.maxX - bbox.minX;
            CELL_SIZE_Y[i] = bbox.maxY - bbox.minY;
        }
    }

    private GeohashUtils() {
    }

    /**
     * Simple char iterator
     */
    private interface CharIterator {
        boolean hasNext();

        char next();

        int size();

        char charAt(int index);
    }

    /**
     * Char iterator for string
     */
    static class StringCharIterator implements CharIterator {
        private final String value;
        private int pos = -1;

        StringCharIterator(final String value) {
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public boolean hasNext() {
            // Position advances here, so each hasNext call moves one character. next only reads
            // the current position and must follow a hasNext that returned true.
            return ++pos < value.length();
        }

        @Override
        public char next() {
            return value.charAt(pos);
        }

        @Override
        public int size() {
            return value.length();
        }

        @Override
        public char charAt(final int index) {
            return value.charAt(index);
        }
    }

    /**
     * Char iterator for BytesRef
     *
     * note: <br/>
     * The leaf mark is part of original BytesRef, it should be removed before passing in.
     */
    static class BytesRefCharIterator implements CharIterator {
        private BytesRef bytesRef;
        private int length;
        private int pos = -1;

        BytesRefCharIterator(BytesRef bytesRef, final int length) {
            // Only the first length bytes after offset are read as characters.
            assert(length <= bytesRef.length);
            this.bytesRef = bytesRef;
            this.length = length;
        }

        @Override
        public boolean hasNext() {
            return ++pos < length;
        }

        @Override
        public char next() {
            // one byte one character
            return (char) bytesRef.bytes[bytesRef.offset + pos];
        }

        @Override
        public int size() {
            return length;
        }

        @Override
        public char charAt(final int index) {
            // one byte one character
            return (char) bytesRef.bytes[bytesRef.offset + index];
        }
    }

    // ============================================================
    // Geohash decoder for boundary box
    // ============================================================
    interface BoundaryPointConsumer {
        /**
         * Consume a boundary point for a cell
         *
         * @param minX min x of cell
         * @param minY min y of cell
         * @param maxX max x of cell
         * @param maxY max y of cell
         */
        void accept(double minX, double minY, double maxX, double maxY);
    }

    /**
     * Decode the boundary of cell corresponding to given the ghCell and token
     *
     * @param ghCell    the cell instance
     * @param bytesRef  the underlying bytesRef of node
     * @param bbox      the bounding box container
     */
    public static void decodeBoundary(final GeohashPrefixTree.GhCell ghCell, final BytesRef bytesRef, BBox bbox) {
        // remove the leaf mark
        decodeBoundary(ghCell.getTokenBytesNoLeaf(bytesRef), ghCell.level, bbox);
    }

    /**
     * Decode the boundary of geohash corresponding to given the BytesRef data
     *
     * note: <br/>
     * The leaf mark is part of original BytesRef, it should <b>always</b> be removed before passing in.
     *
     * @param bytesRef geohash value stored in ByteRef, i.e. binary format
     * @param length   length of geohash, length should be [0, bytesRef#length]
     * @param bbox     bounding box
     */
    public static void decodeBoundary(final BytesRef bytesRef, final int length, final BBox bbox) {
        decodeBoundary(bytesRef, length, bbox::reset);
    }

    public static void decodeBoundary(final BytesRef bytesRef, final int length, final Rectangle rectangle) {
        // Spatial4j's Rectangle.reset takes minX, maxX, minY, maxY, so the consumer's arguments
        // are reordered here.
        decodeBoundary(bytesRef, length, (minX, minY, maxX, maxY) -> rectangle.reset(minX, maxX, minY, maxY));
    }

    private static void decodeBoundary(final BytesRef bytesRef, final int length, final BoundaryPointConsumer consumer) {
        decodeBoundary(new BytesRefCharIterator(bytesRef, length), consumer);
    }

    /**
     * Decode the boundary of geohash
     *
     * @param geohash    geohash without the leaf mark
     * @param bbox       bounding box
     */
    public static void decodeBoundary(final String geohash, final BBox bbox) {
        decodeBoundary(geohash, bbox::reset);
    }

    public static void decodeBoundary(final String geohash, final Rectangle rectangle) {
        // Same reordering for Rectangle.reset as in the BytesRef overload.
        decodeBoundary(geohash, (minX, minY, maxX, maxY) -> rectangle.reset(minX, maxX, minY, maxY));
    }

    private static void decodeBoundary(final String geohash, final BoundaryPointConsumer consumer) {
        decodeBoundary(new StringCharIterator(geohash), consumer);
    }

    /**
     * Each axis is a pair {max, min} at base and base + 1. Target 0 moves max to the midpoint (bit
     * 0, lower half); target 1 moves min (bit 1, upper half). Example: x pair {180, -180} with bit
     * 1 becomes {180, 0}.
     */
    private static void compute(double[] array, int base, int target) {
        target = base + target;
        array[target] = (array[base] + array[base + 1]) / 2;
    }
    /**
     * Decode the boundary of Geohash with consumer
     *
     * @param charIterator char iterator
     * @param consumer     boundary consumer
     */
    private static void decodeBoundary(CharIterator charIterator, BoundaryPointConsumer consumer) {
        // maxx, minx, maxy, miny
        double[] array = {180, -180, 90, -90};
        // Pre-incremented to 2 before the first bit, so the first bit refines x at base 0 and the
        // next refines y at base 2. It is not reset per character, which keeps the alternation
        // going across the whole geohash.
        int even = 1;
        // Reads through size and charAt, so the iterator's position is ignored. Characters are not
        // lower-cased here.
        for (int i = 0; i < charIterator.size(); i++) {
            char c = charIterator.charAt(i);
            int cd = BASE_32_IDX[c - BASE_32[0]];
            // bits alternate between x and y across the whole geohash
            compute(array, (++even % 2) << 1, (cd & 16) >> 4);
            compute(array, (++even % 2) << 1, (cd & 8) >> 3);
            compute(array, (++even % 2) << 1, (cd & 4) >> 2);
            compute(array, (++even % 2) << 1, (cd & 2) >> 1);
            compute(array, (++even % 2) << 1, cd & 1);
        }
        // Reorders from the {maxX, minX, maxY, minY} array to minX, minY, maxX, maxY. An empty
        // geohash yields the whole range -180, -90, 180, 90.
        consumer.accept(array[1], array[3], array[0], array[2]);
    }

    public static void decodeBoundaryOriginal(CharIterator charIterator,
                                              BoundaryPointConsumer consumer) {
        double minY = -90, maxY = 90;
        double minX = -180, maxX = 180;
        boolean isEven = true;
        // Consumes the iterator through hasNext and next, so a given iterator can be decoded only
        // once.
        while (charIterator.hasNext()) {
            char c = charIterator.next();
            // ASCII to lower case if possible
            if (c >= 'A' && c <= 'Z') {
                // Shifts ASCII 'A'..'Z' to 'a'..'z', since only lower-case letters are in the
                // index table.
                c += 32;
            }
            int cd = BASE_32_IDX[c - BASE_32[0]];
            for (int mask : BITS) {
                if (isEven) { // bit even, minx, maxx
                    if ((cd & mask) != 0) minX = (minX + maxX) / 2;
                    else maxX = (minX + maxX) / 2;
                } else { // bit odd, miny, maxy
                    if ((cd & mask) != 0) minY = (minY + maxY) / 2;
                    else maxY = (minY + maxY) / 2;
                }
                isEven = !isEven;
            }
        }
        consumer.accept(minX, minY, maxX, maxY);
    }

    /**
     * Alternative way to decode the boundary of Geohash with consumer
     *
     * @param charIterator char iterator
     * @param consumer     boundary consumer
     */
    public static void decodeBoundaryByMorton(CharIterator charIterator, BoundaryPointConsumer consumer) {
        // Used as an index into the cell size tables, so it must be within 0 to MAX_PRECISION.
        int level = charIterator.size();
        long mortonCode = mortonEncode(charIterator);
        // The min y regards as offset
        double offsetY = GeoPointField.decodeLatitude(mortonCode);
        // The min x regards as offset
        double offsetX = GeoPointField.decodeLongitude(mortonCode);
        // The morton code gives the cell's min corner; the max corner adds the fixed cell size for
        // this length.
        consumer.accept(offsetX, offsetY, offsetX + CELL_SIZE_X[level], offsetY + CELL_SIZE_Y[level]);
    }

    // ============================================================
    // Geohash traversal
    // ============================================================
    /**
     * Get all the sub geohashes with a given geohash
     *
     * For example, the result of given geohash "w21", would be:
     * Array("w210", "w211", "w212", "w213", "w214", "w215", "w216", "w217",
     * "w218", "w219", "w21b", "w21c", "w21d", "w21e", "w21f", "w21g",
     * "w21h", "w21j", "w21k", "w21m", "w21n", "w21p", "w21q", "w21r",
     * "w21s", "w21t", "w21u", "w21v", "w21w", "w21x", "w21y", "w21z")
     *
     * @param baseGeohash a geohash
     * @return all geohash starting with given geohash
     */
    public static String[] getSubGeohashes(String baseGeohash) {
        // One child per alphabet character, in alphabet order, so the result always has 32
        // entries.
        String[] hashes = new String[BASE_32.length];
        for (int i = 0; i < BASE_32.length; i++) {
            char c = BASE_32[i];
            hashes[i] = baseGeohash + c;
        }
        return hashes;
    }

    public static Iterator<String> getSubGeohashesAsIterator(final String baseGeohash) {
        final StringBuilder builder = new StringBuilder(baseGeohash.length() + 1);
        // The trailing space reserves the last position, which next overwrites with each child
        // character.
        builder.append(baseGeohash).append(' ');
        return new Iterator<String>() {
            private int index = -1;
            @Override
            public boolean hasNext() {
                return ++index < BASE_32.length;
            }

            @Override
            public String next() {
                builder.setCharAt(baseGeohash.length(), BASE_32[index]);
                // toString builds a new String, so earlier results stay unchanged when the builder
                // is overwritten.
                return builder.toString();
            }
        };
    }

    // ============================================================
    // Morton encoder
    // ============================================================
    /**
     * Encode the geohash to morton long format
     *
     * @param geohash geohash without the leaf mark
     * @return morton code
     */
    public static long mortonEncode(String geohash) {
        return mortonEncode(new StringCharIterator(geohash));
    }

    public static long mortonEncode(final GeohashPrefixTree.GhCell ghCell, final BytesRef bytesRef) {
        return mortonEncode(new BytesRefCharIterator(ghCell.getTokenBytesNoLeaf(bytesRef), ghCell.level));
    }

    /**
     * Encode the geohash to morton long format
     *
     * @param charIterator char iterator
     * @return morton code
     */
    private static long mortonEncode(CharIterator charIterator) {
        // The first character lands at shift 11 * 5 + 2 = 57 (bits 57 to 61) and the twelfth at
        // shift 2. The two low bits below MORTON_OFFSET stay zero. Characters after the twelfth
        // have no bits left and are dropped.
        int level = 11;
        long mortonCode = 0;
        while (level >= 0 && charIterator.hasNext()) {
            char c = charIterator.next();
            // Looks up in the lower-case alphabet; characters are not folded to lower case.
            long index = BASE_32_STRING.indexOf(c);
            mortonCode |= (index << ((level--* 5) + MORTON_OFFSET));
        }

        // BitUtil.flipFlop swaps each even bit with its neighbouring odd bit. The result is what
        // decodeBoundaryByMorton passes to GeoPointField's decode methods.
        return BitUtil.flipFlop(mortonCode);
    }

    // ============================================================
    // Convert between BytesRef and String
    // ============================================================
    /**
     * Convert geohash to BytesRef
     *
     * @param geohash a geohash
     * @param bytesRef Storage a utf8 bytes, the capacity need be at least geohash length.
     */
    public static void geohashToBytesRef(final String geohash, final BytesRef bytesRef) {
        assert(bytesRef.bytes.length >= geohash.length());
        // Only length is set; bytes are written from the existing offset, which is left as is.
        bytesRef.length = geohash.length();
        // For the performance, we should let the BytesRef.bytes specify enough capacity
        for (int i = 0; i < geohash.length(); i++) {
            // No information is lost, since geohash contains only ascii chars
            bytesRef.bytes[bytesRef.offset + i] = (byte)geohash.charAt(i);
        }
    }

    /**
     * Convert BytesRef to geohash
     *
     * @param bytesRef geohash BytesRef, with no leaf mark
     * @param length geohash length, it should be {@literal 0 < length <= bytesRef.length}
     * @return geohash String
     */
    public static String bytesRefToGeohash(final BytesRef bytesRef, final int length) {
        // A negative length yields an empty string instead of a negative array size; the loop then
        // does not run.
        char[] chars = new char[Math.max(0, length)];
        for (int i = 0; i < length; i++) {
            // One byte one character
            chars[i] = (char)bytesRef.bytes[bytesRef.offset + i];
        }
        return new String(chars);
    }
}
