/*
 * The merge policy choices that MergePolicyFactory turns into Lucene merge policies.
 */
package io.zennenex.index.merge.policy;

public enum MergePolicyName {
    TIERED,
    FIXEDSIZE,
    NOMERGE
}
