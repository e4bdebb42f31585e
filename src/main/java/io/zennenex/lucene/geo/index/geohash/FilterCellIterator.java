package io.zennenex.lucene.geo.index.geohash;

import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.shape.Rectangle;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * Passes on the cells of a base iterator that intersect the filter shape; cells lying within the shape are
 * marked as leaves. Without a filter shape every cell is passed on.
 */
class FilterCellIterator extends CellIterator {

  private static final Logger log = Loggers.getLogger(FilterCellIterator.class);

  final Iterator<Cell> baseIter;
  final Shape shapeFilter;
  private Rectangle rectangle;

  /**
   * The level is pushed into the base iterator once, here, before any cell is read.
   */
  FilterCellIterator(ResetLevelCellIterator baseIter, Shape shapeFilter, int level) {
    this.baseIter = baseIter;
    this.shapeFilter = shapeFilter;
    if (shapeFilter != null) {
      // One rectangle is allocated per iterator and overwritten with each cell's bounds. It exists
      // only when there is a filter.
      rectangle = ShapeBuilder.SPATIAL_CONTEXT.getShapeFactory().rect(0,0,0,0);
    }
    baseIter.setLevel(level);
  }

  @Override
  public boolean hasNext() {
    thisCell = null;//this causes next() to be oblivious to the prior cell

    if (nextCell != null)
      return true;

    while (baseIter.hasNext()) {
      nextCell = baseIter.next();
      if (shapeFilter == null)
        return true;

      //Shape filtering by the cell's bounding box
      GeohashPrefixTree.GhCell ghCell = (GeohashPrefixTree.GhCell) nextCell;
      ghCell.computeBBox(rectangle);

      SpatialRelation rel = rectangle.relate(shapeFilter);
      // Disjoint cells are dropped, and the next base cell is tried.
      if (rel.intersects()) {
        nextCell.setShapeRel(rel);
        // A cell lying entirely inside the filter is marked as a leaf.
        if (rel == SpatialRelation.WITHIN)
          nextCell.setLeaf();
        return true;
      }
    }
    return false;
  }

}
