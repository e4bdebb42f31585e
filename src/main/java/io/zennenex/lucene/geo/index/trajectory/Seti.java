/*
 * Indexes trajectories in space and time. insert takes each segment, asks the geohash tiler for
 * the cells that segment covers, Morton-encodes each cell to a long key, and adds an entry (doc
 * id, segment index, start and end time) to that cell's interval tree under the segment's time
 * period. query tiles the polygon at the same depth, looks up the trees of the cells that were
 * indexed, runs an interval query for the period on each, and chains the non-empty cursors into
 * one stream of doc ids. serialize and deserialize persist the tiling depth and every cell tree.
 * An instance built with the no-argument constructor has no configuration or tiler, so it must be
 * deserialized before insert or query.
 */
package io.zennenex.lucene.geo.index.trajectory;

import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.TemporalIndex;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.index.common.BBoxLineIntersector;
import io.zennenex.lucene.geo.index.geohash.GeohashTiling;
import io.zennenex.lucene.geo.index.geohash.GeohashUtils;
import io.zennenex.lucene.geo.index.intervaltree.IntervalTree;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;
import io.zennenex.lucene.geo.temporal.TrajectorySegment;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.RamUsageEstimator;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.shape.Point;

/**
 * <p>seti boasts two features:</p>
 * <ul>
 * <li>tiling the plane with a spatial grid and indexing the trajectory segments in each grid cell in an interval tree</li>
 * <li>an efficient searching algorithm to answer the different kinds of historic spatio-temporal queries over trajectories.</li>
 * </ul>
 * <p>
 * all of the tiles are stored in plane geographic coordinates.
 * </p>
 */
public class Seti implements TrajectoryIndex {
    private static final Logger log = Loggers.getLogger(Seti.class);

    public static final Factory FACTORY = new Factory() {
        @Override
        public String name() {
            return "seti";
        }

        @Override
        public TrajectoryIndex create() {
            return new Seti();
        }

        @Override
        public TrajectoryIndex create(Map<String, Object> params) {
            Configuration configuration = new Configuration();
            // Without index.conf or its seti.tiling.depth the configuration's default depth stays.
            Object depth = params == null ? null : params.get("seti.tiling.depth");
            // The value must be a Number or the cast throws; {"seti.tiling.depth": 7} gives depth
            // 7, while a missing key or a null map keeps 5.
            if (depth != null) configuration.tilingDepth = ((Number) depth).intValue();
            return new Seti(configuration);
        }
    };

    /**
     * Null after the no-argument constructor until deserialize replaces it.
     */
    private Configuration configuration;
    /**
     * Set by the configured constructor and by deserialize; insert depends on it.
     */
    private GeohashTiling geohashTilingIndexing;
    /**
     * the allCells include all the tiles in the plane one trajectory resides.
     */
    LongObjectMap<TemporalIndex<TrajectorySegmentEntry>> allCells = new LongObjectHashMap<>();
    // reusable temporal objects
    private Period period = new Period(new Instant(0L), new Instant(1L));

    /**
     * Leaves configuration and geohashTilingIndexing null; only deserialize fills them.
     */
    public Seti() {
    }

