/*
 * Holds a static table from function name to metadata, filled once from the META constant of each
 * value source in GeoValueSources when the class is initialized. Query code looks up a name
 * through getMeta to get the return type and through getFactory to build the value source. Both
 * lookups return null for a name that was never registered.
 */
package io.zennenex.elasticsearch.geo.query.function;

import java.util.HashMap;
import java.util.Map;

/**
 * The geo functions of GeoValueSources by their registered names.
 */
public final class GeoFunctionRegistry {

  /**
   * A plain HashMap works here because it is written only in the static initializer, which the JVM
   * finishes before any other thread can use the class. After that it is only read.
   */
  private static final Map<String, ValueSourceMeta> METAS = new HashMap<>();

  static {
    register(GeoValueSources.GeometryValueSource.META);
    register(GeoValueSources.AreaValueSource.META);
    register(GeoValueSources.DimensionValueSource.META);
    register(GeoValueSources.GeometryTypeValueSource.META);
    register(GeoValueSources.EnvelopeValueSource.META);
    register(GeoValueSources.IsEmptyValueSource.META);
    register(GeoValueSources.IsSimpleValueSource.META);
    register(GeoValueSources.IsValidValueSource.META);
    register(GeoValueSources.BoundaryValueSource.META);
    register(GeoValueSources.BoundaryDimensionValueSource.META);
    register(GeoValueSources.DistanceValueSource.META);
    register(GeoValueSources.BufferValueSource.META);
    register(GeoValueSources.ConvexHullValueSource.META);
    register(GeoValueSources.IntersectionValueSource.META);
    register(GeoValueSources.UnionValueSource.META);
    register(GeoValueSources.DifferenceValueSource.META);
    register(GeoValueSources.SymDifferenceValueSource.META);
    register(GeoValueSources.GetXValueSource.META);
    register(GeoValueSources.GetYValueSource.META);
    register(GeoValueSources.GetZValueSource.META);
    register(GeoValueSources.StartPointValueSource.META);
    register(GeoValueSources.EndPointValueSource.META);
    register(GeoValueSources.IsRingValueSource.META);
    register(GeoValueSources.IsClosedValueSource.META);
    register(GeoValueSources.LengthValueSource.META);
    register(GeoValueSources.NumPointsValueSource.META);
    register(GeoValueSources.PointNValueSource.META);
    register(GeoValueSources.CentroidValueSource.META);
    register(GeoValueSources.PointOnSurfaceValueSource.META);
    register(GeoValueSources.ExteriorRingValueSource.META);
    register(GeoValueSources.NumInteriorRingValueSource.META);
    register(GeoValueSources.InteriorRingNValueSource.META);
    register(GeoValueSources.NumGeometriesValueSource.META);
    register(GeoValueSources.GeometryNValueSource.META);
  }

  private GeoFunctionRegistry() {
  }

  private static void register(ValueSourceMeta meta) {
    // A later META with the same name replaces the earlier one, so for duplicate names the last
    // register call wins.
    METAS.put(meta.getName(), meta);
  }

  /**
   * The function's metadata, or null when no function has that name.
   */
  public static ValueSourceMeta getMeta(String name) {
    return METAS.get(name);
  }

  /**
   * The function's value source factory, or null when no function has that name.
   */
  public static BaseGeoValueSource.Factory getFactory(String name) {
    // A registered meta whose factory was never set also gives null, so a caller cannot tell it
    // from an unknown name.
    ValueSourceMeta meta = METAS.get(name);
    return meta == null ? null : meta.getFactory();
  }
}
