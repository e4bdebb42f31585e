/*
 * Checks that the Morton code of a thirteen-character geohash decodes, within 1e-6 degrees, to the
 * lower-left corner of the cell of its twelve-character prefix.
 */
package io.zennenex.lucene.geo.index.geohash;

import io.zennenex.lucene.geo.index.common.BBox;

import org.apache.lucene.spatial.geopoint.document.GeoPointField;
import org.elasticsearch.test.ESTestCase;

public class GeohashUtilsTests extends ESTestCase {

    public void testMortonCodeOfAGeohashLongerThanTwelve() {
        String geohash = "wx4g0bm6c408z";
        BBox parent = new BBox();
        // Only the first twelve characters are decoded here, so parent holds the bounds of the
        // enclosing cell.
        GeohashUtils.decodeBoundary(geohash.substring(0, 12), parent);
        long morton = GeohashUtils.mortonEncode(geohash);
        // the code holds the corner of the twelve-character cell
        assertEquals(parent.minX, GeoPointField.decodeLongitude(morton), 1e-6);
        assertEquals(parent.minY, GeoPointField.decodeLatitude(morton), 1e-6);
    }
}
