/*
 * Contract for trajectory indexes, made by name through Factory and filled by insert or bulkload.
 * The five queries match the relations that TrajectoryRelationProcessor checks exactly. They
 * return candidate doc ids that still need such a check. Merging and writing through a meta and a
 * data stream follow the other index contracts.
 */
package io.zennenex.lucene.geo.index;

import io.zennenex.lucene.geo.temporal.Period;
import io.zennenex.lucene.geo.temporal.Trajectory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.carrotsearch.hppc.IntArrayList;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;

/**
 * An index of document trajectories. Each query gives the candidates that may have that relation
 * to the polygon during the period.
 */
public interface TrajectoryIndex extends Accountable {

    interface Factory {
        String name();

        TrajectoryIndex create();

        TrajectoryIndex create(Map<String, Object> params);
    }

    void insert(int docId, Trajectory trajectory);

    boolean supportBulkload();

    /**
     * docIds and trajectories pair up by position.
     */
    void bulkload(IntArrayList docIds, List<Trajectory> trajectories);

    Cursor enterQuery(Polygon polygon, Period period);

    Cursor leaveQuery(Polygon polygon, Period period);

    Cursor withinQuery(Polygon polygon, Period period);

    Cursor crossQuery(Polygon polygon, Period period);

    Cursor bypassQuery(Polygon polygon, Period period);

    void merge(TrajectoryIndex other);

    void serialize(IndexOutput meta, IndexOutput data) throws IOException;

    void deserialize(IndexInput meta, IndexInput data) throws IOException;
}