    public Seti(Configuration configuration) {
        this.configuration = configuration;
        this.geohashTilingIndexing = new GeohashTiling(configuration.tilingDepth);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The registered writer and reader let the tree store its entries; deserialize relies on this
     * being set before tree.deserialize runs.
     */
    private TemporalIndex<TrajectorySegmentEntry> createTemporalIndex() {
        IntervalTree<TrajectorySegmentEntry> tree = new IntervalTree<>();
        tree.register((output, data) -> {
            TrajectorySegmentEntry.writeTo(output, data);
        }, input -> {
            return TrajectorySegmentEntry.readFrom(input);
        });
        return tree;
    }

    @Override
    public void insert(int docId, Trajectory trajectory) {
        Iterator<TrajectorySegment> iterator = trajectory.iterator();
        int segmentIndex = 0;
        LineSegmentShape lineSegmentShape = new LineSegmentShape(ShapeBuilder.SPATIAL_CONTEXT);
        // Scratch buffer of tilingDepth + 1 bytes, reused by mortonEncode for every cell of every
        // segment.
        BytesRef cellChars = new BytesRef(new byte[this.configuration.getTilingDepth() + 1]);

        while (iterator.hasNext()) {
            TrajectorySegment trajectorySegment = iterator.next();
            trajectorySegment.index += segmentIndex;
            TrajectoryPoint start = trajectorySegment.start;
            TrajectoryPoint end = trajectorySegment.end;
            lineSegmentShape.reset(start.coordinate, end.coordinate);
            // The tiler and the period field are shared instance state rewritten for every
            // segment, so two inserts must not run at once on one Seti.
            geohashTilingIndexing.reset(lineSegmentShape);
            Iterator<GeohashTiling.GeohashBBox> geohashBBoxIterator = geohashTilingIndexing.getChildrenAsIterator();

            boolean matched = false;
            while (geohashBBoxIterator.hasNext()) {
                matched = true;
                GeohashTiling.GeohashBBox leaf = geohashBBoxIterator.next();
                long val = GeohashUtils.mortonEncode(leaf.getCell(), cellChars);
                TemporalIndex<TrajectorySegmentEntry> tree;

                // Cell trees are created lazily, so allCells holds only cells that some segment
                // has touched.
                if (allCells.containsKey(val)) {
                    tree = allCells.get(val);
                } else {
                    allCells.put(val, tree = createTemporalIndex());
                }

                // The reused period is overwritten for each cell's insert; the entry itself keeps
                // its own copy of the two timestamps.
                period.getStart().setTimestamp(start.time);
                period.getEnd().setTimestamp(end.time);
                tree.insert(period, new TrajectorySegmentEntry(docId, trajectorySegment.index, start.time, end.time));
            }

            // Every segment should fall in at least one cell; this is checked only when assertions
            // are enabled.
            assert matched : "failed to generate geohash cells";
        }
    }

    /**
     * Adds one entry to tree when the intersector finds both points. When only the first point is
     * found, it adds the entry only if either endpoint lies inside the leaf box. When the first
     * point is null, nothing is added.
     */
    private void split(int docId, BBoxLineIntersector intersector, TrajectorySegment trajectorySegment, TrajectoryPoint start
            , TrajectoryPoint end, GeohashTiling.GeohashBBox leaf, TemporalIndex<TrajectorySegmentEntry> tree) {
        BBox bbox = leaf.bbox;
        BBoxLineIntersector.IntersectionPoint[] result = intersector.intersection(bbox, start.coordinate, end.coordinate);
        BBoxLineIntersector.IntersectionPoint startResult = result[0];
        BBoxLineIntersector.IntersectionPoint endResult = result[1];

        if (startResult != null) {
            if (endResult != null) {
                // within
                tree.insert(new Period(new Instant(start.time), new Instant(end.time)),
                        new TrajectorySegmentEntry(docId, trajectorySegment.index, start.time, end.time));
            } else {
                if (leaf.bbox.containsPoint(start.coordinate) || leaf.bbox.containsPoint(end.coordinate)) {
                    tree.insert(new Period(new Instant(start.time), new Instant(end.time)),
                            new TrajectorySegmentEntry(docId, trajectorySegment.index, start.time, end.time));
                }
            }
        }
    }

    @Override
    public boolean supportBulkload() {
        // Callers must use insert per document, since bulkload always throws.
        return false;
    }

    @Override
    public void bulkload(IntArrayList docIds, List<Trajectory> trajectories) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor enterQuery(Polygon polygon, Period period) {
        // Accepts only cells that already have a tree, so query never calls intervalQuery on an
        // absent key.
        return this.query(polygon, period, (map, val) -> {
            return map.containsKey(val);
        });
    }

    @Override
    public Cursor leaveQuery(Polygon polygon, Period period) {
        // Uses the same cell filter as enterQuery, so both return the same doc ids for the same
        // arguments.
        return this.query(polygon, period, (map, val) -> {
            return map.containsKey(val);
        });
    }

    @Override
    public Cursor withinQuery(Polygon polygon, Period period) {
        // Uses the same presence filter, giving the same result set as enterQuery.
        return this.query(polygon, period, (map, val) -> {
            return map.containsKey(val);
        });
    }

    @Override
    public Cursor crossQuery(Polygon polygon, Period period) {
        // Uses the same presence filter, giving the same result set as enterQuery.
        return this.query(polygon, period, (map, val) -> {
            return map.containsKey(val);
        });
    }

    @Override
    public Cursor bypassQuery(Polygon polygon, Period period) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("");
    }

