package io.zennenex.lucene.geo.index.geohash;

import java.util.Iterator;

import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * A reset level cell iterator
 */
public interface ResetLevelCellIterator extends Iterator<Cell> {
    /**
     * Iterator over cells that also lets callers set the level it works at.
     */
    void setLevel(int level);
}
