/*
 * Per-type comparison strategies that test a computed value against a query value, either for
 * equality or for membership in a bounded range. Each constant casts its Object arguments to one
 * type, so callers must pass values already converted to that type; any other type throws
 * ClassCastException. The numeric range checks treat a bound equal to the type's MIN_VALUE or
 * MAX_VALUE as absent, the same defaults Types.Type supplies. The string check uses null for an
 * absent bound, and boolean and geometry values support only equality.
 */
package io.zennenex.elasticsearch.geo.query.common;

import com.vividsolutions.jts.geom.Geometry;

public interface Matcher {

  /**
   * Returns whether the two values are equal under the type's rule; both must be non-null
   * instances of that type, since each implementation unboxes or dereferences them.
   */
  boolean match(Object value1, Object value2);

  /**
   * Returns whether value lies between min and max, with includeMin and includeMax choosing closed
   * or open ends; implementations without an ordering throw UnsupportedOperationException.
   */
  boolean matchRange(Object value, Object min, Object max, boolean includeMin,
      boolean includeMax);

  Matcher BOOLEAN_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      // Compares unboxed values, so two distinct Boolean objects holding the same value match.
      return ((Boolean) value1).booleanValue() == ((Boolean) value2).booleanValue();
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      throw new UnsupportedOperationException("unsupported range match operation for [boolean]");
    }
  };

  Matcher INTEGER_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      // Unboxing makes this a numeric comparison rather than a comparison of Integer object
      // identity.
      return ((Integer) value1).intValue() == ((Integer) value2).intValue();
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      int thisValue = (Integer) value;
      int realMin = (Integer) min;
      int realMax = (Integer) max;
      // Both bounds at the extremes means every value matches without the flags being read; with
      // includeMin false, a value of MIN_VALUE itself still matches here.
      if (realMin == Integer.MIN_VALUE && realMax == Integer.MAX_VALUE) {
        return true;
      }
      // With only the lower bound at MIN_VALUE, only the upper bound and includeMax are checked
      // and includeMin is ignored; for max 10 and includeMax false, 9 matches and 10 does not.
      if (realMin == Integer.MIN_VALUE) {
        return includeMax ? thisValue <= realMax : thisValue < realMax;
      } else if (realMax == Integer.MAX_VALUE) {
        return includeMin ? thisValue >= realMin : thisValue > realMin;
      }
      // With both bounds real, the two flags pick one of four interval forms; for min 1, max 5,
      // includeMin true and includeMax false, 1 and 4 match but 5 does not.
      if (includeMin && includeMax) {
        return thisValue >= realMin && thisValue <= realMax;
      } else if (includeMin) {
        return thisValue >= realMin && thisValue < realMax;
      } else if (includeMax) {
        return thisValue > realMin && thisValue <= realMax;
      } else {
        return thisValue > realMin && thisValue < realMax;
      }
    }
  };

  /**
   * Same logic as the integer matcher over long values, with Long.MIN_VALUE and Long.MAX_VALUE as
   * the markers for an absent bound.
   */
  Matcher LONG_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      return ((Long) value1).longValue() == ((Long) value2).longValue();
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      long thisValue = (Long) value;
      long realMin = (Long) min;
      long realMax = (Long) max;
      if (realMin == Long.MIN_VALUE && realMax == Long.MAX_VALUE) {
        return true;
      }
      if (realMin == Long.MIN_VALUE) {
        return includeMax ? thisValue <= realMax : thisValue < realMax;
      } else if (realMax == Long.MAX_VALUE) {
        return includeMin ? thisValue >= realMin : thisValue > realMin;
      }
      if (includeMin && includeMax) {
        return thisValue >= realMin && thisValue <= realMax;
      } else if (includeMin) {
        return thisValue >= realMin && thisValue < realMax;
      } else if (includeMax) {
        return thisValue > realMin && thisValue <= realMax;
      } else {
        return thisValue > realMin && thisValue < realMax;
      }
    }
  };

  /**
   * Mirrors the integer matcher over floats; a bound is skipped only when it equals
   * Float.MIN_VALUE or Float.MAX_VALUE exactly, the values Types.Type.Float gives as defaults.
   */
  Matcher FLOAT_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      // Primitive == comparison, so NaN never matches, not even itself, and 0.0f matches -0.0f.
      return ((Float) value1).floatValue() == ((Float) value2).floatValue();
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      float thisValue = (Float) value;
      float realMin = (Float) min;
      float realMax = (Float) max;
      if (realMin == Float.MIN_VALUE && realMax == Float.MAX_VALUE) {
        return true;
      }
      if (realMin == Float.MIN_VALUE) {
        return includeMax ? thisValue <= realMax : thisValue < realMax;
      } else if (realMax == Float.MAX_VALUE) {
        return includeMin ? thisValue >= realMin : thisValue > realMin;
      }
      if (includeMin && includeMax) {
        return thisValue >= realMin && thisValue <= realMax;
      } else if (includeMin) {
        return thisValue >= realMin && thisValue < realMax;
      } else if (includeMax) {
        return thisValue > realMin && thisValue <= realMax;
      } else {
        return thisValue > realMin && thisValue < realMax;
      }
    }
  };

  /**
   * Same structure as the float matcher over doubles, with Double.MIN_VALUE and Double.MAX_VALUE
   * as the skipped bounds.
   */
  Matcher DOUBLE_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      return ((Double) value1).doubleValue() == ((Double) value2).doubleValue();
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      double thisValue = (Double) value;
      double realMin = (Double) min;
      double realMax = (Double) max;
      if (realMin == Double.MIN_VALUE && realMax == Double.MAX_VALUE) {
        return true;
      }
      if (realMin == Double.MIN_VALUE) {
        return includeMax ? thisValue <= realMax : thisValue < realMax;
      } else if (realMax == Double.MAX_VALUE) {
        return includeMin ? thisValue >= realMin : thisValue > realMin;
      }
      if (includeMin && includeMax) {
        return thisValue >= realMin && thisValue <= realMax;
      } else if (includeMin) {
        return thisValue >= realMin && thisValue < realMax;
      } else if (includeMax) {
        return thisValue > realMin && thisValue <= realMax;
      } else {
        return thisValue > realMin && thisValue < realMax;
      }
    }
  };

  /**
   * Orders strings with String.compareTo, which is lexicographic by UTF-16 code unit, and uses
   * null for a missing range bound.
   */
  Matcher STRING_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      // A compareTo result of 0 means equal content, so distinct String objects with the same
      // characters match; a null on either side throws NullPointerException.
      return ((String) value1).compareTo((String) value2) == 0;
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      String thisValue = (String) value;
      String realMin = (String) min;
      String realMax = (String) max;
      if (realMin == null && realMax == null) {
        return true;
      }
      // With only max given, compare <= 0 means the value sorts at or before max; for example
      // "apple" against max "banana" gives a negative result and matches.
      if (realMin == null) {
        int compare = thisValue.compareTo(realMax);
        return includeMax ? compare <= 0 : compare < 0;
      } else if (realMax == null) {
        int compare = thisValue.compareTo(realMin);
        return includeMin ? compare >= 0 : compare > 0;
      }
      // Both comparisons are computed before the flags are read; "b" with min "a", max "b" and
      // includeMax false gives compareMax 0 and fails.
      int compareMin = thisValue.compareTo(realMin);
      int compareMax = thisValue.compareTo(realMax);
      if (includeMin && includeMax) {
        return compareMin >= 0 && compareMax <= 0;
      } else if (includeMin) {
        return compareMin >= 0 && compareMax < 0;
      } else if (includeMax) {
        return compareMin > 0 && compareMax <= 0;
      } else {
        return compareMin > 0 && compareMax < 0;
      }
    }
  };

  Matcher GEOMETRY_MATCHER = new Matcher() {

    @Override
    public boolean match(Object value1, Object value2) {
      // JTS equalsExact requires the same structure and the same vertices in the same order, so
      // two shapes covering the same area but written differently do not match.
      return ((Geometry) value1).equalsExact((Geometry) value2);
    }

    @Override
    public boolean matchRange(Object value, Object min, Object max, boolean includeMin,
        boolean includeMax) {
      throw new UnsupportedOperationException("unsupported range match operation for [geometry]");
    }
  };

}
