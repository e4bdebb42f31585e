/*
 * Lists the geohash cells at a fixed depth that cover a shape, as GeohashBBox values holding the
 * cell, a lazily built geohash string and its decoded bounding box. A prefix tree capped at depth
 * is walked with the shape: cells already at depth are taken directly, while shallower leaf cells
 * are expanded into all their descendants at depth. getChildren gathers these into a new list;
 * getChildrenAsIterator streams them through one reused GeohashBBox and a stack of child
 * iterators.
 */
package io.zennenex.lucene.geo.index.geohash;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTreeFactory;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.shape.Shape;

public class GeohashTiling {
  private static final Logger log = Loggers.getLogger(GeohashTiling.class);
  /**
   * Left null by the depth-only constructor until reset supplies a shape.
   */
  private Shape shape;
  private int depth;
  private SpatialPrefixTree spatialPrefixTree;
  /**
   * Equality and hash code use bbox alone, so values covering the same area match whatever their
   * cell fields hold.
   */
  public static class GeohashBBox implements Cloneable {
    private GeohashPrefixTree.GhCell cell;
    private String geohash = null;
    public BBox bbox = new BBox();

    public void reset() {
      this.cell = null;
      this.geohash = null;
    }

    /**
     * Cached on first call because the cell's shared buffer is rewritten as iteration moves on.
     */
    public String getGeohash() {
      if (geohash == null) {
        geohash = GeohashUtils.bytesRefToGeohash(cell.getBytesRef(), cell.getLevel());
      }
      return geohash;
    }

    public GeohashPrefixTree.GhCell getCell() {
      return cell;
    }

    public void setCell(GeohashPrefixTree.GhCell cell) {
      this.cell = cell;
    }

    @Override
    public GeohashBBox clone(){
      try {
        GeohashBBox clone = (GeohashBBox) super.clone();
        // super.clone shares bbox and cell, so bbox is copied and the geohash fixed now.
        clone.bbox = new BBox(this.bbox);
        clone.geohash = this.getGeohash();
        return clone;
      } catch (CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GeohashBBox that = (GeohashBBox) o;
      return Objects.equals(bbox, that.bbox);
    }

    @Override
    public int hashCode() {
      return bbox.hashCode();
    }
  }
  public GeohashTiling(int depth) {
    init(depth);
  }
  public GeohashTiling(Geometry geometry, int depth) {
    this(ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().makeShape(geometry), depth);
  }
  public GeohashTiling(Shape shape, int depth) {
    this(depth);
    reset(shape);
  }
  private void init(int depth) {
    this.depth = depth;
    spatialPrefixTree = createGeohashPrefixTree(depth);
  }
  public static SpatialPrefixTree createGeohashPrefixTree(int depth) {
    Map<String, String> params = new HashMap<>();
    params.put("prefixTree", GeohashPrefixTree.Factory.class.getName());
    params.put("maxLevels", String.valueOf(depth));
    // makeSPT loads the factory named under prefixTree through this class's loader and caps the
    // tree at depth levels.
    return SpatialPrefixTreeFactory.makeSPT(params, GeohashTiling.class.getClassLoader(), ShapeBuilder.SPATIAL_CONTEXT);
  }
  public void reset(Shape shape) {
    this.shape = shape;
  }
  public void reset(Geometry geometry) {
    this.shape = ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().makeShape(geometry);
  }
  public List<GeohashBBox> getChildren() {
    List<GeohashBBox> result = new LinkedList<>();
    collectCells(spatialPrefixTree.getTreeCellIterator(shape, depth), result, new BytesRef());
    return result;
  }
  /**
   * Non-leaf cells are skipped; a leaf at depth is emitted itself, and a shallower leaf is emitted
   * through all its descendants at depth.
   */
  private void collectCells(CellIterator cellIterator, List<GeohashBBox> result, BytesRef bytesRef) {
    while (cellIterator.hasNext()) {
      Cell eachChild = cellIterator.next();
      if (eachChild.isLeaf()) {
        if (eachChild.getLevel() == depth ) {
          GeohashBBox geohashBBox = new GeohashBBox();
          cellToBBox(eachChild, bytesRef, geohashBBox);
          // Takes the geohash now, before the next iteration step rewrites the shared cell.
          geohashBBox.getGeohash();
          result.add(geohashBBox);
        } else {
          expand(eachChild.getNextLevelCells(null), result, bytesRef);
        }
      }
    }
  }
  private void expand(CellIterator cellIterator, List<GeohashBBox> result, BytesRef bytesRef) {
    while (cellIterator.hasNext()) {
      Cell cell = cellIterator.next();
      if (cell.getLevel() == depth ) {
        GeohashBBox geohashBBox = new GeohashBBox();
        cellToBBox(cell, bytesRef, geohashBBox);
        geohashBBox.getGeohash();
        result.add(geohashBBox);
      } else {
        expand(cell.getNextLevelCells(null), result, bytesRef);
      }
    }
  }

