/*
 * Evaluates spatial functions, one document at a time, against the geometry stored in a geo field,
 * using JTS geometry operations. Each nested class pairs a static META record with a
 * createGeoFunctionValues override. META registers the function's lowercase name, its declared
 * result type and a Factory that builds an instance from the field name and a parameter map. The
 * override returns the per-document evaluator, which fetches the geometry through the inherited
 * getGeometry(doc) and computes a result, mostly in objectVal. Request parameters such as a
 * comparison shape, a buffer distance or an index are read once by the factory and kept in final
 * fields, so the per-document path only reads them. Where getGeometry(doc) returns null, the
 * overridden value methods return null, or -1 for the primitive double and int variants.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;
import io.zennenex.elasticsearch.geo.query.util.ParamExtractor;

import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

/**
 * Container for the function classes; its only state is one shared empty collection, and the
 * private constructor keeps it from being instantiated, so callers reach each function through its
 * nested class and META field.
 */
public class GeoValueSources {

    /**
     * One empty GeometryCollection built from the geographic spatial context's JTS factory;
     * passing null to createGeometryCollection yields a collection with no members.
     * IntersectionValueSource returns this same instance whenever an intersection comes back as an
     * empty point, so all such documents share one object.
     */
    private static final Geometry EMPTY_GEOMETRY_COLLECTION =
            JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory().createGeometryCollection(null);

    /**
     * Private and empty because the outer class only groups the function classes below.
     */
    private GeoValueSources() {

    }

