/*
 * Reads one segment's spatial doc values. The constructor opens the data file, checks its header,
 * then walks the metadata file field by field. For each field it records the layout of the stored
 * values, a protobuf index meta and, depending on the meta's category, a deserialized spatial
 * index (plus an optional similarity index) or a trajectory index, all kept in maps keyed by field
 * name. getBinary then returns a GeometryDocValues view over a slice of the data file that decodes
 * geometries, boxes and trajectories at per-document offsets and hands out the preloaded indices.
 * Only binary doc values are readable; the other kinds throw.
 */
package io.zennenex.lucene.geo.codec;

import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.GeometryStore;
import io.zennenex.lucene.geo.index.IndicesFactory;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.index.meta.IndexMetaWrapper;
import io.zennenex.lucene.geo.index.meta.MetaProtos;
import io.zennenex.lucene.geo.temporal.BinaryTrajectory;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.carrotsearch.hppc.IntArrayList;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RandomAccessInput;
import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.Accountables;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.LongValues;
import org.apache.lucene.util.RamUsageEstimator;
import org.apache.lucene.util.packed.DirectMonotonicReader;
import org.elasticsearch.common.logging.Loggers;

/**
 * The maps are filled only while the constructor reads the meta file and are only read afterwards;
 * each getBinary call builds a new view with its own slice, buffers and decoders.
 */
public class Spatial62DocValuesProducer extends DocValuesProducer implements Closeable {

    private static final Logger log = Loggers.getLogger(Spatial62DocValuesProducer.class);

    /**
     * Number of field records read from the meta file, that is, the records before the -1
     * terminator.
     */
    private final int numFields;
    /**
     * Starts at the shallow size of this class and grows by every addresses meta and index loaded
     * in readFields.
     */
    private final AtomicLong ramBytesUsed;
    /**
     * Open data file that every per-field slice and bitset is cut from; close() closes it.
     */
    private final IndexInput data;

    /**
     * Used as the length of the Bits returned by getDocsWithField.
     */
    private final int maxDoc;

    /**
     * Filled only for variable-length fields and reported through getChildResources.
     */
    private final Map<String, DirectMonotonicReader.Meta> directAddressesMeta = new HashMap<>();

    // ram instances we have already loaded
    private final Map<String, BinaryEntry> binaries = new HashMap<>();
    /**
     * Protobuf index meta of each field, wrapped and returned as is by loadSpatialIndexMeta.
     */
    private final Map<String, IndexMetaWrapper> indexMetaMap = new HashMap<>();
    /**
     * Filled for Geometry-category fields; a field of the Trajectory category has an entry in
     * trajectoryIndexMap instead.
     */
    private final Map<String, SpatialIndex> spatialIndexMap = new HashMap<>();
    /**
     * Holds an entry only for geometry fields whose meta enables similarity.
     */
    private final Map<String, GeometryNNIndex> geometryNNIndexMap = new HashMap<>();
    private final Map<String, TrajectoryIndex> trajectoryIndexMap = new HashMap<>();

    /**
     * Set to true only by the copy constructor.
     */
    private final boolean merging;

    // clone for merge
    Spatial62DocValuesProducer(Spatial62DocValuesProducer original) throws IOException {
        // The caller must hold the original's monitor while the copy is made.
        assert Thread.holdsLock(original);
        binaries.putAll(original.binaries);
        numFields = original.numFields;
        // Starts from a snapshot of the original's count, so later additions on either side stay
        // separate.
        ramBytesUsed = new AtomicLong(original.ramBytesUsed.get());
        // A cloned IndexInput keeps its own file pointer, so reads through the copy do not move
        // the original's position.
        data = original.data.clone();
        maxDoc = original.maxDoc;
        merging = true;
    }

    public Spatial62DocValuesProducer(SegmentReadState state, String dataCodec, String dataExtension,
        String metaCodec, String metaExtension) throws IOException {
        String metaName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, metaExtension);

        maxDoc = state.segmentInfo.maxDoc();
        merging = false;
        // Baseline accounting before any field structures are added.
        ramBytesUsed = new AtomicLong(RamUsageEstimator.shallowSizeOfInstance(getClass()));

