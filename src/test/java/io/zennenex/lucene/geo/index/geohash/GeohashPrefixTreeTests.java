/*
 * Builds a twelve-level geohash prefix tree over the geographic context and checks that the world
 * cell's child holding a point sits at level 1 with a one-character token.
 */
package io.zennenex.lucene.geo.index.geohash;

import org.apache.lucene.spatial.prefix.tree.Cell;
import org.elasticsearch.test.ESTestCase;
import org.locationtech.spatial4j.context.SpatialContext;

public class GeohashPrefixTreeTests extends ESTestCase {

    public void testSubCellOfAPointIsOneLevelDown() {
        GeohashPrefixTree tree = new GeohashPrefixTree(SpatialContext.GEO, 12);
        // geohash "wx4g..."
        Cell cell = tree.getWorldCell().getNextLevelCells(SpatialContext.GEO.makePoint(116.4, 39.9)).next();
        assertEquals(1, cell.getLevel());
        assertEquals("w", cell.getTokenBytesNoLeaf(null).utf8ToString());
    }
}
