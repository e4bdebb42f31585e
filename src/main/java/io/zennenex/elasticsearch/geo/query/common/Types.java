/*
 * Defines the value types a geo function can return, turns raw values into instances of those
 * types and pairs each type with its Matcher. Every non-null input is first rendered as a string
 * and then parsed, so numbers, booleans and WKT text all take the same path.
 */
package io.zennenex.elasticsearch.geo.query.common;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

public class Types {

  /**
   * Each constant carries default range bounds: numeric types use their boxed MIN_VALUE and
   * MAX_VALUE, which the numeric matchers read as no bound, and the others use null, which the
   * string matcher reads as no bound.
   */
  public static enum Type {
    Boolean(null, null),
    Integer(java.lang.Integer.MIN_VALUE, java.lang.Integer.MAX_VALUE),
    Long(java.lang.Long.MIN_VALUE, java.lang.Long.MAX_VALUE),
    Float(java.lang.Float.MIN_VALUE, java.lang.Float.MAX_VALUE),
    Double(java.lang.Double.MIN_VALUE, java.lang.Double.MAX_VALUE),
    String(null, null),
    Geometry(null, null);

    private final Object min;
    private final Object max;

    Type(Object min, Object max) {
      this.min = min;
      this.max = max;
    }

    public Object getMin() {
      return min;
    }

    public Object getMax() {
      return max;
    }

  }

  /**
   * Null passes through as null. A malformed number throws NumberFormatException, whereas
   * Boolean.parseBoolean never throws and yields false for anything but "true" in any case, so
   * "yes" becomes false.
   */
  public static Object convert(Object obj, Type type) {
    if (obj == null) {
      return obj;
    }
    String strValue = obj instanceof String ? (String) obj : obj.toString();
    switch (type) {
      case Boolean:
        return Boolean.parseBoolean(strValue);
      case Integer:
        return java.lang.Integer.parseInt(strValue);
      case Long:
        return java.lang.Long.parseLong(strValue);
      case Float:
        return java.lang.Float.parseFloat(strValue);
      case Double:
        return java.lang.Double.parseDouble(strValue);
      case String:
        return strValue;
      case Geometry:
        try {
          // Geometries are read as WKT with the geometry factory of the JTS spatial context GEO,
          // and a ParseException is rethrown as IllegalArgumentException carrying the input text.
          WKTReader reader = new WKTReader(JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());
          return reader.read(strValue);
        } catch (ParseException e) {
          throw new IllegalArgumentException("failed to parse [geometry] type: " + strValue);
        }
      default:
        throw new IllegalArgumentException("unsupported type: " + type);
    }
  }

  /**
   * Returns the shared Matcher constant for the type, so callers never create matchers of their
   * own.
   */
  public static Matcher getMatcher(Type type) {
    switch (type) {
      case Boolean:
        return Matcher.BOOLEAN_MATCHER;
      case Integer:
        return Matcher.INTEGER_MATCHER;
      case Long:
        return Matcher.LONG_MATCHER;
      case Float:
        return Matcher.FLOAT_MATCHER;
      case Double:
        return Matcher.DOUBLE_MATCHER;
      case String:
        return Matcher.STRING_MATCHER;
      case Geometry:
        return Matcher.GEOMETRY_MATCHER;
      default:
        throw new IllegalArgumentException("unsupported type: " + type);
    }
  }
}
