/*
 * Lists the supported trajectory relations, each paired with the lowercase name that parse matches
 * against.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import java.util.Locale;

public enum TrajectoryRelations {
  /**
   * 进入范围
   */
  Enter("enter"),

  /**
   * 离开范围
   */
  Leave("leave"),

  /**
   * 包含于
   */
  Within("within"),

  /**
   * 相交 (进入并离开)
   */
  Cross("cross"),

  /**
   * 经过范围(进入范围内并终止与范围内)
   */
  Bypass("bypass");

  private final String value;

  TrajectoryRelations(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public static TrajectoryRelations parse(String value) {
    // Lowercasing with Locale.ENGLISH keeps parsing independent of the server locale, so "WITHIN"
    // and "Within" both become "within" and match Within. A null value throws, and text matching
    // no name raises IllegalArgumentException.
    String lowerCase = value.toLowerCase(Locale.ENGLISH);
    for (TrajectoryRelations relations : values()) {
      if (relations.value.equals(lowerCase)) {
        return relations;
      }
    }
    throw new IllegalArgumentException("unknown trajectory relation: " + value);
  }
}
