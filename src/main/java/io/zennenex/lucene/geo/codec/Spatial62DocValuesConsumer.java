/*
 * Lucene doc values writer that supports only binary fields. Each field's raw bytes go into the
 * data output, and the metadata output records their layout, then the length-prefixed protobuf
 * index metadata, then a spatial, nearest-neighbour or trajectory index chosen by the index
 * category. Both outputs are opened with headers in the constructor, shared by every field, and
 * finished in close() with an end marker and checksummed footers. Each field's values are walked
 * several times (raw bytes, missing bitset, addresses, index builds), so the Iterable must yield
 * the same sequence on every iteration. A value's position in it is taken as its doc id.
 */
package io.zennenex.lucene.geo.codec;

import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.IndicesFactory;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.index.meta.IndexMetaWrapper;
import io.zennenex.lucene.geo.index.meta.MetaProtos;
import io.zennenex.lucene.geo.temporal.BinaryTrajectory;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.packed.DirectMonotonicWriter;
import org.elasticsearch.common.logging.Loggers;

public class Spatial62DocValuesConsumer extends DocValuesConsumer implements Closeable {

    private static final Logger log = Loggers.getLogger(Spatial62DocValuesConsumer.class);

    /**
     * data receives the raw bytes, bitsets, address tables and serialized indexes, and meta
     * receives the entries that describe and point into data; both are set to null once closed.
     */
    private IndexOutput data, meta;
    /**
     * Sizes the bulk-load buffers; the geometry bulk-load array is indexed by doc id, so values
     * must not yield more than maxDoc entries.
     */
    private final int maxDoc;
    /**
     * Supplies the category, index types, configurations and similarity switch that decide which
     * indexes addBinaryField builds.
     */
    private final IndexMetaWrapper indexMetaWrapper;

