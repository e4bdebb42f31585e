/*
 * Holds one FixedSizeMergePolicy and keeps it in step with three dynamic, index-scoped settings:
 * maximum merges at once, fixed segment size and tuning ratio. The constructor reads all three
 * from the index settings and pushes them into the policy. The setters let later setting changes
 * reach that same policy object, because getMergePolicy returns this single instance rather than a
 * copy. Sizes reach the policy as fractional megabytes.
 */
package io.zennenex.index.merge.policy;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.MergePolicy;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.index.IndexSettings;

/**
 * Fixed size segment mergePolicy configuration.
 */
public final class FixedSizeMergePolicyConfig {
    /**
     * Created once per config, and every setter changes this instance, so callers already holding
     * it see each update.
     */
    private final FixedSizeMergePolicy fixedSizeMergePolicy = new FixedSizeMergePolicy();
    private final Logger logger;

    public static final int DEFAULT_MAX_MERGE_AT_ONCE = 10;
    public static final ByteSizeValue DEFAULT_FIXED_SEGMENT_SIZE = new ByteSizeValue(5, ByteSizeUnit.GB);
    public static final double DEFAULT_TUNING_RATIO = 0.1;

    /**
     * The setting itself rejects values below 2, and the default is 10.
     */
    public static final Setting<Integer> INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING =
        Setting.intSetting("index.merge.policy.extend.max_merge_at_once", DEFAULT_MAX_MERGE_AT_ONCE, 2, Property.Dynamic, Property.IndexScope);
    /**
     * Expert: sets the fixed size of segments, passed to the policy in mb.
     */
    public static final Setting<ByteSizeValue> INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING =
        Setting.byteSizeSetting("index.merge.policy.extend.fixed_segment_size", DEFAULT_FIXED_SEGMENT_SIZE, Property.Dynamic, Property.IndexScope);
    /**
     * Expert: sets the speed tuning ratio which used to speed up converting into fixed size segments.
     */
    public static final Setting<Double> INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING =
        Setting.doubleSetting("index.merge.policy.extend.tuning_ratio", DEFAULT_TUNING_RATIO, 0.0d, Property.Dynamic, Property.IndexScope);

    public FixedSizeMergePolicyConfig(Logger logger, IndexSettings indexSettings) {
        this.logger = logger;
        final int maxMergeAtOnce = indexSettings.getValue(INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING);
        final ByteSizeValue fixedSizeSegment = indexSettings.getValue(INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING);
        // Negative ratios never arrive here, because the tuning ratio setting has a floor of 0.0.
        final double tuningRatio = indexSettings.getValue(INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING);
        // getMbFrac keeps fractions, so the 5 GB default arrives as 5120.0 and 512 KB arrives as
        // 0.5.
        this.fixedSizeMergePolicy.setFixedSizeSegmentMB(fixedSizeSegment.getMbFrac());
        this.fixedSizeMergePolicy.setMaxMergeAtOnce(maxMergeAtOnce);
        this.fixedSizeMergePolicy.setTuningRatio(tuningRatio);
        // The guard skips building the trace arguments when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("init [fixed size] merge mergePolicy with fixed_segment_size[{}], max_merge_at_once[{}], tuning_ratio[{}]",
                fixedSizeSegment, maxMergeAtOnce, tuningRatio);
        }
    }

    /**
     * Each setter passes its value straight to the shared policy, for use when a dynamic setting
     * changes; no range check is done here.
     */
    public void setFixedSizeSegment(ByteSizeValue fixedSizeSegment) {
        this.fixedSizeMergePolicy.setFixedSizeSegmentMB(fixedSizeSegment.getMbFrac());
    }

    public void setMaxMergesAtOnce(Integer maxMergeAtOnce) {
        this.fixedSizeMergePolicy.setMaxMergeAtOnce(maxMergeAtOnce);
    }

    public void setTuningRatio(Double tuningRatio) {
        this.fixedSizeMergePolicy.setTuningRatio(tuningRatio);
    }

    public MergePolicy getMergePolicy() {
        return this.fixedSizeMergePolicy;
    }

    /**
     * True only for FixedSizeMergePolicy instances or their subclasses; null gives false.
     */
    public static boolean isSupportedMergePolicy(MergePolicy mergePolicy){
        return mergePolicy != null
            && mergePolicy instanceof FixedSizeMergePolicy;
    }
}
