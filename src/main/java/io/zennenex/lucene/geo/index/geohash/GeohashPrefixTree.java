/*
 * Supplies a Lucene spatial prefix tree whose cells are geohash prefixes, one base-32 character
 * per level. The world cell, getSubCell and sub cell iteration all write into one BytesRef owned
 * by the tree. Sub cell iteration also hands back the same GhCell object, changed in place, so a
 * returned cell stays valid only until the next step over that buffer. Points get their own
 * iterator over the prefixes of their geohash; other shapes use the inherited traversal.
 */
package io.zennenex.lucene.geo.index.geohash;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTreeFactory;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Rectangle;
import org.locationtech.spatial4j.shape.Shape;

/**
 * A geohash based {@link SpatialPrefixTree} whose cells share and reuse a single byte buffer.
 */
public class GeohashPrefixTree extends SpatialPrefixTree {
  private static final Logger log = Loggers.getLogger(GeohashPrefixTree.class);

  public static class Factory extends SpatialPrefixTreeFactory {
    @Override
    protected int getLevelForDistance(double degrees) {
      // Level lookup needs no user cap, so a throwaway tree with all 24 levels answers it.
      GeohashPrefixTree grid = new GeohashPrefixTree(ctx, GeohashPrefixTree.getMaxLevelsPossible());
      return grid.getLevelForDistance(degrees);
    }

    @Override
    protected SpatialPrefixTree newSPT() {
      return new GeohashPrefixTree(ctx,
          maxLevels != null ? maxLevels : GeohashPrefixTree.getMaxLevelsPossible());
    }
  }

  public GeohashPrefixTree(SpatialContext ctx, int maxLevels) {
    super(ctx, maxLevels);
    filterChildrenReuseBytesRef = new BytesRef(maxLevels + 1); //ignore leaf byte
  }

  public static int getMaxLevelsPossible() {
    return 24;
  }

  @Override
  public CellIterator getTreeCellIterator(Shape shape, int detailLevel) {
    if (!(shape instanceof Point))
      return super.getTreeCellIterator(shape, detailLevel);

    //A point yields one cell per level, all prefixes of its geohash
    Point point = (Point) shape;
    // The geohash is encoded once at detailLevel; the iterator exposes coarser levels by
    // shortening bytesRef.length instead of encoding again.
    String geohash = org.locationtech.spatial4j.io.GeohashUtils.encodeLatLon(point.getY(), point.getX(), detailLevel);
    final BytesRef bytesRef = new BytesRef(detailLevel + 1);
    GeohashUtils.geohashToBytesRef(geohash, bytesRef);
    // A null filter lets FilterCellIterator pass every cell, and setLevel here ignores the -1.
    return new FilterCellIterator(
        new ResetLevelCellIterator() {
          @Override
          public void setLevel(int level) {
          }

          private GhCell cell = new GhCell(bytesRef, -1);
          private int index = -1;

          @Override
          public boolean hasNext() {
            // index advances on every call, so hasNext must run exactly once per next; with
            // detailLevel 3 it is true for index 0, 1 and 2 and false at 3.
            return ++index < detailLevel;
          }

          @Override
          public Cell next() {
            // One cell object is reused, so cells returned earlier now show this longer prefix
            // too.
            cell.reset(index + 1);
            bytesRef.length = index + 1;
            return cell;
          }
        }, null, -1);
  }

  @Override
  public int getLevelForDistance(double dist) {
    if (dist == 0)
      return maxLevels;//short circuit
    final int level = org.locationtech.spatial4j.io.GeohashUtils.lookupHashLenForWidthHeight(dist, dist);
    // Clamps the looked-up hash length into 1..maxLevels; a lookup of 30 with maxLevels 12 gives
    // 12.
    return Math.max(Math.min(level, maxLevels), 1);
  }

  @Override
  public double getDistanceForLevel(int level) {
    if (level < 1 || level > getMaxLevels())
      throw new IllegalArgumentException("Level must be in 1 to maxLevels range");

    //Estimate maximum width of the cell for each level. See #geoHashCellSize
    return GeoUtils.geoHashCellSize(level);
  }

  @Override
  public Cell getWorldCell() {
    return new GhCell(filterChildrenReuseBytesRef, 0);
  }


  @Override
  public Cell readCell(BytesRef term, Cell scratch) {
    throw new UnsupportedOperationException("");
  }

  // buffer shared by the world cell and its sub cells
  private BytesRef filterChildrenReuseBytesRef;


  public class GhCell extends LegacyCell {

    protected GhCell(BytesRef bytesRef, int level) {
      super(bytesRef, level);
    }

    @Override
    protected GeohashPrefixTree getGrid() {
      return GeohashPrefixTree.this;
    }

    @Override
    protected int getMaxLevels() {
      return maxLevels;
    }

    @Override
    public ResetLevelCellIterator getSubCells() {
      return new ResetLevelCellIterator() {
        // Set through setLevel before iterating; it gives the level of the returned cells and the
        // buffer slot, level - 1, that each step overwrites.
        private int level;
        private int index = -1;

        @Override
        public void setLevel(int level) {
          this.level = level;
        }

        @Override
        public boolean hasNext() {
          return ++index < GeohashUtils.BASE_32.length;
        }

        @Override
        public Cell next() {
          // Bytes before slot level - 1 are left alone and keep the parent's prefix, so only one
          // child exists at a time.
          GhCell.this.reset(level);

          filterChildrenReuseBytesRef.bytes[filterChildrenReuseBytesRef.offset + level - 1] =
              (byte) GeohashUtils.BASE_32[index];
          return GhCell.this;
        }
      };
    }

    @Override
    protected GhCell getSubCell(Point p) {
      // Encodes one level below this cell and overwrites the shared buffer, so every other cell
      // over that buffer changes too.
      final int level = getLevel() + 1;
      String geohash = org.locationtech.spatial4j.io.GeohashUtils.encodeLatLon(p.getY(), p.getX(), level);//args are lat,lon (y,x)
      GeohashUtils.geohashToBytesRef(geohash, filterChildrenReuseBytesRef);
      return new GhCell(filterChildrenReuseBytesRef, level);
    }

    @Override
    public Shape getShape() {
      if (shape == null) {
        shape = ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().rect(0,0,0,0);
      }

      // The rectangle is made once and decoded again on each call, so a shape returned earlier
      // follows any reset of this cell.
      GeohashUtils.decodeBoundary(getTokenBytesNoLeaf(null), level, (Rectangle) shape);
      return shape;
    }

    public void computeBBox(Rectangle rectangle) {
      GeohashUtils.decodeBoundary(bytesRef, level, rectangle);
    }
  }//class GhCell

}
