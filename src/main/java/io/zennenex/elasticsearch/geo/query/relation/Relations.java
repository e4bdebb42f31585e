/*
 * Names the spatial relations, each with the string used to parse it and a byte order used as its
 * bit position when a set of relations is packed into a Lucene bit set.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import java.util.EnumSet;

import org.apache.lucene.util.BitSet;
import org.apache.lucene.util.FixedBitSet;

public enum Relations {

  Equal("equal", (byte) 0x00),

  Disjoint("disjoint", (byte) 0x01),

  Intersect("intersect", (byte) 0x02),

  Touch("touch", (byte) 0x03),

  Cross("cross", (byte) 0x04),

  Within("within", (byte) 0x05),

  Contain("contain", (byte) 0x06),

  Overlap("overlap", (byte) 0x07),

  Cover("cover", (byte) 0x08),

  CoveredBy("coveredBy", (byte) 0x09);

  private String value;
  private byte order;

  Relations(String value, byte order) {
    this.value = value;
    this.order = order;
  }

  public String getValue() {
    return value;
  }

  public byte getOrder() {
    return order;
  }

  /**
   * The search is a linear, case-sensitive match on the value string. For example, "coveredBy"
   * yields CoveredBy, while "coveredby", null or an unknown name throws IllegalArgumentException.
   */
  public static Relations parse(String value) {
    for (Relations eachRelation : values()) {
      if (eachRelation.value.equals(value)) {
        return eachRelation;
      }
    }

    throw new IllegalArgumentException("unknown spatial relation: " + value);
  }

  public static BitSet bitset(EnumSet<Relations> relationSet) {
    // Ten bits cover orders 0 to 9. For example, {Touch, Within} sets bits 3 and 5, and an empty
    // set leaves every bit clear.
    BitSet bitSet = new FixedBitSet(10);
    for (Relations relations : relationSet) {
      bitSet.set(relations.getOrder());
    }
    return bitSet;
  }
}
