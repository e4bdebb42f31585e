/*
 * Checks that MergePolicyFactory resolves merge policy names against a shard's index settings when
 * the test plugin is installed. The fixed-size policy takes its maximum segments per merge,
 * segment size and tuning ratio from index settings. After a settings update, the factory returns
 * the same instance, which now holds the new values. Tiered resolves to the policy the index
 * settings already hold, and no-merge to the shared NoMergePolicy instance. Out-of-range values
 * are refused when the index is created.
 */
package io.zennenex.index.merge.policy;

import static io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING;
import static io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING;
import static io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING;
import static org.hamcrest.Matchers.instanceOf;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.util.Collection;
import java.util.Collections;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.NoMergePolicy;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.shard.IndexShard;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class MergePolicyFactoryTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    public void testPoliciesOfTheShardsIndex() {
        IndexShard shard = createIndex("test", Settings.builder()
            .put("index.number_of_shards", 1)
            .put(INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING.getKey(), 4)
            .put(INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING.getKey(), "20mb")
            .put(INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING.getKey(), 0.3).build()).getShard(0);

        MergePolicy policy = MergePolicyFactory.getMergePolicyByName(MergePolicyName.FIXEDSIZE, shard);
        assertThat(policy, instanceOf(FixedSizeMergePolicy.class));
        FixedSizeMergePolicy fixedSize = (FixedSizeMergePolicy) policy;
        assertEquals(4, fixedSize.getMaxMergeAtOnce());
        // The byte-size setting "20mb" is read back as 20.0 megabytes.
        assertEquals(20.0, fixedSize.getFixedSizeSegmentMB(), 0.0);
        assertEquals(0.3, fixedSize.getTuningRatio(), 0.0);

        client().admin().indices().prepareUpdateSettings("test").setSettings(Settings.builder()
            .put(INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING.getKey(), 7)
            .put(INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING.getKey(), "1gb")
            .put(INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING.getKey(), 0.05)).get();
        // The factory hands back the same object, so the updated values show up on the reference
        // already held rather than on a new policy.
        assertSame(policy, MergePolicyFactory.getMergePolicyByName(MergePolicyName.FIXEDSIZE, shard));
        assertEquals(7, fixedSize.getMaxMergeAtOnce());
        // "1gb" is read back as 1024.0 megabytes.
        assertEquals(1024.0, fixedSize.getFixedSizeSegmentMB(), 0.0);
        assertEquals(0.05, fixedSize.getTuningRatio(), 0.0);

        assertSame(shard.indexSettings().getMergePolicy(), MergePolicyFactory.getMergePolicyByName(MergePolicyName.TIERED, shard));
        assertSame(NoMergePolicy.INSTANCE, MergePolicyFactory.getMergePolicyByName(MergePolicyName.NOMERGE, shard));
    }

    public void testSettingsOutOfBoundsAreRefused() {
        // A maximum of 1 segment per merge is refused when the index is created.
        expectThrows(IllegalArgumentException.class, () -> createIndex("few",
            Settings.builder().put(INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING.getKey(), 1).build()));
        // A negative tuning ratio is refused in the same way.
        expectThrows(IllegalArgumentException.class, () -> createIndex("negative",
            Settings.builder().put(INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING.getKey(), -0.1).build()));
    }
}
