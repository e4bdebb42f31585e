/*
 * A test request that implements IndicesRequest by returning, unchanged, the options and index
 * names given to its constructor. It serves code that reads only those two accessors.
 */
package io.zennenex.plugin.doorkeeper.unit.util.action;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.transport.TransportRequest;

/**
 * A request naming indices, as shard-level requests do.
 */
public class MockIndicesRequest extends TransportRequest implements IndicesRequest {

    private final IndicesOptions indicesOptions;
    private final String[] indices;

    public MockIndicesRequest(IndicesOptions indicesOptions, String... indices) {
        this.indicesOptions = indicesOptions;
        // The varargs array is kept as is; called with no names, it is an empty array.
        this.indices = indices;
    }

    @Override
    public String[] indices() {
        return indices;
    }

    @Override
    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }
}
