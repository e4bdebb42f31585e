/*
 * Yields a single given cell through Lucene's CellIterator: the constructor stores it as nextCell,
 * and hasNext reports whether it is still pending.
 */
package io.zennenex.lucene.geo.index.geohash;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.elasticsearch.common.logging.Loggers;

/**
 * A single cell iterator
 */
class SingletonCellIterator extends CellIterator {

    private static final Logger log = Loggers.getLogger(SingletonCellIterator.class);

    SingletonCellIterator(Cell cell) {
        this.nextCell = cell;
    }

    @Override
    public boolean hasNext() {
        thisCell = null;
        // A null cell passed to the constructor makes the iterator empty from the start.
        return nextCell != null;
    }

}
