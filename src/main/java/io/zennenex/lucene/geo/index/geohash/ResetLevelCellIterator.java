package io.zennenex.lucene.geo.index.geohash;

import java.util.Iterator;

import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Iterator over cells that also lets callers set the level it works at.
 */
public interface ResetLevelCellIterator extends Iterator<Cell> {
    /**
     * Sets the level of the cells that next returns.
     */
    void setLevel(int level);
}
