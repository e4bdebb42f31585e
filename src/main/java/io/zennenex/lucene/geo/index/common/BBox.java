/*
 * Represents an axis-aligned rectangle with mutable public bounds and classifies how two such
 * rectangles relate spatially. Each axis is reduced to a code from 1 to 13 that says where one
 * interval's ends fall against the other's. The nested calculator combines the x and y codes into
 * a single table index. That index selects either one relation order from a byte table or
 * membership in one of several bit sets, all built once in the calculator's static initializer.
 * The simpler predicates, such as disjoint, within and contain, compare bounds directly instead,
 * and the class also converts to and from JTS geometries, spatial4j rectangles and a stream form.
 */
package io.zennenex.lucene.geo.index.common;

import io.zennenex.elasticsearch.geo.query.relation.Relations;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.lucene.util.BitSet;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.shape.Rectangle;

/**
 * The bounds are public and are rewritten in place by copyOf, reset, from and expandTo, so an
 * instance shared between callers changes for all of them. Only the assertion in the four-argument
 * constructor checks that min does not exceed max.
 */
public class BBox implements Cloneable {

  public double minX;

  public double minY;

  public double maxX;

  public double maxY;

  /**
   * Leaves all four bounds at 0.0, a degenerate box at the origin, until a caller such as read
   * fills them.
   */
  public BBox() {}

