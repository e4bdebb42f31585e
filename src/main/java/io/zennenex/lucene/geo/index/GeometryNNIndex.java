/*
 * Contract for similarity indexes, made by name through Factory. An index gets its GeometryStore
 * through init and is filled by insert or bulkload. It answers threshold and nearest-neighbour
 * queries with a distance for each document. It is merged and written through a meta and a data
 * stream.
 */
package io.zennenex.lucene.geo.index;

import java.io.IOException;
import java.util.Map;

import com.carrotsearch.hppc.IntArrayList;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;

/**
 * A similarity index of document geometries: neighbours within a distance, and the nearest ones.
 * The geometries themselves are read from the GeometryStore given to init.
 */
public interface GeometryNNIndex extends Accountable {

    interface Factory {
        String name();

        GeometryNNIndex create();

        GeometryNNIndex create(Map<String, Object> params);
    }

    /**
     * A query's documents, each with its distance to the query geometry.
     */
    interface Cursor extends io.zennenex.lucene.geo.index.Cursor {
        float distance();
    }

    void init(GeometryStore geometryStore);

    void insert(int docId, Geometry geometry);

    /**
     * Tells whether bulkload may stand in for repeated insert.
     */
    boolean supportBulkload();

    /**
     * docIds and geometries pair up by position.
     */
    void bulkload(IntArrayList docIds, Geometry[] geometries);

    void merge(GeometryNNIndex other);

    Cursor neighbourQuery(Geometry geometry, float threshold);

    Cursor nearestNeighbourQuery(Geometry geometry, int size);

    void serialize(IndexOutput meta, IndexOutput data) throws IOException;

    void deserialize(IndexInput meta, IndexInput data) throws IOException;
}
