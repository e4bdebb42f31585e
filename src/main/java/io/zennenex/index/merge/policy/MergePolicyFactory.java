/*
 * Maps a policy name to a Lucene merge policy for one shard. FIXEDSIZE gives the plugin's
 * fixed-size policy for the shard's index settings, and TIERED gives the index settings' own
 * policy. Anything else, including NOMERGE and null, gives NoMergePolicy.
 */
package io.zennenex.index.merge.policy;

import io.zennenex.plugin.ZennenexPlugin;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.NoMergePolicy;
import org.elasticsearch.index.shard.IndexShard;

public class MergePolicyFactory {
    public static MergePolicy getMergePolicyByName(MergePolicyName mergePolicyName, IndexShard indexShard) {
        if (MergePolicyName.FIXEDSIZE.equals(mergePolicyName)) {
            return ZennenexPlugin.getFixedSizeMergePolicyConfig(indexShard.indexSettings()).getMergePolicy();
        } else if (MergePolicyName.TIERED.equals(mergePolicyName)) {
            return indexShard.indexSettings().getMergePolicy();
        } else {
            return NoMergePolicy.INSTANCE;
        }
    }
}
