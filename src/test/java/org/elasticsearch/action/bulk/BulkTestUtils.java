/*
 * Builds BulkShardRequest objects for tests, either from plain document write requests or from
 * ready-made items, with no refresh.
 */
package org.elasticsearch.action.bulk;

import java.util.UUID;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.index.shard.ShardId;

/**
 * Builds the shard-level requests a bulk sends.
 */
public class BulkTestUtils {

    public static BulkShardRequest createBulkShardRequest(String index, DocWriteRequest... requests) {
        BulkItemRequest[] items = new BulkItemRequest[requests.length];
        for (int i = 0; i < requests.length; i++) {
            // Each item's id is its position in the array, from 0 to n-1.
            items[i] = new BulkItemRequest(i, requests[i]);
        }
        // Uses shard 0 of the named index under a random UUID, so each call gets its own index
        // identity.
        return createBulkShardRequest(new ShardId(index, UUID.randomUUID().toString(), 0), items);
    }

    public static BulkShardRequest createBulkShardRequest(ShardId shardId, BulkItemRequest[] items) {
        return new BulkShardRequest(shardId, WriteRequest.RefreshPolicy.NONE, items);
    }
}
