/*
 * Runs FixedSizeMergePolicy through real IndexWriters and also calls it directly on committed
 * segments. The first test wraps the scheduler to record the largest merge. It flushes many small
 * segments, forces a merge and checks that every resulting segment stays within the fixed size
 * widened by the tuning ratio. The other two tests flush segments under NoMergePolicy, then ask a
 * policy sized from those segments which merges it would pick. The helpers build a policy from its
 * three settings, read a segment's size without a checked exception, and flush a given number of
 * segments of a given document count.
 */
package io.zennenex.index.merge;

import io.zennenex.index.merge.policy.FixedSizeMergePolicy;
import io.zennenex.index.merge.scheduler.ZennenexConcurrentMergeScheduler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeTrigger;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.MergeSchedulerConfig;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.IndexSettingsModule;

/**
 * FixedSizeMergePolicy and ZennenexConcurrentMergeScheduler in fixed-rate mode at work in an
 * IndexWriter, as the engine would use them.
 */
public class FixedSizeMergeTests extends ESTestCase {

    public void testWriterMergesIntoFixedSizeSegments() throws Exception {
        // Fixed size 0.1 MB, at most 4 segments per merge, and tuning ratio 0.2, which upperBytes
        // below reads as a 20 percent margin over the fixed size.
        FixedSizeMergePolicy policy = policy(0.1, 4, 0.2);
        AtomicInteger mostSegments = new AtomicInteger();
        IndexSettings indexSettings = IndexSettingsModule.newIndexSettings("index", Settings.builder()
            .put(MergeSchedulerConfig.MAX_THREAD_COUNT_SETTING.getKey(), 3).put(MergeSchedulerConfig.MAX_MERGE_COUNT_SETTING.getKey(), 8).build());
        ZennenexConcurrentMergeScheduler scheduler = new ZennenexConcurrentMergeScheduler(new ShardId(indexSettings.getIndex(), 0),
            indexSettings) {
            @Override
            protected void doMerge(IndexWriter writer, MergePolicy.OneMerge merge) throws IOException {
                // Merges can run on several threads, so accumulateAndGet with Math::max keeps the
                // largest segment count seen in any single merge without losing updates.
                mostSegments.accumulateAndGet(merge.segments.size(), Math::max);
                super.doMerge(writer, merge);
            }
        };
        assertEquals(3, scheduler.getMaxThreadCount());
        assertEquals(8, scheduler.getMaxMergeCount());
        // Fixed-rate mode only takes effect after refreshConfig, which cuts the configured 3
        // threads and 8 merges to 1 and 6.
        scheduler.setFixedRateThrottle(true);
        scheduler.refreshConfig();
        assertEquals(1, scheduler.getMaxThreadCount());
        assertEquals(6, scheduler.getMaxMergeCount());

        try (Directory dir = new RAMDirectory();
             IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer())
                 .setMergePolicy(policy).setMergeScheduler(scheduler))) {
            // 150 flushes of 10 documents each, every document storing 500 random characters, give
            // many segments far below 0.1 MB for the policy to combine.
            flushSegments(writer, 150, 10);
            // forceMerge(1) asks for a single segment, but the checks below expect several
            // segments, none above the upper size.
            writer.forceMerge(1);
            writer.commit();
            List<Long> sizes = new ArrayList<>();
            for (SegmentCommitInfo info : SegmentInfos.readLatestCommit(dir)) {
                sizes.add(info.sizeInBytes());
            }
            Collections.sort(sizes);
            // No two segments below the fixed size fit into one merge, so all but the smallest
            // have more than half the largest merge.
            double upperBytes = 0.1 * 1.2 * 1024 * 1024;
            for (int i = 0; i < sizes.size(); i++) {
                // After sorting, index 0 is the smallest segment and may be a leftover of any
                // size; every other segment must lie above half the upper size and at or below the
                // upper size.
                assertTrue(sizes.toString(), sizes.get(i) <= upperBytes && (i == 0 || sizes.get(i) > upperBytes / 2));
            }
        }
        // The maximum of 4 segments per merge held for every merge, forced or not.
        assertTrue(mostSegments.get() + " segments merged at once", mostSegments.get() <= 4);
    }

    /**
     * Three 100-document segments and four 10-document segments are flushed with merging turned
     * off. The fixed size is then set to the smallest big segment, with tuning ratio 0, so every
     * big segment already counts as full. Both findMerges and findForcedMerges must then return
     * one merge of exactly the four small segments.
     */
    public void testSegmentsAtTheFixedSizeAreLeftAlone() throws Exception {
        try (Directory dir = new RAMDirectory();
             IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()).setMergePolicy(NoMergePolicy.INSTANCE))) {
            flushSegments(writer, 3, 100);
            flushSegments(writer, 4, 10);
            writer.commit();
            SegmentInfos infos = SegmentInfos.readLatestCommit(dir);
            List<SegmentCommitInfo> big = new ArrayList<>();
            // Every segment maps to true, which marks them all as eligible in the segmentsToMerge
            // argument of findForcedMerges.
            Map<SegmentCommitInfo, Boolean> all = new HashMap<>();
            for (SegmentCommitInfo info : infos) {
                all.put(info, true);
                // Only the first three flushes hold 100 documents, so maxDoc tells the big
                // segments apart from the small ones.
                if (info.info.maxDoc() == 100) {
                    big.add(info);
                }
            }
            long smallestBig = big.stream().mapToLong(FixedSizeMergeTests::sizeInBytes).min().getAsLong();
            // The size is in bytes while the setter takes megabytes, hence the two divisions by
            // 1024.
            FixedSizeMergePolicy policy = policy(smallestBig / 1024.0 / 1024.0, 4, 0.0);

            for (MergePolicy.MergeSpecification spec : Arrays.asList(policy.findMerges(MergeTrigger.FULL_FLUSH, infos, writer),
                policy.findForcedMerges(infos, 1, all, writer))) {
                assertEquals(1, spec.merges.size());
                assertEquals(4, spec.merges.get(0).segments.size());
                assertTrue(Collections.disjoint(big, spec.merges.get(0).segments));
            }
        }
    }

    /**
     * Three 100-document segments of similar size, with a fixed size of 2.5 times the largest and
     * tuning ratio 0.1, give an upper size of 2.75 times the largest. Two segments total about 2
     * times, still under the fixed size, and three total about 3 times, over the upper size. The
     * pair cannot grow any further, so the policy must still return it as one merge of 2 segments.
     */
    public void testGroupsThatCannotGrowAreMerged() throws Exception {
        try (Directory dir = new RAMDirectory();
             IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()).setMergePolicy(NoMergePolicy.INSTANCE))) {
            flushSegments(writer, 3, 100);
            writer.commit();
            SegmentInfos infos = SegmentInfos.readLatestCommit(dir);
            long largest = 0;
            for (SegmentCommitInfo info : infos) {
                largest = Math.max(largest, sizeInBytes(info));
            }
            // two segments stay below the fixed size, a third would pass the upper size
            FixedSizeMergePolicy policy = policy(2.5 * largest / 1024.0 / 1024.0, 4, 0.1);
            MergePolicy.MergeSpecification spec = policy.findMerges(MergeTrigger.FULL_FLUSH, infos, writer);
            assertNotNull(spec);
            assertEquals(1, spec.merges.size());
            assertEquals(2, spec.merges.get(0).segments.size());
        }
    }

    /**
     * Builds a policy with the fixed size in megabytes, the maximum segment count per merge and
     * the tuning ratio.
     */
    private static FixedSizeMergePolicy policy(double fixedSizeMB, int maxMergeAtOnce, double tuningRatio) {
        FixedSizeMergePolicy policy = new FixedSizeMergePolicy();
        policy.setFixedSizeSegmentMB(fixedSizeMB);
        policy.setMaxMergeAtOnce(maxMergeAtOnce);
        policy.setTuningRatio(tuningRatio);
        return policy;
    }

    /**
     * Wraps the checked IOException of sizeInBytes so the method can serve as a stream mapping
     * function.
     */
    private static long sizeInBytes(SegmentCommitInfo info) {
        try {
            return info.sizeInBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each flush writes the documents added since the previous flush as a new segment, so count
     * flushes give count segments of docs documents each, unless the writer's merge policy
     * combines them.
     */
    private static void flushSegments(IndexWriter writer, int count, int docs) throws IOException {
        for (int i = 0; i < count; i++) {
            for (int doc = 0; doc < docs; doc++) {
                Document document = new Document();
                document.add(new StoredField("body", randomAlphaOfLength(500)));
                writer.addDocument(document);
            }
            writer.flush();
        }
    }
}