        // Sentinels until the headers and the field list have been read.
        int metaVersion = -1;
        int dataVersion = -1;
        int numFields = -1;

        String dataName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, dataExtension);
        // Opened before the try so that the finally block can close it if anything below throws.
        this.data = state.directory.openInput(dataName, state.context);
        boolean success = false;
        try {
            // Checks codec name, version range, segment id and suffix, and returns the stored
            // version for the comparison with the meta file.
            dataVersion = CodecUtil.checkIndexHeader(data, dataCodec, Spatial62DocValuesFormat.VERSION_START,
                Spatial62DocValuesFormat.VERSION_CURRENT, state.segmentInfo.getId(), state.segmentSuffix);
            // Reads and validates only the footer checksum value; the full checksum over the whole
            // file is computed in checkIntegrity.
            CodecUtil.retrieveChecksum(data);

            // read in the entries from the metadata file.
            try (ChecksumIndexInput in = state.directory.openChecksumInput(metaName, state.context)) {
                Throwable priorE = null;
                try {
                    metaVersion = CodecUtil.checkIndexHeader(in, metaCodec, Spatial62DocValuesFormat.VERSION_START,
                        Spatial62DocValuesFormat.VERSION_CURRENT, state.segmentInfo.getId(), state.segmentSuffix);
                    numFields = readFields(in, state.fieldInfos);

                    if (metaVersion != dataVersion) {
                        throw new CorruptIndexException("Format versions mismatch: meta=" + metaVersion + ", data=" +
                            dataVersion, data);
                    }
                } catch (Throwable exception) {
                    // The failure is held rather than thrown so that checkFooter can report it
                    // together with the checksum result, which tells a read error apart from a
                    // corrupted file.
                    priorE = exception;
                } finally {
                    CodecUtil.checkFooter(in, priorE);
                }
            }
            success = true;
        } finally {
            // If the header check or the meta reading fails the constructor never returns, so the data
            // input has to be closed here.
            if (!success) {
                IOUtils.closeWhileHandlingException(this.data);
            }
        }
        // Assigned only after both files were read without error; the local of the same name
        // shadows the field until here.
        this.numFields = numFields;
    }

    /**
     * Reads records until a field number of -1 and returns how many it read, e.g. records for
     * fields 3 and 5 give 2. Each record is a type byte, the binary entry, a length-prefixed index
     * meta and then the index payloads, so the reads here must follow the writer's order exactly.
     */
    private int readFields(IndexInput meta, FieldInfos infos) throws IOException {
        int numFields = 0;
        for (int fieldNumber = meta.readVInt(); fieldNumber != -1; fieldNumber = meta.readVInt()) {
            numFields++;
            FieldInfo info = infos.fieldInfo(fieldNumber);
            if (info == null) {
                // A field number missing from the segment's FieldInfos means the meta file does
                // not match this segment.
                throw new CorruptIndexException("Invalid field number: " + fieldNumber, meta);
            }
            byte type = meta.readByte();
            switch (type) {
                // binary doc values
                case Spatial62DocValuesFormat.BINARY:
                    BinaryEntry b = readBinaryEntry(info, meta);
                    binaries.put(info.name, b);
                    // The index meta comes right after the binary entry and decides which index
                    // payloads follow.
                    MetaProtos.SpatialIndexMeta spatialIndexMeta = readIndexMeta(meta);
                    IndexMetaWrapper indexMetaWrapper = new IndexMetaWrapper(spatialIndexMeta);
                    indexMetaMap.put(info.name, indexMetaWrapper);

                    final int category = spatialIndexMeta.getCategory();
                    switch (category) {
                        // spatial index
                        case MetaProtos.SpatialIndexMeta.Category.Geometry_VALUE: {
                            SpatialIndex spatialIndex = readSpatialIndex(spatialIndexMeta, meta);
                            ramBytesUsed.addAndGet(spatialIndex.ramBytesUsed());
                            spatialIndexMap.put(info.name, spatialIndex);
                            // The similarity index is stored right after the spatial index, and
                            // only when the meta enables similarity.
                            if (indexMetaWrapper.isSimilarityEnabled()) {
                                GeometryNNIndex geometryNNIndex = readGeometryNNIndex(spatialIndexMeta, meta);
                                geometryNNIndexMap.put(info.name, geometryNNIndex);
                                ramBytesUsed.addAndGet(geometryNNIndex.ramBytesUsed());
                            }
                            break;
                        }
                        // trajectory index
                        case MetaProtos.SpatialIndexMeta.Category.Trajectory_VALUE: {
                            TrajectoryIndex trajectoryIndex = readTrajectoryIndex(spatialIndexMeta, meta);
                            trajectoryIndexMap.put(info.name, trajectoryIndex);
                            ramBytesUsed.addAndGet(trajectoryIndex.ramBytesUsed());
                            break;
                        }
                        default:
                            // An unknown category leaves the rest of the meta stream unparseable,
                            // so reading stops here.
                            throw new CorruptIndexException("invalid index category: " + category,
                                meta);
                    }
                    break;
                default:
                    // BINARY is the only record type this reader accepts.
                    throw new CorruptIndexException("invalid type: " + type, meta);
            }
        }
        return numFields;
    }

    /**
     * Picks the implementation from the meta's type and lets it read its own structure from the
     * meta stream, which is positioned after the index meta, and from the data file.
     */
    private SpatialIndex readSpatialIndex(MetaProtos.SpatialIndexMeta spatialIndexMeta, IndexInput meta)
        throws IOException {
        SpatialIndex spatialIndex = IndicesFactory.getSpatialIndexFactory(spatialIndexMeta.getType()).create();
        spatialIndex.deserialize(meta, data);
        return spatialIndex;
    }

    /**
     * Same as readSpatialIndex, but the factory is chosen by the meta's similarity type.
     */
    private GeometryNNIndex readGeometryNNIndex(MetaProtos.SpatialIndexMeta spatialIndexMeta, IndexInput meta)
        throws IOException {
        GeometryNNIndex geometryNNIndex =
            IndicesFactory.getGeometryNNIndexFactory(spatialIndexMeta.getSimilarityType()).create();
        geometryNNIndex.deserialize(meta, data);
        return geometryNNIndex;
    }

    /**
     * The trajectory factory is chosen by the same type field that selects the spatial index
     * factory.
     */
    private TrajectoryIndex readTrajectoryIndex(MetaProtos.SpatialIndexMeta spatialIndexMeta, IndexInput meta)
        throws IOException {
        TrajectoryIndex trajectoryIndex =
            IndicesFactory.getTrajectoryIndexFactory(spatialIndexMeta.getType()).create();
        trajectoryIndex.deserialize(meta, data);
        return trajectoryIndex;
    }

    /**
     * Layout of one field's values in the data file, as read by readBinaryEntry.
     */
    static class BinaryEntry {
        /**
         * Either ALL_MISSING, ALL_LIVE or the file offset of a bitset with one bit per document.
         */
        long missingOffset;
        /**
         * Start of the value bytes in the data file.
         */
        long offset;
        int format;
        /**
         * Number of stored values; for the fixed format the value region is count * maxLength
         * bytes.
         */
        long count;

        int minLength;
        int maxLength;
        /**
         * Set for the variable format only; it also marks the end of the value bytes, see
         * getVariableBinary.
         */
        long addressesOffset;
        long addressesEndOffset;
        DirectMonotonicReader.Meta addressesMeta;

        private BinaryEntry() {}
    }

    /**
     * Reads the fields in the writer's fixed order. The variable format adds an addresses block of
     * count + 1 monotonic offsets, because each value ends where the next one starts: values of
     * 10, 15 and 6 bytes give addresses 0, 10, 25, 31.
     */
    private BinaryEntry readBinaryEntry(FieldInfo info, IndexInput meta) throws IOException {
        BinaryEntry entry = new BinaryEntry();
        entry.format = meta.readVInt();
        entry.missingOffset = meta.readLong();
        entry.minLength = meta.readVInt();
        entry.maxLength = meta.readVInt();
        entry.count = meta.readVLong();
        entry.offset = meta.readLong();
        switch (entry.format) {
            // fixed length, uncompressed
            case Spatial62DocValuesFormat.BINARY_FIXED_UNCOMPRESSED:
                break;
            // variable length, uncompressed
            case Spatial62DocValuesFormat.BINARY_VARIABLE_UNCOMPRESSED:
                entry.addressesOffset = meta.readLong();
                final int blockShift = meta.readVInt();
                entry.addressesMeta = DirectMonotonicReader.loadMeta(meta, entry.count + 1, blockShift);
                ramBytesUsed.addAndGet(entry.addressesMeta.ramBytesUsed());
                directAddressesMeta.put(info.name, entry.addressesMeta);
                entry.addressesEndOffset = meta.readLong();
                break;
            default:
                // Any other format value leaves the following meta bytes unparseable.
                throw new CorruptIndexException("Unknown format: " + entry.format, meta);
        }
        return entry;
    }

    @Override
    public NumericDocValues getNumeric(FieldInfo fieldInfo) throws IOException {
        throw new UnsupportedOperationException("unable to read [numeric] doc value");
    }

    @Override
    public BinaryDocValues getBinary(FieldInfo field) throws IOException {
        // The field must be one listed in the meta file; the entry is looked up by field name.
        BinaryEntry bytes = binaries.get(field.name);

        switch(bytes.format) {
            case Spatial62DocValuesFormat.BINARY_FIXED_UNCOMPRESSED:
                return getFixedBinary(field, bytes);
            case Spatial62DocValuesFormat.BINARY_VARIABLE_UNCOMPRESSED:
                return getVariableBinary(field, bytes);
            default:
                // Unreachable for entries built by readBinaryEntry, which rejects any other
                // format.
                throw new AssertionError();
        }

    }

    /**
     * Every value takes maxLength bytes, so document d starts at d * maxLength: with maxLength 40,
     * document 3 starts at byte 120. The docId is widened to long before multiplying so large
     * offsets do not overflow int.
     */
    private BinaryDocValues getFixedBinary(FieldInfo field, final BinaryEntry bytes) throws IOException {
        final IndexInput data = this.data.slice("fixed-binary", bytes.offset, bytes.count * bytes.maxLength);

        // The returned BytesRef and its buffer are reused by every get call, so a caller must copy
        // the bytes before the next call.
        final BytesRef term = new BytesRef(bytes.maxLength);
        final byte[] buffer = term.bytes;
        final int length = term.length = bytes.maxLength;

        return new GeometryDocValues() {
            // getBBox fills and returns this same instance on every call, so a box is only valid
            // until the next call.
            private BBox bbox = new BBox();
            private BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();
            private BinaryTrajectory binaryTrajectory = new BinaryTrajectory();

            @Override
            public IndexMetaWrapper loadSpatialIndexMeta() {
                return indexMetaMap.get(field.name);
            }

            @Override
            public SpatialIndex loadSpatialIndex() {
                return spatialIndexMap.get(field.name);
            }

            @Override
            public GeometryNNIndex loadGeometryNNIndex() {
                GeometryNNIndex geometryNNIndex = geometryNNIndexMap.get(field.name);
                // The index object is shared for the field. Each load gets a view that queries it
                // with the doc-values instance that loaded it.
                return geometryNNIndex == null ? null : new StoreBoundGeometryNNIndex(geometryNNIndex, this);
            }

            @Override
            public TrajectoryIndex loadTrajectoryIndex() {
                return trajectoryIndexMap.get(field.name);
            }

            @Override
            public Geometry getGeometry(int docId) {
                return binaryGeometry.toGeometry(data, (long) docId * length);
            }

            @Override
            public BBox getBBox(int docId) {
                binaryGeometry.toBBox(data, (long) docId * length, bbox);
                return bbox;
            }

            @Override
            public Trajectory getTrajectory(int docId) {
                return binaryTrajectory.toTrajectory(data, (long) docId * length);
            }

            @Override
            public BytesRef get(int id) {
                try {
                    // Seeks the view's own slice and reads exactly maxLength bytes, the size of
                    // the buffer.
                    data.seek((long) id * length);
                    data.readBytes(buffer, 0, buffer.length);
                    return term;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Values are stored back to back between offset and addressesOffset; document d's bytes run
     * from address d to address d + 1 in the monotonic addresses block.
     */
    private BinaryDocValues getVariableBinary(FieldInfo field, final BinaryEntry bytes) throws IOException {
        final RandomAccessInput addressesData = this.data.randomAccessSlice(bytes.addressesOffset,
            bytes.addressesEndOffset - bytes.addressesOffset);
        final LongValues addresses = DirectMonotonicReader.getInstance(bytes.addressesMeta, addressesData);

        final IndexInput data = this.data.slice("var-binary", bytes.offset, bytes.addressesOffset - bytes.offset);
        // The buffer is sized for the longest value, so every value fits; Math.max keeps the
        // requested size non-negative.
        final BytesRef term = new BytesRef(Math.max(0, bytes.maxLength));
        final byte[] buffer = term.bytes;

        return new GeometryDocValues() {
            private BBox bbox = new BBox();
            private BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();
            private BinaryTrajectory binaryTrajectory = new BinaryTrajectory();

            @Override
            public IndexMetaWrapper loadSpatialIndexMeta() {
                return indexMetaMap.get(field.name);
            }

            @Override
            public SpatialIndex loadSpatialIndex() {
                return spatialIndexMap.get(field.name);
            }

            @Override
            public GeometryNNIndex loadGeometryNNIndex() {
                GeometryNNIndex geometryNNIndex = geometryNNIndexMap.get(field.name);
                return geometryNNIndex == null ? null : new StoreBoundGeometryNNIndex(geometryNNIndex, this);
            }

            @Override
            public TrajectoryIndex loadTrajectoryIndex() {
                return trajectoryIndexMap.get(field.name);
            }

            @Override
            public Geometry getGeometry(int docId) {
                return binaryGeometry.toGeometry(data, addresses.get(docId));
            }

            @Override
            public BBox getBBox(int docId) {
                binaryGeometry.toBBox(data, addresses.get(docId), bbox);
                return bbox;
            }

            @Override
            public Trajectory getTrajectory(int docId) {
                return binaryTrajectory.toTrajectory(data, addresses.get(docId));
            }

            @Override
            public BytesRef get(int id) {
                // Length is the gap between consecutive addresses: addresses 10 and 25 give a
                // 15-byte value starting at 10.
                final long startAddress = addresses.get(id);
                final long endAddress = addresses.get(id + 1);
                final int length = (int) (endAddress - startAddress);
                try {
                    data.seek(startAddress);
                    data.readBytes(buffer, 0, length);
                    // Set on each call because, unlike the fixed format, the lengths differ
                    // between documents.
                    term.length = length;
                    return term;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Override
    public SortedDocValues getSorted(FieldInfo fieldInfo) throws IOException {
        // Only binary doc values are stored in this format.
        throw new UnsupportedOperationException("unable to read [sorted] doc value");
    }

    @Override
    public SortedNumericDocValues getSortedNumeric(FieldInfo fieldInfo) throws IOException {
        throw new UnsupportedOperationException("unable to read [sorted numeric] doc value");
    }

    @Override
    public SortedSetDocValues getSortedSet(FieldInfo fieldInfo) throws IOException {
        throw new UnsupportedOperationException("unable to read [sorted set] doc value");
    }

    @Override
    public Bits getDocsWithField(FieldInfo field) throws IOException {
        // Bits cover all maxDoc documents of the segment, not only those that have values.
        BinaryEntry be = binaries.get(field.name);
        return getLiveBits(be.missingOffset, maxDoc);
    }

    // offset -2: no document has a value, -1: every document has a value, otherwise a bitset offset
    private Bits getLiveBits(final long offset, final int count) throws IOException {
        if (offset == Spatial62DocValuesFormat.ALL_MISSING) {
            return new Bits.MatchNoBits(count);
        } else if (offset == Spatial62DocValuesFormat.ALL_LIVE) {
            return new Bits.MatchAllBits(count);
        } else {
            // One bit per document, rounded up to whole bytes: 10 documents need (10 + 7) >>> 3 =
            // 2 bytes; the long arithmetic keeps the sum from overflowing near Integer.MAX_VALUE.
            final int length = (int) ((count + 7L) >>> 3);
            final RandomAccessInput in = data.randomAccessSlice(offset, length);
            return new Bits() {
                @Override
                public boolean get(int index) {
                    try {
                        // Bit index & 7 of byte index >> 3, lowest bit first: document 10 is bit 2
                        // of byte 1.
                        return (in.readByte(index >> 3) & (1 << (index & 7))) != 0;
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public int length() {
                    return count;
                }
            };
        }
    }

    @Override
    public void checkIntegrity() throws IOException {
        // Reads the whole data file and compares its checksum with the footer, unlike the
        // footer-only check in the constructor.
        CodecUtil.checksumEntireFile(data);
    }

    @Override
    public void close() throws IOException {
        data.close();
    }

    @Override
    public long ramBytesUsed() {
        return ramBytesUsed.get();
    }

    @Override
    public Collection<Accountable> getChildResources() {
        List<Accountable> resources = new ArrayList<>();
        // Only the addresses metas are listed as children; the index sizes appear only in the
        // ramBytesUsed total.
        resources.addAll(Accountables.namedAccountables("direct addresses meta field", directAddressesMeta));
        return Collections.unmodifiableList(resources);
    }

    private MetaProtos.SpatialIndexMeta readIndexMeta(IndexInput meta) throws IOException {
        // A vInt length prefix followed by that many protobuf-encoded bytes.
        int size = meta.readVInt();
        byte[] buffer = new byte[size];
        meta.readBytes(buffer, 0, size);
        return MetaProtos.SpatialIndexMeta.parseFrom(buffer);
    }

    /**
     * A view of the segment's shared similarity index bound to one GeometryStore. The shared index
     * reads geometries from the store given to its init, so each query sets the view's store and
     * runs under the shared index's lock: concurrent searches cannot swap the store in between.
     * The queries collect their results before they return.
     */
    private static final class StoreBoundGeometryNNIndex implements GeometryNNIndex {
        private final GeometryNNIndex shared;
        /**
         * Not final because init replaces it; the value is pushed into the shared index at each
         * query.
         */
        private GeometryStore geometryStore;

        StoreBoundGeometryNNIndex(GeometryNNIndex shared, GeometryStore geometryStore) {
            this.shared = shared;
            this.geometryStore = geometryStore;
        }

        @Override
        public void init(GeometryStore geometryStore) {
            this.geometryStore = geometryStore;
        }

        @Override
        public Cursor neighbourQuery(Geometry geometry, float threshold) {
            // The init call and the query share one lock on the shared instance, so the store
            // stays in place for the whole query.
            synchronized (shared) {
                shared.init(geometryStore);
                return shared.neighbourQuery(geometry, threshold);
            }
        }

        @Override
        public Cursor nearestNeighbourQuery(Geometry geometry, int size) {
            synchronized (shared) {
                shared.init(geometryStore);
                return shared.nearestNeighbourQuery(geometry, size);
            }
        }

        @Override
        public void insert(int docId, Geometry geometry) {
            throw new UnsupportedOperationException("the index of a segment is read-only");
        }

        @Override
        public boolean supportBulkload() {
            return false;
        }

        @Override
        public void bulkload(IntArrayList docIds, Geometry[] geometries) {
            throw new UnsupportedOperationException("the index of a segment is read-only");
        }

        @Override
        public void merge(GeometryNNIndex other) {
            throw new UnsupportedOperationException("the index of a segment is read-only");
        }

        @Override
        public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
            shared.serialize(meta, data);
        }

        @Override
        public void deserialize(IndexInput meta, IndexInput data) {
            throw new UnsupportedOperationException("the index of a segment is read-only");
        }

        @Override
        public long ramBytesUsed() {
            return shared.ramBytesUsed();
        }
    }
}
