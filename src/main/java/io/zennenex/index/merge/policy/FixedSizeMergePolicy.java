/*
 * Chooses Lucene segment merges so that small segments combine into segments of about a fixed
 * size. All three MergePolicy entry points delegate to merges, which picks the candidate segments,
 * sorts them by size and walks them once. A group closes when it reaches the segment count limit
 * or when the next segment would take it past the upper size, and the flags passed in decide which
 * closed groups become merges. The result is null when nothing qualifies.
 */
package io.zennenex.index.merge.policy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeTrigger;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;

/**
 * Merges segments into segments of a fixed size. Segments below the fixed size are grouped, the
 * smallest first and at most maxMergeAtOnce at a time, into merges of about the fixed size;
 * segments that already have that size are left alone.
 * <p>
 * The tuning ratio is the tolerance around the fixed size: a segment of at least
 * fixedSize * (1 - tuningRatio) counts as done, and a merge may reach fixedSize * (1 + tuningRatio).
 * A larger ratio converts into fixed size segments faster, with fewer merges.
 * <p>
 * Natural merges run when a group reaches the fixed size, holds maxMergeAtOnce segments or cannot
 * grow without passing the upper size; forced
 * merges merge every group of two or more segments (the fixed size caps the result, so
 * maxSegmentCount is not reached below it); forced-deletes merges rewrite the segments that have
 * deletions.
 */
public class FixedSizeMergePolicy extends MergePolicy {

    /**
     * Volatile so a value set by a setter is seen by whichever thread next asks for merges.
     */
    private volatile double fixedSizeSegmentMB = FixedSizeMergePolicyConfig.DEFAULT_FIXED_SEGMENT_SIZE.getMbFrac();
    private volatile int maxMergeAtOnce = FixedSizeMergePolicyConfig.DEFAULT_MAX_MERGE_AT_ONCE;
    private volatile double tuningRatio = FixedSizeMergePolicyConfig.DEFAULT_TUNING_RATIO;

    public FixedSizeMergePolicy() {
        super();
    }

    public void setFixedSizeSegmentMB(double fixedSizeSegmentMB) {
        this.fixedSizeSegmentMB = fixedSizeSegmentMB;
    }

    public double getFixedSizeSegmentMB() {
        return fixedSizeSegmentMB;
    }

    public void setMaxMergeAtOnce(int maxMergeAtOnce) {
        this.maxMergeAtOnce = maxMergeAtOnce;
    }

    public int getMaxMergeAtOnce() {
        return maxMergeAtOnce;
    }

    public void setTuningRatio(double tuningRatio) {
        this.tuningRatio = tuningRatio;
    }

    public double getTuningRatio() {
        return tuningRatio;
    }

    @Override
    public MergeSpecification findMerges(MergeTrigger mergeTrigger, SegmentInfos infos, IndexWriter writer) throws IOException {
        return merges(infos, null, writer, 2, true, false);
    }

    @Override
    public MergeSpecification findForcedMerges(SegmentInfos infos, int maxSegmentCount, Map<SegmentCommitInfo, Boolean> segmentsToMerge,
                                               IndexWriter writer) throws IOException {
        // maxSegmentCount is not used; only segmentsToMerge narrows the candidates, and no group
        // waits to reach the size.
        return merges(infos, segmentsToMerge, writer, 2, false, false);
    }

    @Override
    public MergeSpecification findForcedDeletesMerges(SegmentInfos infos, IndexWriter writer) throws IOException {
        // One segment is enough, so a lone segment with deletions is rewritten by itself.
        return merges(infos, null, writer, 1, false, true);
    }

    /**
     * Groups the candidate segments, smallest first, into merges of at most maxMergeAtOnce segments
     * and at most the upper size. Candidates are the segments not being merged, among segmentsToMerge
     * when given, and below the fixed size (or, for deletes, with deletions).
     *
     * @param minSegments the fewest segments a merge takes
     * @param waitForSize merge a group only when it reaches the fixed size or maxMergeAtOnce segments
     * @param deletes take the segments with deletions, whatever their size
     */
    private MergeSpecification merges(SegmentInfos infos, Map<SegmentCommitInfo, Boolean> segmentsToMerge, IndexWriter writer,
                                      int minSegments, boolean waitForSize, boolean deletes) throws IOException {
        // Each setting is read once, so a concurrent setter cannot change the bounds partway
        // through a selection.
        final int maxSegments = maxMergeAtOnce;
        final double fixedBytes = fixedSizeSegmentMB * 1024 * 1024;
        // Example: 512 MB with ratio 0.1 gives a lower bound of 460.8 MB and an upper bound of
        // 563.2 MB. Math.max keeps the lower bound at 0 for a ratio above 1, so no segment is
        // below it and size-based calls pick nothing.
        final double lowerBytes = fixedBytes * Math.max(0, 1 - tuningRatio);
        final double upperBytes = fixedBytes * (1 + tuningRatio);

        // Skipping these keeps a segment out of two merges at once.
        Collection<SegmentCommitInfo> merging = writer.getMergingSegments();
        Map<SegmentCommitInfo, Long> sizes = new HashMap<>();
        List<SegmentCommitInfo> candidates = new ArrayList<>();
        for (SegmentCommitInfo info : infos) {
            if (merging.contains(info) || (segmentsToMerge != null && !segmentsToMerge.containsKey(info))) {
                continue;
            }
            sizes.put(info, size(info, writer));
            if (deletes ? writer.numDeletedDocs(info) > 0 : sizes.get(info) < lowerBytes) {
                candidates.add(info);
            }
        }
        // Sorted smallest first, so each group takes the smallest sizes that are left.
        candidates.sort(Comparator.comparingLong(sizes::get));

        MergeSpecification spec = null;
        List<SegmentCommitInfo> group = new ArrayList<>();
        long groupBytes = 0;
        // Runs once past the end; that last pass has no segment and only closes the final group.
        for (int i = 0; i <= candidates.size(); i++) {
            boolean last = i == candidates.size();
            long bytes = last ? 0 : sizes.get(candidates.get(i));
            if (last || group.size() == maxSegments || (group.isEmpty() == false && groupBytes + bytes > upperBytes)) {
                // a group that the next (larger) segment would take past the upper size cannot grow
                boolean full = groupBytes >= lowerBytes || group.size() == maxSegments || last == false;
                if (group.size() >= minSegments && (waitForSize == false || full)) {
                    if (spec == null) {
                        spec = new MergeSpecification();
                    }
                    spec.add(new OneMerge(group));
                }
                // A new list, since the OneMerge just added keeps the old one.
                group = new ArrayList<>();
                groupBytes = 0;
            }
            // The segment that closed a group starts the next one.
            if (last == false) {
                group.add(candidates.get(i));
                groupBytes += bytes;
            }
        }
        return spec;
    }
}