    /**
     * the cell matching strategy.
     */
    private interface CellFilter {
        /**
         * Decides from the cell's Morton key whether the cell's tree should be queried.
         */
        boolean accept(LongObjectMap<TemporalIndex<TrajectorySegmentEntry>> allCells, long val);
    }

    /**
     * this is an exhaustive query algorithm.
     */
    private Cursor query(Polygon polygon, Period period, CellFilter cellFilter) {
        // Tiles the polygon at the index's own depth so the cell keys match those produced by
        // insert.
        GeohashTiling geohashTiling = new GeohashTiling(polygon, this.configuration.tilingDepth);
        List<TemporalIndex.Cursor<TrajectorySegmentEntry>> cursors = new LinkedList<>();
        BytesRef cellBytesRef = new BytesRef(new byte[this.configuration.getTilingDepth() + 1]);
        // query
        Iterator<GeohashTiling.GeohashBBox> geohashBBoxIterator = geohashTiling.getChildrenAsIterator();

        while (geohashBBoxIterator.hasNext()) {
            GeohashTiling.GeohashBBox next = geohashBBoxIterator.next();
            long val = GeohashUtils.mortonEncode(next.getCell(), cellBytesRef);
            if (cellFilter.accept(this.allCells, val)) {
                TemporalIndex<TrajectorySegmentEntry> entryTemporalIndex = this.allCells.get(val);
                TemporalIndex.Cursor<TrajectorySegmentEntry> cursor = entryTemporalIndex.intervalQuery(period);
                // Compares by identity against the shared EMPTY cursor, so cells with no overlap
                // in time are dropped before iteration.
                if (cursor != TemporalIndex.Cursor.EMPTY) {
                    cursors.add(cursor);
                }
            }
        }

        // Results follow the order cells were tiled, with no deduplication: a document whose
        // segments sit in several matching cells is returned once per matching entry.
        Iterator<TemporalIndex.Cursor<TrajectorySegmentEntry>> iterator = cursors.iterator();

        return new Cursor() {
            private TemporalIndex.Cursor<TrajectorySegmentEntry> current = null;

            @Override
            public int next() {
                // Relies on hasNext having been called first to position current on a cursor with
                // entries left.
                return current.next().docId;
            }

            @Override
            public boolean hasNext() {
                // Keeps the current cursor while it has entries, otherwise advances past exhausted
                // ones; with cursors A (2 entries), B (0) and C (1), the sequence is A, A, skip B,
                // C, then false.
                boolean hasNext = true;
                if (current == null || !current.hasNext()) {
                    hasNext = false;
                    while (iterator.hasNext()) {
                        current = iterator.next();
                        // skip cursors that have no entries
                        if (current.hasNext()) {
                            hasNext = true;
                            break;
                        }
                    }
                }

                return hasNext;
            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    @Override
    public void merge(TrajectoryIndex that) {
    }

    @Override
    public void serialize(IndexOutput meta, IndexOutput data) throws IOException {
        // meta gets the depth and then the data offset where cells begin; data gets the cell
        // count, then each key followed by its tree, and the trees may also write to meta.
        meta.writeVInt(this.configuration.tilingDepth);// tiling depth
        meta.writeVLong(data.getFilePointer());
        data.writeVInt(allCells.size()); // save all cells

        for (LongObjectCursor<TemporalIndex<TrajectorySegmentEntry>> cursor : allCells) {
            long key = cursor.key;
            data.writeVLong(key); // key
            TemporalIndex<TrajectorySegmentEntry> tree = cursor.value;
            tree.serialize(meta, data);
        }
    }

    @Override
    public void deserialize(IndexInput meta, IndexInput data) throws IOException {
        // Replaces configuration, the tiler used by insert and allCells wholesale.
        this.configuration = new Configuration();
        this.configuration.tilingDepth = meta.readVInt();
        this.geohashTilingIndexing = new GeohashTiling(this.configuration.tilingDepth);
        // meta must be read in exactly the order serialize wrote it: depth, offset, then whatever
        // each tree stored.
        data.seek(meta.readVLong());

        int cellSize = data.readVInt();
        // Presized from the stored count; any cells held before are discarded.
        this.allCells = new LongObjectHashMap<>(cellSize);
        while (cellSize-- > 0) {
            long key = data.readVLong();
            TemporalIndex<TrajectorySegmentEntry> tree
                    = this.createTemporalIndex();
            tree.deserialize(meta, data);
            this.allCells.put(key, tree);
        }
    }

    @Override
    public long ramBytesUsed() {
        // Counts three references plus the shallow sizes of configuration, tiler and map, then
        // adds each tree's own estimate for its entries.
        long size = RamUsageEstimator.NUM_BYTES_OBJECT_REF * 3
                + RamUsageEstimator.shallowSizeOf(configuration)
                + RamUsageEstimator.shallowSizeOf(geohashTilingIndexing)
                + RamUsageEstimator.shallowSizeOf(allCells);

        for (LongObjectCursor<TemporalIndex<TrajectorySegmentEntry>> cursor : allCells) {
            size += cursor.value.ramBytesUsed();
        }

        return size;
    }

    /**
     * the configuration for seti.
     */
    static class Configuration {
        /**
         * Default used when no depth is configured or read.
         */
        private int tilingDepth = 5;

        public int getTilingDepth() {
            return tilingDepth;
        }

        public void setTilingDepth(int tilingDepth) {
            this.tilingDepth = tilingDepth;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[tilingDepth=" + tilingDepth + "]";
        }
    }

    /**
     * One indexed segment occurrence. It is written as two vints (doc id, segment index) followed
     * by two vlongs (start and end time).
     */
    static class TrajectorySegmentEntry {
        private int docId;
        private int segmentIndex;
        private long start;
        private long end;

        TrajectorySegmentEntry() {

        }

        TrajectorySegmentEntry(int docId, int segmentIndex, long start, long end) {
            this.docId = docId;
            this.segmentIndex = segmentIndex;
            this.start = start;
            this.end = end;
        }

        /**
         * Field order must mirror writeTo, or every later entry in the stream is misread.
         */
        private static TrajectorySegmentEntry readFrom(IndexInput input) throws IOException {
            TrajectorySegmentEntry entry = new TrajectorySegmentEntry();
            entry.docId = input.readVInt();
            entry.segmentIndex = input.readVInt();
            entry.start = input.readVLong();
            entry.end = input.readVLong();
            return entry;
        }

        private static void writeTo(IndexOutput output, TrajectorySegmentEntry data) throws IOException {
            output.writeVInt(data.docId);
            output.writeVInt(data.segmentIndex);
            output.writeVLong(data.start);
            output.writeVLong(data.end);
        }

        /**
         * Value equality over all four fields, so the same segment stored in two cells yields
         * equal entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TrajectorySegmentEntry that = (TrajectorySegmentEntry) o;
            return docId == that.docId &&
                    segmentIndex == that.segmentIndex &&
                    start == that.start &&
                    end == that.end;
        }

        @Override
        public int hashCode() {
            return Objects.hash(docId, segmentIndex, start, end);
        }
    }

    /**
     * order the coordinates according to their distance to the target.
     */
    private static class CoordinateDistanceComparator implements Comparator<Coordinate> {
        /**
         * Orders coordinates by the spatial context's distance from the target; equal distances
         * compare as 0.
         */
        private Point target;

        CoordinateDistanceComparator(Coordinate target) {
            this.target = ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().pointXY(target.x, target.y);
        }

        @Override
        public int compare(Coordinate o1, Coordinate o2) {
            // Each compare computes both distances afresh, with no caching.
            return Double.compare(ShapeBuilder.SPATIAL_CONTEXT.calcDistance(this.target, o1.x, o1.y),
                    ShapeBuilder.SPATIAL_CONTEXT.calcDistance(this.target, o2.x, o2.y));
        }
    }
}