    /**
     * st_geometry passes the document's stored geometry through with no transformation, typed as
     * Geometry.
     */
    public static class GeometryValueSource extends BaseGeoValueSource {
        /**
         * Declared before the static block, so the object already exists when the block's setters
         * run; static initializers execute in textual order, and moving this line below the block
         * would leave META null there.
         */
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            // Runs once when the class loads, so META is fully populated before anything reads it;
            // the factory ignores the params map because this function takes no arguments.
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_geometry");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new GeometryValueSource(geoField);
                }
            });
        }

        public GeometryValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // getGeometry's result is returned as is, so a document without a geometry yields
                // null.
                @Override
                public Object objectVal(int doc) {
                    return getGeometry(doc);
                }

                // Debug label made of description() followed by the document id, e.g. "(docId=7)"
                // appended for doc 7; every evaluator below uses this same format.
                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }


    }

    /**
     * st_area reports the planar area JTS computes in squared coordinate units; points and lines
     * have area 0.
     */
    public static class AreaValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            // Declared Double to match the boxed value objectVal returns.
            META.setReturnType(Types.Type.Double);
            META.setName("st_area");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new AreaValueSource(geoField);
                }
            });
        }

        public AreaValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // The primitive path cannot return null, so a missing geometry yields -1; a
                // computed area is never negative, so the sentinel cannot be mistaken for a real
                // result. E.g. the square (0,0)-(1,1) gives 1.0, and a document without geometry
                // gives -1.0.
                @Override
                public double doubleVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getArea() : -1;
                }

                // Unlike doubleVal, the boxed path reports a missing geometry as null, not -1, so
                // objectVal consumers must handle null.
                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getArea() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }

    /**
     * st_dimension returns the topological dimension JTS assigns: 0 for points, 1 for lines and 2
     * for polygons; for a collection it is the largest dimension among its members.
     */
    public static class DimensionValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            // Declared Integer because getDimension's int is boxed in objectVal.
            META.setReturnType(Types.Type.Integer);
            META.setName("st_dimension");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new DimensionValueSource(geoField);
                }
            });
        }

        public DimensionValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // The int is boxed only when a geometry exists; a missing one gives null instead
                // of a number.
                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getDimension() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_geometrytype names the geometry's JTS type with an "ST_" prefix added.
     */
    public static class GeometryTypeValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            // Declared String, matching the strVal override, the only value method this class
            // supplies.
            META.setReturnType(Types.Type.String);
            META.setName("st_geometrytype");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new GeometryTypeValueSource(geoField);
                }
            });
        }

        public GeometryTypeValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // getGeometryType returns the JTS class name, so a Polygon gives "ST_Polygon" and
                // a MultiLineString gives "ST_MultiLineString"; a missing geometry gives null
                // rather than a prefixed empty string.
                @Override
                public String strVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? "ST_" + geom.getGeometryType() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_envelope returns the axis-aligned bounding box of each document's geometry, itself
     * expressed as a geometry.
     */
    public static class EnvelopeValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_envelope");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new EnvelopeValueSource(geoField);
                }
            });
        }

        public EnvelopeValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // The box comes from the geometry's minimum and maximum coordinates, e.g. a line
                // from (0,0) through (2,3) yields the rectangle with corners (0,0) and (2,3); a
                // single point's envelope is that point.
                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getEnvelope() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_isempty is true when the geometry has no points, such as the empty collection
     * IntersectionValueSource can produce; a missing geometry gives null, not true, so "no value"
     * and "empty geometry" stay distinct.
     */
    public static class IsEmptyValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Boolean);
            META.setName("st_isempty");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new IsEmptyValueSource(geoField);
                }
            });
        }

        public IsEmptyValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    // The boolean is boxed only for a present geometry, keeping null for documents
                    // without one.
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.isEmpty() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_issimple asks JTS whether the geometry is free of anomalous points such as
     * self-intersections; e.g. a line that crosses itself is not simple.
     */
    public static class IsSimpleValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Boolean);
            META.setName("st_issimple");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new IsSimpleValueSource(geoField);
                }
            });
        }

        public IsSimpleValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    // Computed on every call with nothing cached, so repeated reads of one
                    // document repeat the check.
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.isSimple() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_isvalid runs JTS's validity rules, e.g. polygon rings must not self-intersect and holes
     * must lie inside the shell.
     */
    public static class IsValidValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Boolean);
            META.setName("st_isvalid");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new IsValidValueSource(geoField);
                }
            });
        }

        public IsValidValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    // A self-intersecting bow-tie polygon yields false, a plain square true, and a
                    // missing geometry null.
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.isValid() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_boundary returns the topological boundary: a polygon's rings as lines, the two ends of an
     * open line, and an empty geometry for a point.
     */
    public static class BoundaryValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_boundary");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new BoundaryValueSource(geoField);
                }
            });
        }

        public BoundaryValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null) {
                        return null;
                    }
                    //todo 什么类型的数据类型是不是需要上提
                    if (geom.getClass().equals(GeometryCollection.class)) {
                        // Reached only when the runtime class is exactly GeometryCollection;
                        // MultiPoint, MultiLineString and MultiPolygon are subclasses, fail the
                        // equals test and go on to getBoundary. JTS's
                        // GeometryCollection.getBoundary throws for a plain collection, so such
                        // documents get null instead of an exception.
                        return null;
                    }
                    // E.g. the square (0,0)-(1,1) yields its closed outline as a line, and an open
                    // line from (0,0) to (2,0) yields the two points at its ends.
                    return geom.getBoundary();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }

    /**
     * st_boundarydimension gives the dimension of the geometry's boundary as JTS defines it, e.g.
     * 1 for a polygon, whose boundary is its rings, and 0 for an open line, whose boundary is its
     * two end points.
     */
    public static class BoundaryDimensionValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Integer);
            META.setName("st_boundarydimension");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new BoundaryDimensionValueSource(geoField);
                }
            });
        }

        public BoundaryDimensionValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {
                // Primitive variant; a missing geometry yields -1 because an int cannot be null.
                @Override
                public int intVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getBoundaryDimension() : -1;
                }

                // Boxed variant with the same computation as intVal, except that a missing
                // geometry yields null instead of -1.
                @Override
                public Object objectVal(int doc) {
                    // GeoFilterQuery reads this; a missing geometry is null, so it never matches.
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getBoundaryDimension() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }

    /**
     * st_distance measures from each document's geometry to one fixed shape supplied in the
     * request; JTS computes planar Euclidean distance in coordinate units and returns 0 when the
     * two touch or overlap.
     */
    public static class DistanceValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Parsed once by the factory and final, so every document is compared against the same
         * shape.
         */
        private final Geometry inputGeometry;

        static {
            META.setReturnType(Types.Type.Double);
            META.setName("st_distance");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    // ParamExtractor turns the "shape" value, read according to "shape_format",
                    // into a JTS geometry before any document is evaluated.
                    ParamExtractor pe = new ParamExtractor(params);
                    return new DistanceValueSource(geoField, pe.getGeometry("shape", "shape_format"));
                }
            });
        }

        public DistanceValueSource(String geoField, Geometry inputGeometry) {
            super(geoField);
            this.inputGeometry = inputGeometry;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // E.g. a stored point (0,0) and an input point (3,4) give 5.0; a missing geometry
                // gives null without touching inputGeometry.
                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.distance(inputGeometry) : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_buffer grows each document's geometry by a fixed distance in coordinate units, producing
     * a polygon; a negative distance shrinks polygons instead.
     */
    public static class BufferValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * One value for every document, taken once from the "distance" parameter by the factory.
         */
        private final double distance;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_buffer");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    return new BufferValueSource(geoField, pe.getDouble("distance"));
                }
            });
        }

        public BufferValueSource(String geoField, double distance) {
            super(geoField);
            this.distance = distance;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                // E.g. the point (0,0) with distance 1 becomes a polygon approximating a circle of
                // radius 1, built from JTS's default segment count; a new polygon is built on
                // every call.
                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.buffer(distance) : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_convexhull returns the smallest convex geometry containing every vertex; for an L-shaped
     * polygon the notch is filled in, and collinear input collapses to a line.
     */
    public static class ConvexHullValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_convexhull");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new ConvexHullValueSource(geoField);
                }
            });
        }

        public ConvexHullValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // Computed per call from the document's geometry alone; no request parameters
                    // are involved.
                    return geom != null ? geom.convexHull() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_intersection returns the part of each document's geometry that it shares with a fixed
     * input shape.
     */
    public static class IntersectionValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Set once by the factory after the collection check, so every document is intersected
         * with the same accepted shape.
         */
        private final Geometry inputGeometry;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_intersection");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    Geometry geometry = pe.getGeometry("shape", "shape_format");
                    //todo 什么类型的数据类型是不是需要上提
                    if (geometry.getClass().equals(GeometryCollection.class)) {
                        // Only the exact GeometryCollection class is refused, and it is refused
                        // while the source is being built, so a bad request fails before any
                        // document is read; Multi* shapes are subclasses and are accepted.
                        throw new IllegalArgumentException("param type[GeometryCollection] not supported");
                    }
                    return new IntersectionValueSource(geoField, geometry);
                }
            });
        }

        public IntersectionValueSource(String geoField, Geometry inputGeometry) {
            super(geoField);
            this.inputGeometry = inputGeometry;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // A null geom skips the intersection and leaves geometry null; null is not a
                    // Point, so it passes the check below and is returned unchanged.
                    Geometry geometry = geom != null ? geom.intersection(inputGeometry) : null;
                    //对point类型的空geometry进行特殊处理
                    if (geometry instanceof Point && ((Point) geometry).getCoordinateSequence().size() == 0) {
                        // Disjoint inputs can give an empty Point, whose coordinate sequence has
                        // size 0; swapping in the shared empty collection keeps the result
                        // non-null, whereas SymDifferenceValueSource maps the same case to null.
                        geometry = GeoValueSources.EMPTY_GEOMETRY_COLLECTION;
                    }
                    return geometry;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_union merges each document's geometry with a fixed input shape into one geometry.
     */
    public static class UnionValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Fixed input shape, already checked by the factory not to be a plain GeometryCollection.
         */
        private final Geometry inputGeometry;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_union");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    Geometry geometry = pe.getGeometry("shape", "shape_format");
                    //todo 什么类型的数据类型是不是需要上提
                    if (geometry.getClass().equals(GeometryCollection.class)) {
                        // The request shape is rejected at build time when its class is exactly
                        // GeometryCollection; subclasses such as MultiPolygon pass.
                        throw new IllegalArgumentException("param type[GeometryCollection] not supported");
                    }
                    return new UnionValueSource(geoField, geometry);
                }
            });
        }

        public UnionValueSource(String geoField, Geometry inputGeometry) {
            super(geoField);
            this.inputGeometry = inputGeometry;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null) {
                        return null;
                    }
                    //todo 什么类型的数据类型是不是需要上提
                    if (geom.getClass().equals(GeometryCollection.class)) {
                        // Unlike the factory check, this one fires per document: a stored geometry
                        // whose class is exactly GeometryCollection makes objectVal throw, rather
                        // than return null as BoundaryValueSource does.
                        throw new IllegalArgumentException("input type[GeometryCollection] not supported");
                    }
                    // E.g. the squares (0,0)-(1,1) and (0.5,0)-(1.5,1) merge into one polygon
                    // covering (0,0)-(1.5,1), area 1.5.
                    return geom.union(inputGeometry);
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }

    /**
     * st_difference keeps the part of each document's geometry that lies outside a fixed input
     * shape; the order is document minus input, not the reverse.
     */
    public static class DifferenceValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * The subtracted shape, parsed once by the factory and shared by every document.
         */
        private final Geometry inputGeometry;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_difference");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    return new DifferenceValueSource(geoField, pe.getGeometry("shape", "shape_format"));
                }
            });
        }

        public DifferenceValueSource(String geoField, Geometry inputGeometry) {
            super(geoField);
            this.inputGeometry = inputGeometry;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // E.g. the square (0,0)-(2,2) minus the square (1,0)-(3,2) leaves the
                    // rectangle (0,0)-(1,2), area 2; a geometry wholly inside the input gives an
                    // empty geometry, returned as is.
                    return geom != null ? geom.difference(inputGeometry) : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }

    /**
     * st_symdifference returns the points that lie in either the document's geometry or the input
     * shape but not in both.
     */
    public static class SymDifferenceValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Fixed comparison shape, accepted by the factory only when its class is not exactly
         * GeometryCollection.
         */
        private final Geometry inputGeometry;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_symdifference");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    Geometry geometry = pe.getGeometry("shape", "shape_format");
                    //todo 什么类型的数据类型是不是需要上提
                    if (geometry.getClass().equals(GeometryCollection.class)) {
                        // The same build-time rejection as in st_intersection and st_union; only
                        // the exact GeometryCollection class fails.
                        throw new IllegalArgumentException("param type[GeometryCollection] not supported");
                    }
                    return new SymDifferenceValueSource(geoField, geometry);
                }
            });
        }

        public SymDifferenceValueSource(String geoField, Geometry inputGeometry) {
            super(geoField);
            this.inputGeometry = inputGeometry;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // Missing documents skip the operation and keep geometry null, which falls
                    // through the Point test unchanged.
                    Geometry geometry = geom != null ? geom.symDifference(inputGeometry) : null;
                    //对point类型的空geometry进行特殊处理
                    if (geometry instanceof Point && ((Point) geometry).getCoordinateSequence().size() == 0) {
                        // An empty Point result becomes null here, so a document with nothing left
                        // reads the same as a document with no geometry; IntersectionValueSource
                        // returns its shared empty collection in this case instead.
                        geometry = null;
                    }
                    return geometry;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }


    /**
     * st_x returns the x ordinate of a document's Point geometry.
     */
    public static class GetXValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Double);
            META.setName("st_x");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new GetXValueSource(geoField);
                }
            });
        }

        public GetXValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null) {
                        return null;
                    }
                    if (!(geom instanceof Point)) {
                        // Any non-point geometry, including a MultiPoint or a line, makes
                        // objectVal throw IllegalArgumentException instead of returning null; only
                        // a missing geometry yields null.
                        throw new IllegalArgumentException("Input must be a point");
                    }
                    // E.g. the point (10, 20) yields 10.0, boxed to Double.
                    return ((Point) geom).getX();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }


    /**
     * st_y returns the y ordinate of a document's Point geometry, with the same null and exception
     * rules as st_x.
     */
    public static class GetYValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Double);
            META.setName("st_y");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new GetYValueSource(geoField);
                }
            });
        }

        public GetYValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null) {
                        return null;
                    }
                    if (!(geom instanceof Point)) {
                        throw new IllegalArgumentException("Input must be a point");
                    }
                    // E.g. the point (10, 20) yields 20.0.
                    return ((Point) geom).getY();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_z returns the third ordinate of a document's Point geometry, with the same null and
     * exception rules as st_x.
     */
    public static class GetZValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Double);
            META.setName("st_z");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new GetZValueSource(geoField);
                }
            });
        }

        public GetZValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null) {
                        return null;
                    }
                    if (!(geom instanceof Point)) {
                        throw new IllegalArgumentException("Input must be a point");
                    }

                    Point point = (Point) geom;
                    // JTS stores an absent Z as NaN, so a two-dimensional point yields NaN rather
                    // than null.
                    return point.getCoordinate().z;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_startpoint returns the first vertex of a LineString; LinearRing is a subclass and is
     * accepted, while other types yield null rather than an exception, unlike st_x.
     */
    public static class StartPointValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_startpoint");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new StartPointValueSource(geoField);
                }
            });
        }

        public StartPointValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // MultiLineString is not a LineString subclass, so multi-part lines return
                    // null here along with points and polygons.
                    if (geom == null || !(geom instanceof LineString)) {
                        return null;
                    }
                    LineString lineString = (LineString) geom;
                    // E.g. a line (0,0) -> (1,1) -> (2,0) starts at the point (0,0).
                    return lineString.getStartPoint();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_endpoint returns the last vertex of a LineString, with the same type rules as
     * st_startpoint.
     */
    public static class EndPointValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_endpoint");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new EndPointValueSource(geoField);
                }
            });
        }

        public EndPointValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null || !(geom instanceof LineString)) {
                        return null;
                    }
                    LineString lineString = (LineString) geom;
                    // E.g. a line (0,0) -> (1,1) -> (2,0) ends at the point (2,0); for a closed
                    // ring this equals the start point.
                    return lineString.getEndPoint();
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }

    }


    /**
     * st_isring is true when a LineString is both closed and simple; any other type gives null.
     */
    public static class IsRingValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Boolean);
            META.setName("st_isring");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new IsRingValueSource(geoField);
                }
            });
        }

        public IsRingValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // Starting from null lets missing documents and non-line types share one
                    // result without a separate branch.
                    Boolean result = null;
                    if (geom != null && geom instanceof LineString) {
                        result = ((LineString) geom).isRing();
                    }
                    return result;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_isclosed reports whether lines end where they start; points count as closed, and every
     * other type gives null.
     */
    public static class IsClosedValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Boolean);
            META.setName("st_isclosed");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new IsClosedValueSource(geoField);
                }
            });
        }

        public IsClosedValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    Boolean result = null;
                    if (geom != null) {
                        if (geom instanceof LineString) {
                            // E.g. (0,0) -> (1,0) -> (0,0) is closed, while (0,0) -> (1,0) is not.
                            result = ((LineString) geom).isClosed();
                        } else if (geom instanceof MultiLineString) {
                            // JTS treats a MultiLineString as closed only when every member line
                            // is closed; a collection with no members is not closed.
                            result = ((MultiLineString) geom).isClosed();
                        } else if (geom instanceof Point) {
                            // A point is treated as closed; polygons and collections fall past
                            // this chain and return null.
                            result = true;
                        }
                    }
                    return result;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_length returns total line length in coordinate units; for polygons JTS sums the
     * perimeters of all rings, holes included, and points give 0.
     */
    public static class LengthValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Double);
            META.setName("st_length");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new LengthValueSource(geoField);
                }
            });
        }

        public LengthValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // E.g. a line (0,0) -> (3,4) gives 5.0.
                    return geom != null ? geom.getLength() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_numpoints counts the vertices JTS holds, so a closed ring counts its repeated closing
     * vertex and the square (0,0)-(1,1) polygon reports 5.
     */
    public static class NumPointsValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Integer);
            META.setName("st_numpoints");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new NumPointsValueSource(geoField);
                }
            });
        }

        public NumPointsValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    // Works for any type, collections included, where it sums the members'
                    // vertices; only a missing geometry gives null.
                    return geom != null ? geom.getNumPoints() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }


    /**
     * st_pointn returns the vertex at a zero-based position of a LineString; other types give
     * null.
     */
    public static class PointNValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Zero-based index from the "position" parameter, fixed for every document.
         */
        private final int position;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_pointn");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    return new PointNValueSource(geoField, pe.getInteger("position"));
                }
            });
        }

        public PointNValueSource(String geoField, int position) {
            super(geoField);
            this.position = position;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom == null || !(geom instanceof LineString)) {
                        return null;
                    }
                    LineString lineString = (LineString) geom;

                    // Out-of-range positions give null rather than an exception; e.g. for a
                    // three-vertex line, positions 0 to 2 return points while -1 and 3 return
                    // null.
                    return position >= 0 && position < lineString.getNumPoints() ? lineString.getPointN(position) : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_centroid returns the geometry's center of mass as a point; for a non-convex shape such as
     * a ring-shaped polygon it can fall outside the geometry.
     */
    public static class CentroidValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_centroid");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new CentroidValueSource(geoField);
                }
            });
        }

        public CentroidValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getCentroid() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_pointonsurface returns a point JTS places in the geometry's interior when it can compute
     * one exactly, otherwise on its boundary, so unlike the centroid it does not fall outside the
     * shape.
     */
    public static class PointOnSurfaceValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_pointonsurface");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new PointOnSurfaceValueSource(geoField);
                }
            });
        }

        public PointOnSurfaceValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getInteriorPoint() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_exteriorring returns a polygon's outer shell as a line; MultiPolygon is not a Polygon
     * subclass and gives null, as do all other types.
     */
    public static  class ExteriorRingValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_exteriorring");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new ExteriorRingValueSource(geoField);
                }
            });
        }

        public ExteriorRingValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom != null && geom instanceof Polygon) {
                        // Holes are dropped, e.g. a square with a hole yields only the square's
                        // outline.
                        return ((Polygon) geom).getExteriorRing();
                    }
                    return null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_numinteriorring counts a polygon's holes: 0 for a plain polygon, null for any non-polygon
     * type.
     */
    public static class NumInteriorRingValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Integer);
            META.setName("st_numinteriorring");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new NumInteriorRingValueSource(geoField);
                }
            });
        }

        public NumInteriorRingValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom != null && geom instanceof Polygon) {
                        return ((Polygon) geom).getNumInteriorRing();
                    }
                    return null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }


    /**
     * st_interiorringn returns the polygon hole at a zero-based position; non-polygons give null.
     */
    public static class InteriorRingNValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Zero-based hole index from the "position" parameter, fixed for every document.
         */
        private final int position;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_interiorringn");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    return new InteriorRingNValueSource(geoField, pe.getInteger("position"));
                }
            });
        }

        public InteriorRingNValueSource(String geoField, int position) {
            super(geoField);
            this.position = position;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    if (geom != null && geom instanceof Polygon) {
                        Polygon polygon = ((Polygon) geom);
                        int num = polygon.getNumInteriorRing();
                        // Out-of-range positions give null; e.g. with 2 holes, positions 0 and 1
                        // return rings and 2 returns null, and a polygon without holes returns
                        // null for any position.
                        return num > 0 && position >= 0 && position < num ? polygon.getInteriorRingN(position) : null;
                    }
                    return null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_numgeometries counts the members of a collection; JTS reports 1 for a single point, line
     * or polygon.
     */
    public static class NumGeometriesValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        static {
            META.setReturnType(Types.Type.Integer);
            META.setName("st_numgeometries");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    return new NumGeometriesValueSource(geoField);
                }
            });
        }

        public NumGeometriesValueSource(String geoField) {
            super(geoField);
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geom = getGeometry(doc);
                    return geom != null ? geom.getNumGeometries() : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

    /**
     * st_geometryn returns the member at a zero-based position of any geometry.
     */
    public static class GeometryNValueSource extends BaseGeoValueSource {
        public static final ValueSourceMeta META = new ValueSourceMeta();

        /**
         * Zero-based member index from the "position" parameter, fixed for every document.
         */
        private final int position;

        static {
            META.setReturnType(Types.Type.Geometry);
            META.setName("st_geometryn");
            META.setFactory(new Factory() {
                @Override
                public BaseGeoValueSource create(String geoField, Map<String, Object> params) {
                    ParamExtractor pe = new ParamExtractor(params);
                    return new GeometryNValueSource(geoField, pe.getInteger("position"));
                }
            });
        }

        public GeometryNValueSource(String geoField, int position) {
            super(geoField);
            this.position = position;
        }

        @Override
        protected BaseGeoFunctionValues createGeoFunctionValues() {
            return new BaseGeoFunctionValues() {

                @Override
                public Object objectVal(int doc) {
                    Geometry geometry = getGeometry(doc);
                    if (geometry == null) {
                        return null;
                    }
                    // For a non-collection, getNumGeometries is 1 and getGeometryN(0) returns the
                    // geometry itself, so position 0 echoes the input and any other position gives
                    // null.
                    return position >= 0 && position < geometry.getNumGeometries() ? geometry.getGeometryN(position) : null;
                }

                @Override
                public String toString(int doc) {
                    return description() + "(docId=" + doc + ")";
                }

            };
        }

        @Override
        public ValueSourceMeta getMeta() {
            return META;
        }
    }

}