  public BBox(double minX, double minY, double maxX, double maxY) {
    // This check runs only with assertions enabled, and reset performs no check at all, so
    // inverted bounds can still reach the predicates below.
    assert minX <= maxX && minY <= maxY;
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  public BBox(Geometry geometry) {
    from(geometry);
  }

  public BBox(BBox bbox) {
    copyOf(bbox);
  }

  public static BBox read(StreamInput in) throws IOException {
    // A leading presence flag lets a null box round-trip as null. The four doubles follow in minX,
    // minY, maxX, maxY order, which must stay identical to write.
    if (!in.readBoolean()) {
      return null;
    }
    BBox bbox = new BBox();
    bbox.minX = in.readDouble();
    bbox.minY = in.readDouble();
    bbox.maxX = in.readDouble();
    bbox.maxY = in.readDouble();
    return bbox;
  }

  public static void write(BBox bbox, StreamOutput out) throws IOException {
    if (bbox != null) {
      out.writeBoolean(true);
      out.writeDouble(bbox.minX);
      out.writeDouble(bbox.minY);
      out.writeDouble(bbox.maxX);
      out.writeDouble(bbox.maxY);
    } else {
      out.writeBoolean(false);
    }
  }

  public void from(Geometry geom) {
    // Replaces all four fields with the bounds of the geometry's JTS envelope.
    Envelope envelopeInternal = geom.getEnvelopeInternal();
    this.minX = envelopeInternal.getMinX();
    this.minY = envelopeInternal.getMinY();
    this.maxX = envelopeInternal.getMaxX();
    this.maxY = envelopeInternal.getMaxY();
  }

  public static void computeFromLineSegment(Coordinate c1, Coordinate c2, BBox box) {
    // Seeds the box inverted, with min at the largest double and max at the most negative one, so
    // the first expandTo sets both bounds to c1 exactly. Double.MIN_VALUE would not work here
    // because it is positive.
    box.minY = Double.MAX_VALUE;
    box.minX = Double.MAX_VALUE;
    box.maxY = -Double.MAX_VALUE;
    box.maxX = -Double.MAX_VALUE;
    // Worked example: c1 = (3, 1) and c2 = (0, 2) give minX 0, maxX 3, minY 1 and maxY 2,
    // whichever order the endpoints come in.
    box.expandTo(c1.x, c1.y);
    box.expandTo(c2.x, c2.y);
  }

  public void copyOf(BBox bbox) {
    this.minX = bbox.minX;
    this.minY = bbox.minY;
    this.maxX = bbox.maxX;
    this.maxY = bbox.maxY;
  }

  public void copyOf(Rectangle rec) {
    this.minX = rec.getMinX();
    this.minY = rec.getMinY();
    this.maxX = rec.getMaxX();
    this.maxY = rec.getMaxY();
  }

  public void reset(double minX, double minY, double maxX, double maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }

  /**
   * Writes the corners counter-clockwise from (minX, minY) into the first four entries. The array
   * must already hold four non-null Coordinates, which are mutated rather than replaced.
   */
  public void toCoordinates(Coordinate[] coordinates) {
    coordinates[0].x = this.minX;
    coordinates[0].y = this.minY;

    coordinates[1].x = this.maxX;
    coordinates[1].y = this.minY;

    coordinates[2].x = this.maxX;
    coordinates[2].y = this.maxY;

    coordinates[3].x = this.minX;
    coordinates[3].y = this.maxY;
  }

  public Polygon toPolygon() {
    Coordinate[] coordinates = new Coordinate[5];
    for (int i = 0; i < coordinates.length; i++) {
      coordinates[i] = new Coordinate();
    }
    toCoordinates(coordinates);
    // JTS rings must be closed, so the fifth point is a separate copy of the first corner rather
    // than the same object.
    coordinates[4] = new Coordinate(coordinates[0]);
    Polygon polygon = JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory().createPolygon(coordinates);
    // The counter-clockwise corner order from toCoordinates is what makes this assertion hold for
    // a box with positive width and height.
    assert CGAlgorithms.isCCW(polygon.getExteriorRing().getCoordinates());
    return polygon;
  }

  /**
   * Reuses an existing polygon's shape by writing the box's corners into the Coordinate objects
   * its exterior ring returns. The ring therefore needs at least five points and no holes.
   */
  public void toPolygon(Polygon poly) {
    assert poly.getNumInteriorRing() == 0;
    LineString exteriorRing = poly.getExteriorRing();
    Coordinate[] coords = exteriorRing.getCoordinates();
    toCoordinates(coords);
    // Closes the ring by copying the values of the first corner, not by sharing its object.
    coords[4].x = coords[0].x;
    coords[4].y = coords[0].y;
  }

  public Rectangle toRectangle() {
    // spatial4j takes the arguments as minX, maxX, minY, maxY, which is a different order from
    // this class's constructor.
    return ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().rect(minX, maxX, minY, maxY);
  }

  public double width() {
    return maxX - minX;
  }

  public double height() {
    return maxY - minY;
  }

  public double centerX() {
    return (minX + maxX) / 2;
  }

  public double centerY() {
    return (minY + maxY) / 2;
  }

  public double centerDistance(BBox other) {
    double x = other.centerX() - centerX();
    double y = other.centerY() - centerY();
    // This is the Euclidean distance between the two centres. For example, boxes centred at (0, 0)
    // and (3, 4) are 5 apart.
    return Math.sqrt(x * x + y * y);
  }

  public double margin() {
    // This is the full perimeter. A 2-by-3 box gives 2 * (2 + 3) = 10.
    return 2 * (maxX - minX + maxY - minY);
  }

  public double area() {
    return area(minX, minY, maxX, maxY);
  }

  public static double area(double minX, double minY, double maxX, double maxY) {
    // Degenerate boxes fall back to their length so they do not all score zero. The box (0, 0)-(0,
    // 5) returns 5, and a point box returns 0 through this branch.
    if (minX == maxX) {
      return maxY - minY;
    }
    if (minY == maxY) {
      return maxX - minX;
    }
    return (maxX - minX) * (maxY - minY);
  }

  public boolean containsPoint(Coordinate coord) {
    // All four bounds are inclusive, so a point lying on an edge counts as contained.
    return coord.x >= minX && coord.x <= maxX && coord.y >= minY && coord.y <= maxY;
  }

  public boolean equal(double minX, double minY, double maxX, double maxY) {
    return equal(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean equal(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return equal(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean equal(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // Uses exact primitive comparison, so NaN bounds never match and 0.0 matches -0.0. This
    // differs from equals(BBox), which uses Double.compare.
    return minX1 == minX2 && minY1 == minY2 && maxX1 == maxX2 && maxY1 == maxY2;
  }

  public static boolean topoEqualByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    // Each axis is reduced to its 1..13 interval code, and the pair is then looked up in the equal
    // bit set. The topo variants below all follow this same pattern, each with its own bit set.
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_EQUAL_BITSET.get(index);
  }

  public boolean disjoint(BBox other) {
    return disjoint(other.minX, other.minY, other.maxX, other.maxY);
  }

  public boolean disjoint(double minX, double minY, double maxX, double maxY) {
    return disjoint(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean disjoint(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return disjoint(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean disjoint(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // The comparisons are strict, so boxes that only share an edge are not disjoint. For example,
    // x ranges [0,1] and [1,2] fail both 0 > 2 and 1 < 1.
    return minX1 > maxX2 || minY1 > maxY2 || maxX1 < minX2 || maxY1 < minY2;
  }

  public static boolean topoDisjointByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoDisjointByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoDisjointByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_DISJOINT_BITSET.get(index);
  }

  public boolean intersects(double minX, double minY, double maxX, double maxY) {
    return intersects(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean intersects(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return intersects(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean intersects(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // Because disjoint is strict, this is true for boxes that only touch at an edge or corner.
    return !disjoint(minX1, minY1, maxX1, maxY1, minX2, minY2, maxX2, maxY2);
  }

  public static boolean topoIntersectsByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoIntersectsByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoIntersectsByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_INTERSECT_BITSET.get(index);
  }

  public boolean touch(double minX, double minY, double maxX, double maxY) {
    return touch(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean touch(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return touch(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean touch(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // Only opposite sides are compared (min of one against max of the other), so boxes that share
    // a same-side edge do not count. For example, [0,1]x[0,1] and [1,2]x[0,1] touch because maxX1
    // == minX2, but two equal non-degenerate boxes do not.
    return intersects(minX1, minY1, maxX1, maxY1, minX2, minY2, maxX2, maxY2)
        && (minX1 == maxX2 || minY1 == maxY2 || maxX1 == minX2 || maxY1 == minY2);
  }

  public static boolean topoTouchByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoTouchByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoTouchByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_TOUCH_BITSET.get(index);
  }

  public boolean cross(double minX, double minY, double maxX, double maxY) {
    // Delegates straight to intersects on this box, so it gives the same answer as intersects for
    // the same arguments.
    return intersects(minX, minY, maxX, maxY);
  }

  public static boolean topoCrossByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoCrossByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoCrossByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_CROSS_BITSET.get(index);
  }

  public boolean overlap(double minX, double minY, double maxX, double maxY) {
    return overlap(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean overlap(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return overlap(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean overlap(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // The relation comes from the combined configuration table and is compared by its order value.
    // cover and coveredBy below work the same way.
    return relationOrder(minX1, minY1, maxX1, maxY1, minX2, minY2, maxX2, maxY2) == Relations.Overlap.getOrder();
  }

  public static boolean topoOverlapByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoOverlapByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoOverlapByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_OVERLAP_BITSET.get(index);
  }

  public boolean within(double minX, double minY, double maxX, double maxY) {
    return within(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean within(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return within(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean within(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // All four comparisons are strict, so a box sharing any edge with the other is not within it.
    // contain mirrors this rule.
    return minX1 > minX2 && minY1 > minY2 && maxX1 < maxX2 && maxY1 < maxY2;
  }

  public static boolean topoWithinByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoWithinByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoWithinByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_WITHIN_BITSET.get(index);
  }

  public boolean contain(BBox other) {
    return contain(other.minX, other.minY, other.maxX, other.maxY);
  }

  public boolean contain(double minX, double minY, double maxX, double maxY) {
    return contain(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean contain(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return contain(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean contain(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    return minX1 < minX2 && minY1 < minY2 && maxX1 > maxX2 && maxY1 > maxY2;
  }

  public static boolean topoContainByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_CONTAIN_BITSET.get(index);
  }

  public boolean cover(double minX, double minY, double maxX, double maxY) {
    return cover(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean cover(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return cover(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean cover(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    return relationOrder(minX1, minY1, maxX1, maxY1, minX2, minY2, maxX2, maxY2) == Relations.Cover.getOrder();
  }

  public static boolean topoCoverByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoCoverByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoCoverByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_COVER_BITSET.get(index);
  }

  public boolean coveredBy(double minX, double minY, double maxX, double maxY) {
    return coveredBy(this.minX, this.minY, this.maxX, this.maxY, minX, minY, maxX, maxY);
  }

  public static boolean coveredBy(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return coveredBy(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean coveredBy(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    return relationOrder(minX1, minY1, maxX1, maxY1, minX2, minY2, maxX2, maxY2) == Relations.CoveredBy.getOrder();
  }

  public static boolean topoCoveredByByBBox(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return topoCoveredByByBBox(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static boolean topoCoveredByByBBox(double minX1, double minY1, double maxX1, double maxY1, double minX2,
      double minY2, double maxX2, double maxY2) {
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.TOPO_COVEREDBY_BITSET.get(index);
  }

  public static byte relationOrder(double minX1, double minY1, double maxX1, double maxY1, BBox bbox2) {
    return relationOrder(minX1, minY1, maxX1, maxY1, bbox2.minX, bbox2.minY, bbox2.maxX, bbox2.maxY);
  }

  public static byte relationOrder(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2,
      double maxX2, double maxY2) {
    // Worked example: box 1 [0,5]x[2,8] against box 2 [2,8]x[2,8]. The x code is 3 and the y code
    // is 7, so the index is 3 + 6 * 13 = 81, which the table fills as Overlap.
    int index = BBoxRelationCalculator.index(BBoxRelationCalculator.intervalOrder(minX1, maxX1, minX2, maxX2),
        BBoxRelationCalculator.intervalOrder(minY1, maxY1, minY2, maxY2));
    return BBoxRelationCalculator.CONFIGURATIONS[index];
  }

  public boolean intersects(BBox other) {
    return intersects(other.minX, other.minY, other.maxX, other.maxY);
  }

  public static double intersectArea(final BBox b1, final BBox b2) {
    // Touching boxes pass this test, so they reach the clipping step below.
    if (!b1.intersects(b2)) {
      return 0;
    }
    double minX = Math.max(b1.minX, b2.minX);
    double minY = Math.max(b1.minY, b2.minY);
    double maxX = Math.min(b1.maxX, b2.maxX);
    double maxY = Math.min(b1.maxY, b2.maxY);
    // Clipping two boxes that share an edge gives a degenerate box, and area then returns the
    // length of that edge. For example, [0,1]x[0,1] and [1,2]x[0,1] give 1 rather than 0.
    return area(minX, minY, maxX, maxY);
  }

  public void expandTo(double x, double y) {
    // A point is expanded to as a zero-size box.
    expandTo(x, y, x, y);
  }

  public void expandTo(BBox other) {
    expandTo(other.minX, other.minY, other.maxX, other.maxY);
  }

  public void expandTo(double otherMinX, double otherMinY, double otherMaxX, double otherMaxY) {
    // The box only ever grows. An inverted seed, as used in computeFromLineSegment, is replaced
    // outright by the first expansion.
    minX = Math.min(minX, otherMinX);
    minY = Math.min(minY, otherMinY);
    maxX = Math.max(maxX, otherMaxX);
    maxY = Math.max(maxY, otherMaxY);
  }

  @Override public String toString() {
    return "[minX=" + minX + ", minY=" + minY + ", maxX=" + maxX + ", maxY=" + maxY + "]";
  }

  public boolean equals(BBox other) {
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This keeps
    // equals consistent with the hashCode below, which is built from Double hashes.
    return Double.compare(other.minX, minX) == 0 && Double.compare(other.minY, minY) == 0
        && Double.compare(other.maxX, maxX) == 0 && Double.compare(other.maxY, maxY) == 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check means a subclass instance is never equal to a plain BBox.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return equals((BBox) o);
  }

  @Override
  public int hashCode() {
    return Objects.hash(minX, minY, maxX, maxY);
  }

  /**
   * Holds the lookup tables keyed by index(xCode, yCode), where each code lies in 1..13. The
   * largest index is 13 + 12 * 13 = 169, so the tables have size 170 and slot 0 is never produced
   * by index.
   */
  static class BBoxRelationCalculator {

    /**
     * Stores one Relations order per configuration. The value -128 marks an unfilled slot while
     * the static initializer runs.
     */
    private static final byte[] CONFIGURATIONS = new byte[170];

    /**
     * Each topo bit set marks the configurations for which the matching topo...ByBBox method
     * answers true. Unlike CONFIGURATIONS, these sets may overlap one another.
     */
    private static final BitSet TOPO_EQUAL_BITSET;

    private static final BitSet TOPO_CONTAIN_BITSET;

    private static final BitSet TOPO_WITHIN_BITSET;

    private static final BitSet TOPO_COVER_BITSET;

    private static final BitSet TOPO_COVEREDBY_BITSET;

    private static final BitSet TOPO_DISJOINT_BITSET;

    private static final BitSet TOPO_TOUCH_BITSET;

    private static final BitSet TOPO_OVERLAP_BITSET;

    private static final BitSet TOPO_INTERSECT_BITSET;

    private static final BitSet TOPO_CROSS_BITSET;

    /**
     * Maps a minimum-end position (0..4) to a base code, to which the maximum-end position is
     * added in intervalOrder. Because this array is assigned last in the initializer, the init
     * methods must only use index and must not call intervalOrder.
     */
    private static final int[] CONFIGURATION_ENCODING;

    static {
      // Every slot is pre-set to the sentinel so that fillConfigurations can detect a slot set
      // twice and the loop below can detect a slot never set.
      Arrays.fill(CONFIGURATIONS, (byte) -128);
      initEqualConfigurations();
      initContainsConfigurations();
      initWithinConfigurations();
      initCoverConfigurations();
      initCoveredByConfigurations();
      initDisjointConfigurations();
      initTouchConfigurations();
      initOverlapConfigurations();
      // Starts at 1 because index never yields 0. The eight relation groups together fill all 169
      // cells, and a Relations order equal to -128 would be reported here as a hole.
      for (int i = 1; i < CONFIGURATIONS.length; i++) {
        if (CONFIGURATIONS[i] == -128) {
          throw new RuntimeException("hole found in bbox configurations: " + i);
        }
      }
      TOPO_EQUAL_BITSET = new FixedBitSet(170);
      TOPO_CONTAIN_BITSET = new FixedBitSet(170);
      TOPO_WITHIN_BITSET = new FixedBitSet(170);
      TOPO_COVER_BITSET = new FixedBitSet(170);
      TOPO_COVEREDBY_BITSET = new FixedBitSet(170);
      TOPO_DISJOINT_BITSET = new FixedBitSet(170);
      TOPO_TOUCH_BITSET = new FixedBitSet(170);
      TOPO_OVERLAP_BITSET = new FixedBitSet(170);
      TOPO_INTERSECT_BITSET = new FixedBitSet(170);
      TOPO_CROSS_BITSET = new FixedBitSet(170);
      initTopoEqualBitSet();
      initTopoContainBitSet();
      initTopoWithinBitSet();
      initTopoCoverBitSet();
      initTopoCoveredByBitSet();
      initTopoDisjointBitSet();
      initTopoTouchBitSet();
      initTopoOverlapBitSet();
      initTopoIntersectBitset();
      initTopoCrossBitset();
      CONFIGURATION_ENCODING = new int[] {
          1, 4, 7, 8, 9
      };
    }

    private static void fillConfigurations(int[] intersectionConfigurations, Relations relation) {
      for (int i = 0; i < intersectionConfigurations.length; ++i) {
        final int position = intersectionConfigurations[i];
        byte oldOrder = CONFIGURATIONS[position];
        // Checked only with assertions enabled. The hole scan after filling always runs.
        assert oldOrder == -128 : "bbox configuration already set: " + oldOrder + " position: "
            + i + " " + position;
        CONFIGURATIONS[position] = relation.getOrder();
      }
    }

    /**
     * @param xInterval x轴的相交状态
     * @param yInterval y轴的相交状态
     * @return 两个bbox的相交的配置的索引
     */
    public static int index(int xInterval, int yInterval) {
      // Combines the two axis codes into one table slot. For example, index(7, 7) = 7 + 6 * 13 =
      // 85, and index(13, 13) = 169.
      return xInterval + (yInterval - 1) * 13;
    }

    private static void initEqualConfigurations() {
      // Code 7 on an axis means both ends coincide, so only code 7 on both axes is Equal.
      fillConfigurations(new int[] {
          index(7, 7)
      }, Relations.Equal);
    }

    private static void initContainsConfigurations() {
      fillConfigurations(new int[] {
          index(5, 5)
      }, Relations.Contain);
    }

    private static void initWithinConfigurations() {
      fillConfigurations(new int[] {
          index(9, 9)
      }, Relations.Within);
    }

    private static void initCoverConfigurations() {
      // These are the pairs of codes 4, 5, 7 and 8 on each axis, which means box 1 reaches both
      // ends of box 2. Pair (5,5) is excluded because it is Contain, and pair (7,7) is excluded
      // because it is Equal, which leaves 14 cells.
      fillConfigurations(new int[] {
              index(4, 4),
              index(4, 5),
              index(4, 7),
              index(4, 8),
              index(5, 4),
              index(5, 7),
              index(5, 8),
              index(7, 4),
              index(7, 5),
              index(7, 8),
              index(8, 4),
              index(8, 5),
              index(8, 7),
              index(8, 8)
      }, Relations.Cover);
    }

    private static void initCoveredByConfigurations() {
      // This is the mirror of Cover, using codes 6, 7, 9 and 10. Pair (7,7) is excluded because it
      // is Equal, and pair (9,9) is excluded because it is Within, which leaves 14 cells.
      fillConfigurations(new int[] {
              index(6, 6),
              index(6, 7),
              index(6, 9),
              index(6, 10),
              index(7, 6),
              index(7, 9),
              index(7, 10),
              index(9, 6),
              index(9, 7),
              index(9, 10),
              index(10, 6),
              index(10, 7),
              index(10, 9),
              index(10, 10)
      }, Relations.CoveredBy);
    }

    private static void initDisjointConfigurations() {
      Set<Integer> set = new HashSet<>();
      // Codes 1 and 13 mean the intervals do not meet on that axis, so any row or column with
      // these codes is Disjoint. That gives 169 - 11 * 11 = 48 cells, and the Set removes the
      // corner duplicates.
      for (int i = 1; i <= 13; i++) {
        set.add(index(1, i));
        set.add(index(13, i));

        set.add(index(i, 1));
        set.add(index(i, 13));
      }
      int[] tmp = new int[set.size()];
      int pos = 0;
      for (Integer integer : set) {
        tmp[pos++] = integer;
      }
      fillConfigurations(tmp, Relations.Disjoint);
    }

    private static void initTouchConfigurations() {
      Set<Integer> set = new HashSet<>();
      // Among the remaining codes 2..12, codes 2 and 12 mean the intervals meet at a single end.
      // This gives 121 - 81 = 40 Touch cells.
      for (int i = 2; i <= 12; i++) {
        set.add(index(2, i));
        set.add(index(12, i));

        set.add(index(i, 2));
        set.add(index(i, 12));
      }
      int[] tmp = new int[set.size()];
      int pos = 0;
      for (Integer integer : set) {
        tmp[pos++] = integer;
      }
      fillConfigurations(tmp, Relations.Touch);
    }

    private static void initOverlapConfigurations() {
      Set<Integer> set = new HashSet<>();
      // The ring of codes 3 and 11 inside 3..11 gives 32 cells. The 18 pairs added below mix a
      // Cover-side code (4, 5 or 8) with a CoveredBy-side code (6, 9 or 10), which are the
      // remaining cells of the 4..10 block.
      for (int i = 3; i <= 11; i++) {
        set.add(index(3, i));
        set.add(index(11, i));

        set.add(index(i, 3));
        set.add(index(i, 11));
      }
      set.addAll(Arrays.asList(index(4, 6),
          index(4, 9),
          index(4, 10),
          index(5, 6),
          index(5, 9),
          index(5, 10),
          index(6, 4),
          index(6, 5),
          index(6, 8),
          index(8, 6),
          index(8, 9),
          index(8, 10),
          index(9, 4),
          index(9, 5),
          index(9, 8),
          index(10, 4),
          index(10, 5),
          index(10, 8)));
      int[] tmp = new int[set.size()];
      int pos = 0;
      for (Integer integer : set) {
        tmp[pos++] = integer;
      }
      fillConfigurations(tmp, Relations.Overlap);
    }

    private static void initTopoEqualBitSet() {
      TOPO_EQUAL_BITSET.set(index(7, 7));
    }

    private static void initTopoContainBitSet() {
      TOPO_CONTAIN_BITSET.set(index(5, 5));
    }

    private static void initTopoWithinBitSet() {
      TOPO_WITHIN_BITSET.set(index(9, 9));
    }

    private static void initTopoCoverBitSet() {
      int[] tmp = {
          4, 5, 7, 8
      };
      for (int i = 0; i < tmp.length; i++) {
        for (int j = 0; j < tmp.length; j++) {
          TOPO_COVER_BITSET.set(index(tmp[i], tmp[j]));
        }
      }
    }

    private static void initTopoCoveredByBitSet() {
      int[] tmp = {
          6, 7, 9, 10
      };
      for (int i = 0; i < tmp.length; i++) {
        for (int j = 0; j < tmp.length; j++) {
          TOPO_COVEREDBY_BITSET.set(index(tmp[i], tmp[j]));
        }
      }
    }

    private static void initTopoDisjointBitSet() {
      // Starts from every slot set and then clears the slots where both axes fall in the Cover or
      // CoveredBy code groups in opposite roles. Slot 0 also stays set but is never looked up.
      for (int i = 0; i < 170; i++) {
        TOPO_DISJOINT_BITSET.set(i);
      }
      int[] x = {
          6, 7, 9, 10
      };
      int[] y = {
          4, 5, 7, 8
      };
      for (int i = 0; i < x.length; i++) {
        for (int j = 0; j < y.length; j++) {
          // Clears both orientations, so the set stays symmetric in x and y.
          TOPO_DISJOINT_BITSET.clear(index(x[i], y[j]));
          TOPO_DISJOINT_BITSET.clear(index(y[j], x[i]));
        }
      }
      // Re-sets the two cross configurations, where one box is strictly inside on one axis and
      // strictly outside on the other. These two were cleared by the loop above.
      TOPO_DISJOINT_BITSET.set(index(9, 5));
      TOPO_DISJOINT_BITSET.set(index(5, 9));
    }

    private static void initTopoTouchBitSet() {
      for (int i = 0; i < 170; i++) {
        TOPO_TOUCH_BITSET.set(i);
      }
      // Clears every configuration that falls in the Disjoint row or column codes 1 and 13.
      for (int i = 1; i <= 13; i++) {
        TOPO_TOUCH_BITSET.clear(index(i, 1));
        TOPO_TOUCH_BITSET.clear(index(i, 13));

        TOPO_TOUCH_BITSET.clear(index(1, i));
        TOPO_TOUCH_BITSET.clear(index(13, i));
      }
      int[] x = {
          4, 5, 7, 8
      };
      for (int i = 0; i < x.length; i++) {
        // Clears code 9 (strictly inside) paired with Cover-side codes on the other axis. The loop
        // below clears code 5 paired with CoveredBy-side codes, and (9,5) and (5,9) are cleared by
        // both loops.
        TOPO_TOUCH_BITSET.clear(index(9, x[i]));
        TOPO_TOUCH_BITSET.clear(index(x[i], 9));
      }
      x = new int[] {
          6, 7, 9, 10
      };
      for (int i = 0; i < x.length; i++) {
        TOPO_TOUCH_BITSET.clear(index(5, x[i]));
        TOPO_TOUCH_BITSET.clear(index(x[i], 5));
      }

    }

    private static void initTopoOverlapBitSet() {
      // Sets the full 9-by-9 block of codes 3..11. This also includes the Equal, Cover and
      // CoveredBy cells that lie inside it.
      for (int i = 3; i <= 11; i++) {
        for (int j = 3; j <= 11; j++) {
          TOPO_OVERLAP_BITSET.set(index(i, j));
        }
      }
    }

    private static void initTopoIntersectBitset() {
      // Sets every configuration where neither axis is code 1 or 13, meaning the boxes meet on
      // both axes.
      for (int i = 2; i <= 12; i++) {
        for (int j = 2; j <= 12; j++) {
          TOPO_INTERSECT_BITSET.set(index(i, j));
        }
      }
    }

    private static void initTopoCrossBitset() {
      // Uses the same 2..12 block as the intersect set, so the two bit sets hold identical bits.
      for (int i = 2; i <= 12; i++) {
        for (int j = 2; j <= 12; j++) {
          TOPO_CROSS_BITSET.set(index(i, j));
        }
      }
    }

    /**
     * @return a小于b时为0，相等时为1，大于时为2
     */
    private static int intervalOrder(double a, double b) {
      double v = a - b;
      // copySign maps a negative difference to 0 and a positive one to 2, and equality is mapped
      // to 1. For example, a = 3 and b = 5 gives 0.
      return v != 0.0 ? (int) (Math.copySign(1.0, v) + 1.0) : 1;
    }

    /**
     * @return a相对区间[b1, b2]的位置：0在b1之前，1等于b1，2在区间内，3等于b2，4在b2之后
     */
    private static int intervalOrder(double a, double b1, double b2) {
      // Adds the two comparisons together. For example, with [2,8]: a = 1 gives 0, a = 2 gives 1,
      // a = 5 gives 2, a = 8 gives 3 and a = 10 gives 4. When b1 == b2, an equal a gives 2, which
      // the caller overrides.
      return intervalOrder(a, b1) + intervalOrder(a, b2);
    }

    /**
     * @param pMin1 bbox1 min
     * @param pMax1 bbox1 max
     * @param pMin2 bbox2 min
     * @param pMax2 bbox2 max
     * @return 区间1相对区间2的配置编码，取值1到13
     */
    static int intervalOrder(double pMin1, double pMax1, double pMin2, double pMax2) {
      // Example: point 2 against [2,8] has position 1, which maps to code 6, the same code as an
      // interval sharing min2 and ending inside.
      if (pMin1 == pMax1 && pMin2 < pMax2) {
        // a point interval 1: before, on min2, inside, on max2, after
        return new int[] {1, 6, 9, 10, 13}[intervalOrder(pMin1, pMin2, pMax2)];
      }
      // On a point interval 2, min1 on it is at min2 and max1 on it is at max2.
      int minPos = pMin2 == pMax2 && pMin1 == pMin2 ? 1 : intervalOrder(pMin1, pMin2, pMax2);
      // When interval 2 is a point, minPos can only be 0, 1 or 4. Both points equal gives 4 + 3 =
      // 7, which is Equal.
      int maxPos = pMin2 == pMax2 && pMax1 == pMax2 ? 3 : intervalOrder(pMax1, pMin2, pMax2);
      // Codes run 1..13. A minPos of 0 gives 1 to 5 (before, touching, overlapping, sharing the
      // max, containing), and a minPos of 1 gives 6 to 8. A minPos of 2 gives 9 to 11, a minPos of
      // 3 gives 12 and a minPos of 4 gives 13. For example, [0,5] against [2,8] is 1 + 2 = 3.
      return CONFIGURATION_ENCODING[minPos] + maxPos;
    }
  }
}
