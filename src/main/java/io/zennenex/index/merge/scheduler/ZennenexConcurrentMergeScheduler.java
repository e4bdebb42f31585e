package io.zennenex.index.merge.scheduler;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.MergeSchedulerConfig;
import org.elasticsearch.index.shard.ShardId;

/**
 * provide fixed rate throttle for merges
 */
public class ZennenexConcurrentMergeScheduler extends ConcurrentMergeScheduler {
    private static final double FIXED_RATE_MB_PER_SEC = 20.0;
    private static final int MAX_THREAD_COUNT = 1;
    /**
     * Lets five merges queue behind the single running thread.
     */
    private static final int MAX_MERGE_COUNT = MAX_THREAD_COUNT + 5;

    /**
     * Off by default, so refreshConfig applies the index settings until this is enabled.
     */
    private boolean fixedRateThrottle = false;

    /**
     * The index's merge scheduler settings, which apply while fixed rate is off.
     */
    private final MergeSchedulerConfig config;

    protected ZennenexConcurrentMergeScheduler(ShardId shardId, IndexSettings indexSettings) {
        this.config = indexSettings.getMergeSchedulerConfig();
        refreshConfig();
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
    public void refreshConfig() {
        if (this.fixedRateThrottle) {
            // Reset only when the counts differ, so repeated refreshes do not reapply the same
            // limits.
            if (getMaxMergeCount() != MAX_MERGE_COUNT || getMaxThreadCount() != MAX_THREAD_COUNT) {
                // a single merge thread, with a few more merges allowed to queue
                setMaxMergesAndThreads(MAX_MERGE_COUNT, MAX_THREAD_COUNT);
            }
        } else if (getMaxMergeCount() != config.getMaxMergeCount() || getMaxThreadCount() != config.getMaxThreadCount()) {
            // the index's merge scheduler settings
            setMaxMergesAndThreads(config.getMaxMergeCount(), config.getMaxThreadCount());
        }
        // An infinite IO rate limit means auto-throttling is currently off.
        final boolean doAutoIOThrottlingNow = getIORateLimitMBPerSec() != Double.POSITIVE_INFINITY;
        if (config.isAutoThrottle() && doAutoIOThrottlingNow == false) {
            enableAutoIOThrottle();
        } else if (config.isAutoThrottle() == false && doAutoIOThrottlingNow) {
            disableAutoIOThrottle();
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