    public Spatial62DocValuesConsumer(SegmentWriteState state, String dataCodec, String dataExtension, String metaCodec, String metaExtension, IndexMetaWrapper indexMetaWrapper) throws IOException {
        this.indexMetaWrapper = indexMetaWrapper;
        boolean success = false;
        try {
            // File names combine segment name, suffix and extension; the headers carry the codec
            // name, current version, segment id and suffix so a reader can check it opened the
            // right file.
            String dataName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, dataExtension);
            data = state.directory.createOutput(dataName, state.context);
            CodecUtil.writeIndexHeader(data, dataCodec, Spatial62DocValuesFormat.VERSION_CURRENT, state.segmentInfo.getId(), state.segmentSuffix);
            String metaName = IndexFileNames.segmentFileName(state.segmentInfo.name, state.segmentSuffix, metaExtension);
            meta = state.directory.createOutput(metaName, state.context);
            CodecUtil.writeIndexHeader(meta, metaCodec, Spatial62DocValuesFormat.VERSION_CURRENT, state.segmentInfo.getId(), state.segmentSuffix);
            maxDoc = state.segmentInfo.maxDoc();
            success = true;
        } finally {
            // On any failure close() still runs on whatever was opened, and its own exceptions are
            // suppressed so the first error propagates.
            if (!success) {
                IOUtils.closeWhileHandlingException(this);
            }
        }
    }

    @Override
    public void addNumericField(FieldInfo fieldInfo, Iterable<Number> values) throws IOException {
        // Only binary fields are stored; numeric, sorted, sorted numeric and sorted set fields all
        // throw.
        throw new UnsupportedOperationException("unable to add [number] doc value");
    }

    @Override
    public void addBinaryField(FieldInfo field, Iterable<BytesRef> values) throws IOException {
        // Raw values and their layout come first, then the index metadata, then the index, which
        // is the order a field's entries take in the meta stream.
        writeRawValues(field, values);
        writeIndexMeta(meta);

        MetaProtos.SpatialIndexMeta spatialIndexMeta = indexMetaWrapper.getSpatialIndexMeta();
        // Geometry builds a bounding-box index from bbox slices and, when similarity is on, a
        // nearest-neighbour index from the full raw values; Trajectory builds a trajectory index;
        // any other category leaves only raw values and index metadata.
        switch (spatialIndexMeta.getCategory()) {
            case MetaProtos.SpatialIndexMeta.Category.Geometry_VALUE: // spatial
                writeSpatialIndex(field, new BBoxIterable(values));
                if (indexMetaWrapper.isSimilarityEnabled()) {
                    writeGeometryNNIndex(field, values);
                }
                break;
            case MetaProtos.SpatialIndexMeta.Category.Trajectory_VALUE: // trajectory
                writeTrajectoryIndex(field, values);
                break;
            default:
        }
    }

    /**
     * Replaces each element of the wrapped Iterable with a view that wrap computes into one reused
     * BytesRef per iterator, so a caller must finish with a value before calling next again.
     */
    private abstract static class FilterIterableBytesRef implements Iterable<BytesRef> {

        private final Iterable<BytesRef> iterable;

        FilterIterableBytesRef(Iterable<BytesRef> iterable) {
            this.iterable = iterable;
        }

        @Override
        public Iterator<BytesRef> iterator() {
            final BytesRef reuse = new BytesRef();
            final Iterator<BytesRef> iterator = iterable.iterator();
            return new Iterator<BytesRef>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public BytesRef next() {
                    BytesRef next = iterator.next();
                    if (next != null) {
                        wrap(next, reuse);
                    } else {
                        // A null element becomes an empty value rather than null, so the length >
                        // 0 checks in the index writers skip it.
                        reuse.length = 0;
                    }
                    return reuse;
                }
            };
        }

        protected abstract void wrap(BytesRef raw, BytesRef reuse);
    }

    private static class BBoxIterable extends FilterIterableBytesRef {

        /**
         * One decoder is shared by every iterator created from this iterable.
         */
        private BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();

        BBoxIterable(Iterable<BytesRef> iterable) {
            super(iterable);
        }

        @Override
        protected void wrap(BytesRef raw, BytesRef reuse) {
            // reuse is filled by sliceBBox from raw; writeSpatialIndex then reads the box from
            // this slice with toBBox.
            binaryGeometry.sliceBBox(raw, reuse);
        }
    }

    private void writeTrajectoryIndex(FieldInfo field, Iterable<BytesRef> values) throws IOException {
        TrajectoryIndex trajectoryIndex;
        // The implementation is chosen by the index type in the metadata and configured from the
        // index configuration.
        trajectoryIndex = IndicesFactory.getTrajectoryIndexFactory(indexMetaWrapper.getSpatialIndexMeta().getType())
                .create(indexMetaWrapper.getIndexConfiguration());

        BinaryTrajectory binaryTrajectory = new BinaryTrajectory();
        // With bulk-load support all documents are collected first and passed in one call;
        // otherwise each is inserted as it is read.
        if (trajectoryIndex.supportBulkload()) {
            int docId = 0;
            IntArrayList docIds = new IntArrayList(maxDoc);
            ArrayList<Trajectory> trajectories = new ArrayList<>(maxDoc);
            for (BytesRef value : values) {
                // docId advances for every element, including null and empty ones, so ids follow
                // element positions; values [t0, null, t2] give docIds [0, 2].
                if (value != null && value.length > 0) {
                    docIds.add(docId);
                    trajectories.add(binaryTrajectory.toTrajectory(value));
                }
                docId++;
            }
            // bulkload is skipped when no document has a value, but serialize below still runs.
            if (!docIds.isEmpty()) {
                trajectoryIndex.bulkload(docIds, trajectories);
            }
        } else {
            int docId = 0;
            for (BytesRef value : values) {
                if (value != null && value.length > 0) {
                    trajectoryIndex.insert(docId, binaryTrajectory.toTrajectory(value));
                }
                docId++;
            }
        }
        // The index is appended to both streams after this field's raw values and index metadata.
        trajectoryIndex.serialize(meta, data);
    }

    private void writeSpatialIndex(FieldInfo field, Iterable<BytesRef> values) throws IOException {
        // Precondition: values must already be the bbox slices produced by BBoxIterable.
        assert values instanceof FilterIterableBytesRef;

        SpatialIndex spatialIndex;
        spatialIndex = IndicesFactory.getSpatialIndexFactory(indexMetaWrapper.getSpatialIndexMeta().getType())
                .create(indexMetaWrapper.getIndexConfiguration());

        BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();
        BBox bboxReuse = new BBox();
        if (spatialIndex.supportBulkload()) {
            IntArrayList docIds = new IntArrayList(maxDoc);
            // Four parallel lists: element i of each describes the box of document docIds.get(i).
            DoubleArrayList minXs = new DoubleArrayList(maxDoc);
            DoubleArrayList minYs = new DoubleArrayList(maxDoc);
            DoubleArrayList maxXs = new DoubleArrayList(maxDoc);
            DoubleArrayList maxYs = new DoubleArrayList(maxDoc);
            int docId = 0;
            for (BytesRef value : values) {
                if (value != null && value.length > 0) {
                    docIds.add(docId);
                    // bboxReuse is overwritten per value; its coordinates are copied into the
                    // lists before the next value is decoded.
                    binaryGeometry.toBBox(value, bboxReuse);
                    minXs.add(bboxReuse.minX);
                    minYs.add(bboxReuse.minY);
                    maxXs.add(bboxReuse.maxX);
                    maxYs.add(bboxReuse.maxY);
                }
                docId++;
            }
            if (!docIds.isEmpty()) {
                spatialIndex.bulkload(docIds, minXs, minYs, maxXs, maxYs);
            }
        } else {
            int docId = 0;
            for (BytesRef value : values) {
                if (value != null && value.length > 0) {
                    binaryGeometry.toBBox(value, bboxReuse);
                    // The coordinates are passed as primitives, so reusing bboxReuse for the next
                    // value does not disturb what was inserted.
                    spatialIndex.insert(docId, bboxReuse.minX, bboxReuse.minY, bboxReuse.maxX, bboxReuse.maxY);
                }
                docId++;
            }
        }
        spatialIndex.serialize(meta, data);
    }

    private void writeGeometryNNIndex(FieldInfo field, Iterable<BytesRef> values) throws IOException {
        GeometryNNIndex geometryNNIndex;
        geometryNNIndex = IndicesFactory.getGeometryNNIndexFactory(indexMetaWrapper.getSpatialIndexMeta().getSimilarityType())
                .create(indexMetaWrapper.getSimilarityConfiguration());

        BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();
        if (geometryNNIndex.supportBulkload()) {
            IntArrayList docIds = new IntArrayList(maxDoc);
            // Unlike the compact docIds list, geometries is indexed by doc id and keeps null in
            // the slots of documents without a value.
            Geometry[] geometries = new Geometry[maxDoc];
            int docId = 0;
            for (BytesRef value : values) {
                if (value != null && value.length > 0) {
                    docIds.add(docId);
                    geometries[docId] = binaryGeometry.toGeometry(value);
                }
                docId++;
            }
            if (!docIds.isEmpty()) {
                geometryNNIndex.bulkload(docIds, geometries);
            }
        } else {
            int docId = 0;
            for (BytesRef value : values) {
                if (value != null && value.length > 0) {
                    // The nearest-neighbour index gets the full decoded geometry, not just its
                    // bounding box.
                    geometryNNIndex.insert(docId, binaryGeometry.toGeometry(value));
                }
                docId++;
            }
        }
        geometryNNIndex.serialize(meta, data);
    }

    private void writeRawValues(FieldInfo field, Iterable<BytesRef> values) throws IOException {
        // Each field entry opens with the field number and the BINARY type byte.
        meta.writeVInt(field.number);
        meta.writeByte(Spatial62DocValuesFormat.BINARY);

        int minLength = Integer.MAX_VALUE;
        int maxLength = Integer.MIN_VALUE;
        // Start of this field's concatenated bytes in data, written to meta below.
        long startFP = data.getFilePointer();

        long count = 0;
        long missingCount = 0;
        for (BytesRef v : values) {
            final int length;
            if (v == null) {
                // A null counts as length 0 for min and max, so lengths 4, null, 4 give min 0 and
                // max 4 and force the variable format.
                length = 0;
                missingCount++;
            } else {
                length = v.length;
            }
            minLength = Math.min(minLength, length);
            maxLength = Math.max(maxLength, length);
            if (v != null) {
                // Values are concatenated with no separators; boundaries come from the fixed
                // length or from the address table.
                data.writeBytes(v.bytes, v.offset, v.length);
            }
            count++;
        }
        // Fixed format when every length is equal, which includes all-null input where both are 0.
        meta.writeVInt(minLength == maxLength ? Spatial62DocValuesFormat.BINARY_FIXED_UNCOMPRESSED : Spatial62DocValuesFormat.BINARY_VARIABLE_UNCOMPRESSED);
        if (missingCount == 0) {
            meta.writeLong(Spatial62DocValuesFormat.ALL_LIVE);
        } else if (missingCount == count) {
            meta.writeLong(Spatial62DocValuesFormat.ALL_MISSING);
        } else {
            // The pointer is taken before writeMissingBitset runs, so it marks where the bitset
            // starts in data.
            meta.writeLong(data.getFilePointer());
            writeMissingBitset(values);
        }
        meta.writeVInt(minLength);
        meta.writeVInt(maxLength);
        meta.writeVLong(count);
        meta.writeLong(startFP);

        // if minLength == maxLength, it's a fixed-length byte[], we are done (the addresses are implicit)
        // otherwise, we need to record the length fields...
        if (minLength != maxLength) {
            meta.writeLong(data.getFilePointer());
            meta.writeVInt(Spatial62DocValuesFormat.DIRECT_MONOTONIC_BLOCK_SHIFT);

            // count + 1 addresses: lengths 3, null, 5 give 0, 3, 3, 8, and value i spans addr[i]
            // to addr[i+1].
            final DirectMonotonicWriter writer = DirectMonotonicWriter.getInstance(meta, data, count + 1, Spatial62DocValuesFormat.DIRECT_MONOTONIC_BLOCK_SHIFT);
            long addr = 0;
            writer.add(addr);
            for (BytesRef v : values) {
                if (v != null) {
                    // A null adds nothing, so its start and end addresses are equal.
                    addr += v.length;
                }
                writer.add(addr);
            }
            writer.finish();
            // End of the address table in data.
            meta.writeLong(data.getFilePointer());
        }
    }

    /**
     * Writes a bitset representing values that have been disabled. If every value has been disabled (i.e. all values are null), bitset
     * will not be written to the stream at all and only a ALL_MISSING is written to meta information so we can later ignore reading
     * missing bitset
     */
    private void writeMissingBitset(Iterable<?> values) throws IOException {
        // Packs eight documents per byte, low bit first; values present at positions 0, 2 and 9 of
        // ten give bytes 5 and 2.
        byte bits = 0;
        int count = 0;
        for (Object v : values) {
            // The full byte is flushed before the ninth value is handled, keeping count between 0
            // and 7 when a bit is set.
            if (count == 8) {
                data.writeByte(bits);
                count = 0;
                bits = 0;
            }
            if (v != null) {
                bits |= 1 << (count & 7);
            }
            count++;
        }
        // Writes the last, possibly partial byte; its unused high bits stay zero.
        if (count > 0) {
            data.writeByte(bits);
        }
    }

    @Override
    public void addSortedField(FieldInfo fieldInfo, Iterable<BytesRef> values, Iterable<Number> docToOrd) throws IOException {
        throw new UnsupportedOperationException("unable to add [sorted] doc value");
    }

    @Override
    public void addSortedNumericField(FieldInfo fieldInfo, Iterable<Number> docToValueCount, Iterable<Number> values) throws IOException {
        throw new UnsupportedOperationException("unable to add [sorted number] doc value");
    }

    @Override
    public void addSortedSetField(FieldInfo fieldInfo, Iterable<BytesRef> values, Iterable<Number> docToOrdCount, Iterable<Number> ords)
            throws IOException {
        throw new UnsupportedOperationException("unable to add [sorted set] doc value");
    }

    @Override
    public void close() throws IOException {
        boolean success = false;
        try {
            if (meta != null) {
                // -1 cannot be a field number, so it marks the end of the field entries.
                meta.writeVInt(-1); // write EOF marker
                CodecUtil.writeFooter(meta); // write checksum
            }
            if (data != null) {
                CodecUtil.writeFooter(data); // write checksum
            }
            success = true;
        } finally {
            // On success close errors propagate; after a failure they are suppressed so the
            // earlier error wins.
            if (success) {
                IOUtils.close(data, meta);
            } else {
                IOUtils.closeWhileHandlingException(data, meta);
            }
            // Nulling both outputs makes a later close skip the marker and footers.
            data = meta = null;
        }
    }

    private void writeIndexMeta(IndexOutput meta) throws IOException {
        MetaProtos.SpatialIndexMeta spatialIndexMeta = indexMetaWrapper.getSpatialIndexMeta();
        // The protobuf is serialized to a buffer first so its length is known for the prefix.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        spatialIndexMeta.writeTo(byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // The length prefix tells a reader how many bytes the protobuf occupies.
        meta.writeVInt(bytes.length);
        meta.writeBytes(bytes, 0, bytes.length);
    }
}
