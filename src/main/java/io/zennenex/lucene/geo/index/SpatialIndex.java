/*
 * Contract for indexes of document bounding boxes, made by name through Factory. Boxes come in
 * through insert or bulkload as four coordinates. Each of the ten relation queries returns a
 * Cursor over candidate doc ids. merge takes another index of the same interface, and serialize
 * and deserialize use separate meta and data streams.
 */
package io.zennenex.lucene.geo.index;

import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.Map;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.IntArrayList;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;

/**
 * An index of document bounding boxes. Each query gives the candidates whose box may have that
 * relation to the query box.
 */
public interface SpatialIndex extends Accountable {

    interface Factory {
        String name();

        SpatialIndex create();

        SpatialIndex create(Map<String, Object> params);
    }

    void insert(int docId, double minX, double minY, double maxX, double maxY);

    boolean supportBulkload();

    /**
     * The five lists pair up by position, one doc id and one box per index.
     */
    void bulkload(IntArrayList docIds, DoubleArrayList minXs, DoubleArrayList minYs, DoubleArrayList maxXs, DoubleArrayList maxYs);

    Cursor equalQuery(BBox bbox);

    Cursor disjointQuery(BBox bbox);

    Cursor intersectQuery(BBox bbox);

    Cursor touchQuery(BBox bbox);

    Cursor crossQuery(BBox bbox);

    Cursor withinQuery(BBox bbox);

    Cursor containQuery(BBox bbox);

    Cursor overlapQuery(BBox bbox);

    Cursor coverQuery(BBox bbox);

    Cursor coveredByQuery(BBox bbox);

    void merge(SpatialIndex other);

    void serialize(IndexOutput meta, IndexOutput data) throws IOException;

    void deserialize(IndexInput meta, IndexInput data) throws IOException;
}
