/*
 * Lucene value source base for geo functions that compute per-document values from geometries
 * stored as geometry doc values. Each instance owns a single BaseGeoFunctionValues, created by the
 * subclass and bound to a field name at construction. getValues re-initializes that same object
 * for the segment it is given and returns it. The values read geometries through getGeometry,
 * which yields null for documents without the field, and subclasses decide what to derive from
 * each geometry.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.index.meta.IndexMetaWrapper;
import io.zennenex.lucene.geo.temporal.Trajectory;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import com.vividsolutions.jts.geom.Geometry;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public abstract class BaseGeoValueSource extends ValueSource {

  /**
   * Holds the doc values of one field for the segment last passed to init; init must run for a
   * segment before getGeometry is used.
   */
  public static abstract class BaseGeoFunctionValues extends FunctionValues {

    protected GeometryDocValues geometryDocValues;

    /**
     * The reader the doc values were loaded from; init compares against it by identity so that it
     * does not reload for the same segment.
     */
    private LeafReader lastReader = null;
    private Bits docsWithField;
    /**
     * Set through setField by the value source constructor.
     */
    protected String field = "";

    public String getField() {
      return field;
    }

    public void setField(String field) {
      this.field = field;
    }

    /**
     * Repeated calls with the same reader do nothing, so both getValues and the scorer can call
     * it. A new reader replaces both the doc values and docsWithField.
     */
    public void init(LeafReaderContext context) throws IOException {
      LeafReader reader = context.reader();
      if (lastReader != reader) {
        lastReader = reader;
        BinaryDocValues binaryDocValues = lastReader.getBinaryDocValues(field);
        // Marks the documents that hold a value; getGeometry checks it before decoding anything.
        docsWithField = lastReader.getDocsWithField(field);
        // Only the geometry codec's doc values can decode shapes. getBinaryDocValues returns null
        // or another type when the field has no such values in this segment.
        if (binaryDocValues instanceof GeometryDocValues) {
          geometryDocValues = (GeometryDocValues) binaryDocValues;
        } else {
          // field has no geometry doc values in this segment: every document yields nothing
          geometryDocValues = new GeometryDocValues() {

            // One zero-length BytesRef returned by get for every document.
            private final BytesRef EMPTY = new BytesRef();

            @Override
            public Geometry getGeometry(int docId) {
              return null;
            }

            @Override
            public BBox getBBox(int docId) {
              return null;
            }

            @Override
            public IndexMetaWrapper loadSpatialIndexMeta() {
              return null;
            }

            @Override
            public SpatialIndex loadSpatialIndex() {
              return null;
            }

            @Override
            public GeometryNNIndex loadGeometryNNIndex() {
              return null;
            }

            @Override
            public Trajectory getTrajectory(int docId) {
              return null;
            }

            @Override
            public TrajectoryIndex loadTrajectoryIndex() {
              return null;
            }

            @Override
            public BytesRef get(int docId) {
              return EMPTY;
            }
          };
        }
      }
    }

    /**
     * Has three outcomes: if init has not run, it throws IllegalStateException; a document missing
     * from docsWithField, or a segment with no docsWithField, gives null; otherwise the geometry
     * is decoded from the doc values. For example, doc 7 without the field returns null without
     * touching the doc values.
     */
    protected final Geometry getGeometry(int doc) {
      if (geometryDocValues == null) {
        throw new IllegalStateException("geometry doc values is null; call init() first");
      } else if (docsWithField == null || !docsWithField.get(doc)) {
        return null;
      } else {
        return geometryDocValues.getGeometry(doc);
      }
    }

    @Override
    public float floatVal(int doc) {
      // Returns the constant 1.0 for every document, whatever its geometry.
      return 1.0f;
    }

    @Override
    public boolean equals(Object obj) {
      boolean result = obj != null && obj instanceof BaseGeoFunctionValues;
      if (result) {
        BaseGeoFunctionValues other = (BaseGeoFunctionValues) obj;
        result = Objects.equals(other.field, field) &&
            Objects.equals(other.geometryDocValues, geometryDocValues);
      }
      return result && super.equals(obj);
    }

    @Override
    public int hashCode() {
      // Adds the field's hash to the superclass hash, with a null field contributing 0.
      return super.hashCode() + (field == null ? 0 : field.hashCode());
    }
  }

  @FunctionalInterface
  public static interface Factory {

    /**
     * Builds a value source for a field from the query's params map;
     * GeoFunctionRegistry.getFactory returns these by function name, and any exception thrown here
     * is wrapped by validate.
     */
    BaseGeoValueSource create(String field, Map<String, Object> params);
  }

  /**
   * One function-values object per value source, reused for every segment that getValues is called
   * with.
   */
  private BaseGeoFunctionValues values;

  public BaseGeoValueSource(String field) {
    // createGeoFunctionValues runs inside this constructor, before the subclass's own field
    // initializers, so it must not depend on subclass fields.
    this.values = createGeoFunctionValues();
    this.values.setField(field);
  }

  protected abstract BaseGeoFunctionValues createGeoFunctionValues();

  public abstract ValueSourceMeta getMeta();

  @Override
  public final FunctionValues getValues(Map map, LeafReaderContext leafReaderContext)
      throws IOException {
    // The map argument is ignored; init switches the shared values to this segment, and the same
    // object is returned on every call.
    values.init(leafReaderContext);
    return values;
  }

  @Override
  public final boolean equals(Object o) {
    // Requires an exact class match, so two different function subclasses never compare equal,
    // even on the same field.
    boolean result = o != null && o.getClass().equals(getClass());
    if (result) {
      BaseGeoValueSource other = (BaseGeoValueSource) o;
      result = values.equals(other.values);
    }
    return result;
  }

  @Override
  public final int hashCode() {
    return values.hashCode();
  }

  @Override
  public String description() {
    // The description is the function name from getMeta, so getMeta must not return null.
    return getMeta().getName();
  }
}