  /**
   * hasNext does the advancing and next only wraps the chosen cell, so hasNext must run exactly
   * once before each next; next returns the same GeohashBBox every time, so callers keep a value
   * by cloning it.
   */
  private static class PrefixTreeCellIteratorWrapper implements Iterator<GeohashBBox> {
    private CellIterator current;
    private int depth;
    private BytesRef bytesRef = new BytesRef();
    private Cell cell;
    private AllChildrenIterator allChildrenIterator = new AllChildrenIterator();
    private boolean expanding = false;
    private GeohashBBox geohashBBox = new GeohashBBox();
    PrefixTreeCellIteratorWrapper(SpatialPrefixTree spatialPrefixTree, Shape shape, int depth) {
      this.current = spatialPrefixTree.getTreeCellIterator(shape, depth);
      this.depth = depth;
    }
    @Override
    public boolean hasNext() {
      if ( allChildrenIterator.hasNext() ) {
        expanding = true;
        return true;
      } else {
        expanding = false;
        while (current.hasNext()) {
          cell = current.next();
          // A cell at depth is emitted as is, leaf or not; shallower non-leaf cells are passed
          // over.
          if (cell.getLevel() == depth) {
            return true;
          } else if (cell.isLeaf()) {
            allChildrenIterator.reset(cell, depth);
            expanding = true;
            return allChildrenIterator.hasNext();
          }
        }
      }
      return false;
    }
    @Override
    public GeohashBBox next() {
      geohashBBox.reset();
      cellToBBox( expanding ? allChildrenIterator.next() : cell, bytesRef, geohashBBox);
      return geohashBBox;
    }
  }

  static class AllChildrenIterator implements Iterator<Cell> {
    private Deque<CellIterator> stack = new LinkedList<>();
    private CellIterator iterator;
    private Cell lastCell;
    private int depth;

    public void reset(Cell cell, int depth)  {
      // The previous walk must have run until hasNext returned false, which leaves the stack
      // empty.
      assert cell.isLeaf() && cell.getLevel() < depth;
      assert stack.isEmpty();
      this.depth = depth;
      this.iterator = cell.getNextLevelCells(null);
    }

    public boolean hasNext() {
      if ( iterator == null ) {
        return false;
      }
      // Exhausted levels are popped until one with cells remains; an empty stack ends the walk,
      // and because the fetch below happens here, repeated calls skip cells.
      while ( !iterator.hasNext() )  {
        if ( stack.isEmpty() ) {
          return false;
        }
        iterator = stack.pop();
      }
      fetchNext();
      return true;
    }

    public Cell next() {
      return lastCell;
    }

    /**
     * For a start cell two levels above depth, its first child is still short, so the child
     * iterator is pushed, a grandchild iterator is pushed and its first grandchild taken. That
     * grandchild iterator is then popped back as current, with lastCell being the grandchild. Its
     * siblings follow directly, and once it runs dry hasNext pops the child iterator and descends
     * again.
     */
    private void fetchNext() {
      Cell cell = iterator.next();
      int level = cell.getLevel();
      if ( level  == this.depth ) {
        lastCell = cell;
        return;
      }
      stack.push(iterator);
      while (level != this.depth ) {
        CellIterator childIterator = cell.getNextLevelCells(null);
        if ( !childIterator.hasNext() ) {
          // Every cell above depth must have a child, otherwise no cell at depth can be reached.
          throw new IllegalStateException("child iterator has no children");
        }
        stack.push(childIterator);
        cell = childIterator.next();
        ++level;
      }
      iterator = stack.pop();
      lastCell = iterator.thisCell();
    }
  }

  public Iterator<GeohashBBox> getChildrenAsIterator() {
    return new PrefixTreeCellIteratorWrapper(this.spatialPrefixTree, this.shape, this.depth);
  }
  /**
   * Keeps the cell and decodes its boundary into bbox, passing the caller's reused BytesRef along.
   */
  private static void cellToBBox(Cell cell, BytesRef bytesRef, GeohashBBox geohashBBox) {
    geohashBBox.setCell((GeohashPrefixTree.GhCell) cell);
    GeohashUtils.decodeBoundary((GeohashPrefixTree.GhCell)cell, bytesRef, geohashBBox.bbox);
  }
}
