/*
 * Checks two static box predicates on fixed boxes, each once where the relation holds and once
 * where it fails.
 */
package io.zennenex.lucene.geo.index.common;

import org.elasticsearch.test.ESTestCase;

public class BBoxTests extends ESTestCase {

    public void testCoveredByNeedsTheSecondBoxToHoldTheFirst() {
        // [0,10]x[0,10] strictly holds [2,8]x[2,8]
        assertFalse(BBox.topoCoveredByByBBox(0, 0, 10, 10, new BBox(2, 2, 8, 8)));
        assertTrue(BBox.topoCoveredByByBBox(2, 2, 8, 8, new BBox(0, 0, 10, 10)));
    }

    public void testTouchNeedsTheBoxesToMeet() {
        // the y ranges meet at 1, but x 0..1 and 5..6 lie apart
        assertFalse(BBox.touch(0, 0, 1, 1, new BBox(5, 1, 6, 2)));
        // Boxes that share only the edge x = 1 still count as touching.
        assertTrue(BBox.touch(0, 0, 1, 1, new BBox(1, 0, 2, 1)));
    }
}
