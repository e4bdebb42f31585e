/*
 * Read access that the indexes use to get a document's geometry and bounding box by doc id.
 */
package io.zennenex.lucene.geo.index;

import io.zennenex.lucene.geo.index.common.BBox;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Gives the geometry and the bounding box of a document.
 */
public interface GeometryStore {

    Geometry getGeometry(int docId);

    BBox getBBox(int docId);
}
