/*
 * Defines a Lucene ValueSource base for functions computed over one trajectory per document.
 * getValues takes a TrajectoryLoader from the context map under TRAJECTORY_LOADER_KEY and resets
 * it for the current segment. It binds the loader to the FunctionValues object the subclass
 * created through init(), returning that same object for every segment. One provided loader
 * rebuilds a trajectory from a LineString geometry field plus a multi-valued time field; the other
 * reads it whole from one geometry field. Subclasses supply the FunctionValues and a meta object
 * whose name serves as the description.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.temporal.RawTrajectoryPool;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import com.vividsolutions.jts.geom.LineString;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.elasticsearch.common.logging.Loggers;

/**
 * 基于轨迹的ValueSource，轨迹由上下文中{@link BaseTrajectoryValueSource.TrajectoryLoader}加载
 */
public abstract class BaseTrajectoryValueSource extends ValueSource {
    private static final Logger log = Loggers.getLogger(BaseTrajectoryValueSource.class);

    interface Factory {
        BaseTrajectoryValueSource create(Map<String, Object> params);
    }

    /**
     * Key under which callers must put the TrajectoryLoader in the context map passed to
     * getValues; the map value is cast without a check.
     */
    public static final String TRAJECTORY_LOADER_KEY = "trajectoryLoader";

    public static class MultiFieldsTrajectoryLoader implements TrajectoryLoader {
        private String timeField;
        private String pathField;
        /**
         * Each loader owns its pool, which is cleared at the start of every getTrajectory call and
         * on close, so it holds at most the current document's trajectory.
         */
        private final RawTrajectoryPool trajectoryPool;
        private SortedNumericDocValues sortedNumericDocValues;
        private GeometryDocValues geometryDocValues;
        /**
         * A single scratch point is reused for every appended point of every document.
         */
        private TrajectoryPoint trajectoryPoint = new TrajectoryPoint();

        public MultiFieldsTrajectoryLoader(String timeField, String pathField) {
            this.timeField = timeField;
            this.pathField = pathField;
            this.trajectoryPool = new RawTrajectoryPool();
        }

        @Override
        public void reset(LeafReaderContext leafReaderContext) throws IOException {
            LeafReader reader = leafReaderContext.reader();
            // Must run for each segment before getTrajectory; doc ids passed later are relative to
            // this segment's reader.
            geometryDocValues = (GeometryDocValues) DocValues.getBinary(reader, pathField);
            sortedNumericDocValues = DocValues.getSortedNumeric(reader, timeField);
        }

        @Override
        public Trajectory getTrajectory(int docId) {
            trajectoryPool.clear();
            LineString lineString = (LineString) geometryDocValues.getGeometry(docId);
            // Positions the time doc values on the document; valueAt(i) then reads its i-th value.
            sortedNumericDocValues.setDocument(docId);

            int numPoints = lineString.getNumPoints();
            // Time values come back in ascending order, so the i-th coordinate is paired with the
            // i-th smallest time; the assertion requires one time per coordinate.
            assert sortedNumericDocValues.count() == numPoints;
            RawTrajectoryPool.Loader loader = trajectoryPool.getLoader();
            // Points are appended between start and finish, and the value finish returns is passed
            // to get to obtain the trajectory.
            loader.start();
            for (int i = 0; i < numPoints; i++) {
                trajectoryPoint.coordinate = lineString.getCoordinateN(i);
                trajectoryPoint.time = sortedNumericDocValues.valueAt(i);
                loader.appendPoint(trajectoryPoint);
            }

            return trajectoryPool.get(loader.finish());
        }

        @Override
        public void close() throws IOException {
            trajectoryPool.clear();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MultiFieldsTrajectoryLoader that = (MultiFieldsTrajectoryLoader) o;
            // Equality uses only the two field names; the pool and the doc values cursors take no
            // part.
            return Objects.equals(timeField, that.timeField) && Objects.equals(pathField, that.pathField);
        }

        @Override
        public int hashCode() {
            return Objects.hash(timeField, pathField);
        }
    }

    public static class SingleFieldTrajectoryLoader implements TrajectoryLoader {
        private String field;
        private GeometryDocValues geometryDocValues = null;
        public SingleFieldTrajectoryLoader(String field) {
            this.field = field;
        }

        @Override
        public void reset(LeafReaderContext leafReaderContext)throws IOException {
            // The geometry doc values must already hold whole trajectories, which are read in one
            // call per document.
            geometryDocValues = (GeometryDocValues) DocValues.getBinary(leafReaderContext.reader(), field);
        }

        @Override
        public Trajectory getTrajectory(int docId) {
            return geometryDocValues.getTrajectory(docId);
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SingleFieldTrajectoryLoader that = (SingleFieldTrajectoryLoader) o;
            return Objects.equals(field, that.field);
        }

        @Override
        public int hashCode() {
            return field.hashCode();
        }
    }

    /**
     * Contract: reset once per segment, then call getTrajectory for doc ids of that segment, and
     * close to release pooled data.
     */
    interface TrajectoryLoader extends Closeable {
        void reset(LeafReaderContext leafReaderContext) throws IOException;

        Trajectory getTrajectory(int docId);
    }

    abstract static class BaseTrajectoryFunctionValues extends FunctionValues {
        protected TrajectoryLoader trajectoryLoader;

        /**
         * Binds the loader and resets it for the segment; subclasses should read trajectories
         * through trajectoryLoader only after this.
         */
        public void init(TrajectoryLoader trajectoryLoader, LeafReaderContext leafReaderContext) throws IOException {
            this.trajectoryLoader = trajectoryLoader;
            trajectoryLoader.reset(leafReaderContext);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BaseTrajectoryFunctionValues that = (BaseTrajectoryFunctionValues) o;
            return Objects.equals(trajectoryLoader, that.trajectoryLoader);
        }

        @Override
        public int hashCode() {
            return Objects.hash(trajectoryLoader);
        }
    }

    /**
     * One instance is shared across all segments. Each getValues call rebinds it, so an object
     * returned for an earlier segment then reads the newer segment.
     */
    protected BaseTrajectoryFunctionValues baseTrajectoryFunctionValues;

    /**
     * Subclasses must call this before getValues, which dereferences the field it sets.
     */
    protected void init() {
        baseTrajectoryFunctionValues = createTrajectoryFunctionValues();
    }

    protected abstract BaseTrajectoryFunctionValues createTrajectoryFunctionValues();

    protected abstract TrajectoryValueSourceMeta getMeta();

    @Override
    public BaseTrajectoryFunctionValues getValues(Map map, LeafReaderContext leafReaderContext) throws IOException {
        // A missing map entry yields null here, and init then fails when it calls reset.
        baseTrajectoryFunctionValues.init((TrajectoryLoader) map.get(TRAJECTORY_LOADER_KEY), leafReaderContext);
        return baseTrajectoryFunctionValues;
    }

    /**
     * Two sources are equal when they are of the same class; subclasses add their parameters. The
     * loader bound by getValues takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String description() {
        return getMeta().getName();
    }
}
