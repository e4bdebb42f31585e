package io.zennenex.index.merge.scheduler;

import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.engine.ElasticsearchConcurrentMergeScheduler;
import org.elasticsearch.index.shard.ShardId;

/**
 * provide fixed rate throttle for merges
 */
public class ZennenexConcurrentMergeScheduler extends ElasticsearchConcurrentMergeScheduler {
    private static final double FIXED_RATE_MB_PER_SEC = 20.0;
    private static final int MAX_THREAD_COUNT = 1;
    /**
     * Lets five merges queue behind the single running thread.
     */
    private static final int MAX_MERGE_COUNT = MAX_THREAD_COUNT + 5;

    /**
     * Off by default, so refreshConfig defers to the parent until this is enabled.
     */
    private boolean fixedRateThrottle = false;

    protected ZennenexConcurrentMergeScheduler(ShardId shardId, IndexSettings indexSettings) {
        super(shardId, indexSettings);
    }

    public int getActiveThreadCount() {
        return mergeThreads.size();
    }


    /** fixed rate */
    @Override
    protected void targetMBPerSecChanged() {
        // Does not call super, so with fixed rate off the target rate is left unchanged here.
        if (this.fixedRateThrottle) {
            targetMBPerSec = FIXED_RATE_MB_PER_SEC;
        }
    }

    /** only provide fixed rate throttle*/
    @Override
    public void refreshConfig() {
        if (this.fixedRateThrottle) {
            // Reset only when the counts differ, so repeated refreshes do not reapply the same
            // limits.
            if (getMaxMergeCount() != MAX_MERGE_COUNT || getMaxThreadCount() != MAX_THREAD_COUNT) {
                // a single merge thread, with a few more merges allowed to queue
                setMaxMergesAndThreads(MAX_MERGE_COUNT, MAX_THREAD_COUNT);
            }
            // An infinite IO rate limit means auto-throttling is currently off.
            final boolean doAutoIOThrottlingNow = getIORateLimitMBPerSec() != Double.POSITIVE_INFINITY;
            if (config.isAutoThrottle() && doAutoIOThrottlingNow == false) {
                enableAutoIOThrottle();
            } else if (config.isAutoThrottle() == false && doAutoIOThrottlingNow) {
                disableAutoIOThrottle();
            }
        } else {
            super.refreshConfig();
        }
    }

    public boolean isFixedRateThrottle() {
        return fixedRateThrottle;
    }

    /**
     * Takes effect on the next refreshConfig or targetMBPerSecChanged call.
     */
    public void setFixedRateThrottle(boolean fixedRateThrottle) {
        this.fixedRateThrottle = fixedRateThrottle;
    }
}
