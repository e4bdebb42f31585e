/*
 * Chooses the data paths on a node where a shard's files should live, using two tiers. A path is
 * in the first tier when its recorded shard bytes plus its current usable space can hold its
 * recorded shard count plus one more shard at the index's maximum shard size. Within that tier,
 * paths with fewer shards of this index win, and ties go to paths with fewer shards in the
 * per-path count-and-size map. selectBestNodePathForShard returns one path from that tier; if no
 * path qualifies, it picks at random among paths whose usable space after a per-shard reservation
 * is close to the best. selectNodePathsForShard returns every path in order instead: first-tier
 * paths first, then the rest by that reserved-adjusted space.
 */
package org.elasticsearch.index.shard;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.FileStore;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.Randomness;
import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.IndexSettings;

/**
 * TieredShardPathSelector selects nodePaths for a shard based on shard counts and usable space.
 *
 * 优先选择能再容纳一个最大尺寸分片的数据盘；若没有，则按扣除预留空间后的可用空间挑选。
 */
public class TieredShardPathSelector extends ShardPathSelector {

    /**
     * Returns a single path. Local counts come from localDataPathToShardCount, while counts and
     * byte sizes come from globalDataPathToShardCountAndSize, and a missing entry in either map
     * counts as zero. The space-based fallback runs only when no path passes the max-size capacity
     * test.
     */
    @Override
    protected NodeEnvironment.NodePath selectBestNodePathForShard(NodeEnvironment env,
                                                                  ShardId shardId,
                                                                  IndexSettings indexSettings,
                                                                  long avgShardSizeInBytes,
                                                                  Map<Path, Integer> localDataPathToShardCount,
                                                                  Map<Path, Tuple<Integer, BigInteger>> globalDataPathToShardCountAndSize) throws IOException {
        //1. get max shard size specified in index settings
        BigInteger maxShardSize = BigInteger.valueOf(  indexSettings.getValue(INDEX_SHARD_MAX_SIZE_SETTING).getBytes());
        NodeEnvironment.NodePath [] paths = env.nodePaths();
        //2. collect NodePaths able to hold one more shard of max size
        List<NodeEnvironment.NodePath> candidatePaths = new ArrayList<>(paths.length);
        for (NodeEnvironment.NodePath nodePath : paths) {
            // A path absent from the global map is treated as holding no shards and no bytes, so
            // its capacity test rests on usable space alone.
            Tuple<Integer, BigInteger> countAndSizePair = globalDataPathToShardCountAndSize.get(nodePath.path);
            if (countAndSizePair == null) {
                countAndSizePair = new Tuple<>(0, BigInteger.ZERO);
            }
            Integer shardCount = countAndSizePair.v1();
            // An IOException from getUsableSpace is not caught in this method and propagates to
            // the caller.
            BigInteger usableSpace = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
            assert usableSpace.compareTo(BigInteger.ZERO) >= 0;
            // Adds the bytes already recorded for the path back onto its free space, so the test
            // measures room for all shards on the path, not only what is left over.
            BigInteger totalSpace = countAndSizePair.v2().add(usableSpace);
            // 这里要计入当前待放置的shard（按maxShardSize计），所以shardCount+1。
            if (maxShardSize.multiply(BigInteger.valueOf(shardCount + 1)) .compareTo(totalSpace) <= 0) {
                candidatePaths.add(nodePath);
            }
        }
        //3.for candidatePaths, get nodePath having minimal number of shards of current index
        Integer minShardCount = Integer.MAX_VALUE;
        NodeEnvironment.NodePath bestPath = null;
        if (candidatePaths.size() > 0) {
            for (NodeEnvironment.NodePath nodePath : candidatePaths) {
                Integer localShardCount = localDataPathToShardCount.get(nodePath.path);
                if (localShardCount == null) {
                    localShardCount = 0;
                }
                // A strictly smaller local count replaces the current best. Equal counts fall
                // through to the tie-break below.
                if (localShardCount < minShardCount) {
                    //4 get nodePath having minimal number of shards
                    bestPath = nodePath;
                    minShardCount = localShardCount;
                } else if (localShardCount.equals(minShardCount) ) {
                    // Reached only when a count equals the Integer.MAX_VALUE sentinel before any
                    // path is chosen; the path is then taken as the first best.
                    if (bestPath == null) {
                        bestPath = nodePath;
                        minShardCount = localShardCount;
                    } else {
                        //5 choose nodePath having less global shard count
                        Tuple<Integer, BigInteger> countAndSizePair = globalDataPathToShardCountAndSize.get(nodePath.path);
                        Integer globalCount = countAndSizePair != null ? countAndSizePair.v1() : Integer.valueOf(0);
                        Tuple<Integer, BigInteger> bestCountAndSizePair = globalDataPathToShardCountAndSize.get(bestPath.path);
                        Integer bestGlobalCount = bestCountAndSizePair != null ? bestCountAndSizePair.v1() : Integer.valueOf(0);
                        // Strict less-than means that equal global counts keep the earlier path in
                        // env.nodePaths() order.
                        if (globalCount < bestGlobalCount) {
                            bestPath = nodePath;
                            minShardCount = localShardCount;
                        }
                    }
                }
            }
        }

        //6 如果没有满足上述条件的路径，按可用空间挑选
        if(bestPath == null) {
            //6.1 get total available space and estimated shard size
            BigInteger totFreeSpace = BigInteger.ZERO;
            for (NodeEnvironment.NodePath nodePath : paths) {
                BigInteger usableSpace = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
                assert usableSpace.compareTo(BigInteger.ZERO) >= 0;
                totFreeSpace = totFreeSpace.add(usableSpace);
            }
            // The reservation per existing local shard is the larger of the average shard size and
            // one twentieth of the free space summed over all paths. Example: a 10 GB average with
            // 400 GB free gives max(10, 20) = 20 GB.
            BigInteger estShardSizeInBytes = BigInteger.valueOf(avgShardSizeInBytes) .max(totFreeSpace.divide(BigInteger.valueOf(20L)));
            //6.2 get path with maxUsableBytes
            BigInteger maxUsableBytes = BigInteger.valueOf(Long.MIN_VALUE);
            for (NodeEnvironment.NodePath nodePath : paths) {
                BigInteger usableBytes = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
                assert usableBytes.compareTo(BigInteger.ZERO) >= 0;
                // Deduct estimated reserved bytes from usable space:
                Integer count = localDataPathToShardCount.get(nodePath.path);
                if (count != null) {
                    // The reservation can make the value negative. For example, 30 GB free with
                    // two local shards at 20 GB each gives −10 GB, and paths still compare by this
                    // signed value.
                    usableBytes = usableBytes.subtract(estShardSizeInBytes.multiply(BigInteger.valueOf(count)));
                }
                // Strict greater-than means that ties in adjusted space keep the earlier path.
                if (bestPath == null || usableBytes.compareTo(maxUsableBytes) > 0 ) {
                    maxUsableBytes = usableBytes;
                    bestPath = nodePath;
                }
            }
            //7 no path at all
            if (bestPath == null) {
                throw new IOException("TieredShardPathSelector can't find path.");
            }

            //8.1 get space factor, clamped to [0, 1]
            double spaceFactor = indexSettings.getValue(INDEX_SHARD_PATH_SELECTOR_SPACE_FACTOR_SETTING);
            // Clamping to [0, 1] keeps the threshold below at or under maxUsableBytes whenever
            // that maximum is non-negative.
            if (spaceFactor < 0) {
                spaceFactor = 0;
            } else if (spaceFactor > 1) {
                spaceFactor = 1;
            }
            //8.2 再次筛选：可用空间不低于 maxUsableBytes * spaceFactor 的路径都作为候选
            candidatePaths.clear();
            // The best path is added first and skipped in the loop by identity, so the candidate
            // list always has at least one entry for the random pick.
            candidatePaths.add(bestPath);
            for (NodeEnvironment.NodePath nodePath : paths) {
                if (bestPath != nodePath) {
                    BigInteger usableBytes = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
                    assert usableBytes.compareTo(BigInteger.ZERO) >= 0;
                    // Deduct estimated reserved bytes from usable space:
                    Integer count = localDataPathToShardCount.get(nodePath.path);
                    if (count != null) {
                        usableBytes = usableBytes.subtract(estShardSizeInBytes.multiply(BigInteger.valueOf(count)));
                    }
                    // Example: a maxUsableBytes of 100 GB with spaceFactor 0.8 admits any path
                    // with at least 80 GB after reservation. A factor of 0 admits every path whose
                    // adjusted space is non-negative.
                    BigDecimal threshold = new BigDecimal(maxUsableBytes).multiply(BigDecimal.valueOf(spaceFactor)) ;
                    if (( new BigDecimal(usableBytes)).compareTo(threshold) >= 0) {
                        candidatePaths.add(nodePath);
                    }
                }
            }
            //8.3 keep candidates with minimal local shard count, then pick one at random
            List<NodeEnvironment.NodePath> refinedCandidatePaths = new ArrayList<>(candidatePaths.size());
            // Resets the sentinel so the minimum is recomputed over the new candidate set.
            minShardCount = Integer.MAX_VALUE;
            for (NodeEnvironment.NodePath nodePath : candidatePaths) {
                Integer shardCount = localDataPathToShardCount.get(nodePath.path);
                if (shardCount == null) {
                    shardCount = 0;
                }
                // A smaller count restarts the list and an equal count joins it, so the refined
                // list holds exactly the candidates tied at the lowest local shard count.
                if (shardCount < minShardCount) {

                    minShardCount = shardCount;
                    refinedCandidatePaths.clear();
                    refinedCandidatePaths.add(nodePath);
                } else if (shardCount.equals(minShardCount) ) {
                    refinedCandidatePaths.add(nodePath);
                }
            }
            // Draws uniformly with Randomness.get() among the tied paths, so path order does not
            // fix which one is returned. The list is non-empty because the best path from the
            // fallback scan is always a candidate.
            bestPath = refinedCandidatePaths.get( Randomness.get().nextInt(refinedCandidatePaths.size()));
        }
        if (bestPath == null) {
            throw new IOException("TieredShardPathSelector can't find path.");
        }
        return bestPath;
    }

    /**
     *
     * In addition to selectBestNodePathForShard, selectNodePathsForShard needs to consider estimated size of new shards.
     */
    @Override
    protected NodeEnvironment.NodePath [] selectNodePathsForShard(NodeEnvironment env,
                                                                  ShardId shardId,
                                                                  IndexSettings indexSettings,
                                                                  long avgShardSizeInBytes,
                                                                  Map<Path, Integer> localDataPathToShardCount,
                                                                  Map<Path, Tuple<Integer, BigInteger>> globalDataPathToShardCountAndSize) throws IOException {
        //1. get max shard size specified in index settings
        BigInteger maxShardSize = BigInteger.valueOf(  indexSettings.getValue(INDEX_SHARD_MAX_SIZE_SETTING).getBytes());
        // Returns every node path with none dropped, so the array length always equals
        // env.nodePaths().length. Paths passing the same max-size capacity test used by
        // selectBestNodePathForShard come first; the rest follow, ordered by usable space after
        // the per-shard reservation.
        NodeEnvironment.NodePath [] paths = env.nodePaths();
        //2. split NodePaths into those able to hold one more shard of max size and the rest
        List<NodeEnvironment.NodePath> candidatePaths = new ArrayList<>(paths.length);
        List<NodeEnvironment.NodePath> leftPaths = new ArrayList<>(paths.length);
        // Each path goes to exactly one of the two lists, which the assert after the loop checks.
        // An IOException from getUsableSpace in this loop propagates to the caller.
        for (NodeEnvironment.NodePath nodePath : paths) {
            Tuple<Integer, BigInteger> countAndSizePair = globalDataPathToShardCountAndSize.get(nodePath.path);
            if (countAndSizePair == null) {
                countAndSizePair = new Tuple<>(0, BigInteger.ZERO);
            }
            Integer shardCount = countAndSizePair.v1();
            BigInteger usableSpace = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
            assert usableSpace.compareTo(BigInteger.ZERO) >= 0;
            BigInteger totalSpace = countAndSizePair.v2().add(usableSpace);
            if (maxShardSize.multiply(BigInteger.valueOf(shardCount + 1)) .compareTo(totalSpace) <= 0) {
                candidatePaths.add(nodePath);
            } else {
                leftPaths.add(nodePath);
            }
        }
        assert (candidatePaths.size() + leftPaths.size() == paths.length) ;
        if (candidatePaths.size() > 0) {
            // Orders by fewest local shards, then by fewest shards in the global map, with missing
            // entries counting as zero. Collections.sort is stable, so paths equal on both counts
            // keep their nodePaths() order.
            Comparator<NodeEnvironment.NodePath> comparator = (o1, o2) -> {
                Integer localShardCount1 = localDataPathToShardCount.getOrDefault(o1.path, 0);
                Integer localShardCount2 = localDataPathToShardCount.getOrDefault(o2.path, 0);
                if (localShardCount1.equals(localShardCount2)) {
                    //choose nodePath having less global shard count
                    Tuple<Integer, BigInteger> countAndSizePair1 = globalDataPathToShardCountAndSize.get(o1.path);
                    Integer count1 = countAndSizePair1 != null ? countAndSizePair1.v1() : Integer.valueOf(0);
                    Tuple<Integer, BigInteger> countAndSizePair2 = globalDataPathToShardCountAndSize.get(o2.path);
                    Integer count2 = countAndSizePair2 != null ? countAndSizePair2.v1() : Integer.valueOf(0);
                    return count1.compareTo(count2);
                } else {
                    return localShardCount1.compareTo(localShardCount2);
                }
            };
            Collections.sort(candidatePaths, comparator);
        }
        //3 降序 sort paths left
        //3.1 get total available space and estimated shard size
        BigInteger totFreeSpace = BigInteger.ZERO;
        // Sums over all paths, including first-tier ones, so the reservation size matches the
        // fallback in selectBestNodePathForShard for the same inputs.
        for (NodeEnvironment.NodePath nodePath : paths) {
            BigInteger usableSpace = BigInteger.valueOf(nodePath.fileStore.getUsableSpace());
            assert usableSpace.compareTo(BigInteger.ZERO) >= 0;
            totFreeSpace = totFreeSpace.add(usableSpace);
        }
        BigInteger estShardSizeInBytes = BigInteger.valueOf(avgShardSizeInBytes) .max(totFreeSpace.divide(BigInteger.valueOf(20L)));

        //3.2 order by usable bytes after reservation, descending
        Comparator<NodeEnvironment.NodePath> comparator = (o1, o2) -> {
            FileStore fileStore1 = o1.fileStore;
            FileStore fileStore2 = o2.fileStore;
            Integer count1 = localDataPathToShardCount.getOrDefault(o1.path, 0);
            Integer count2 = localDataPathToShardCount.getOrDefault(o2.path, 0);

            // These zero defaults are only left in place when the matching flag is set, and
            // flagged paths never reach the subtraction below.
            BigInteger usableBytes1 = BigInteger.ZERO;
            BigInteger usableBytes2 = BigInteger.ZERO;

            boolean hasException1 = false;
            boolean hasException2 = false;

            try {
                usableBytes1 = BigInteger.valueOf(fileStore1.getUsableSpace());
                assert usableBytes1.compareTo(BigInteger.ZERO) >= 0;
            } catch (IOException e) {
                hasException1 = true;
            }

            try {
                usableBytes2 = BigInteger.valueOf(fileStore2.getUsableSpace());
                assert usableBytes2.compareTo(BigInteger.ZERO) >= 0;
            } catch (IOException e) {
                hasException2 = true;
            }

            if (hasException1 && !hasException2) {
                // the first one has exception, so it is ordered after the other
                return 1;
            } else if (!hasException1 && hasException2) {
                // the second one has exception, so it is ordered after the other
                return -1;
            } else if (hasException1 && hasException2) {
                //if both has exception, compare the shard count
                return count1.compareTo(count2);
            } else {
                // Deduct estimated reserved bytes from usable space:
                usableBytes1 = usableBytes1.subtract(estShardSizeInBytes.multiply(BigInteger.valueOf(count1)));
                usableBytes2 = usableBytes2.subtract(estShardSizeInBytes.multiply(BigInteger.valueOf(count2)));
                // Ties in adjusted space go to fewer local shards. Otherwise the arguments are
                // swapped so that larger space sorts first. Example: with a 20 GB reservation, 50
                // GB free with 1 shard gives 30 GB and 80 GB free with 2 shards gives 40 GB, so
                // the second path comes first.
                if (usableBytes2.compareTo(usableBytes1) == 0) {
                    //if the usable space is equal, compare the shard count
                    return count1.compareTo(count2);
                } else {
                    return usableBytes2.compareTo(usableBytes1);
                }
            }
        };
        Collections.sort(leftPaths, comparator);

        //4 return all paths: sorted candidates first, then the sorted rest
        NodeEnvironment.NodePath [] orderedPaths = new NodeEnvironment.NodePath[paths.length];
        // Fills slots from candidatePaths first and then from leftPaths by offset. For example,
        // with 2 candidates among 5 paths, slots 2 to 4 take leftPaths entries 0 to 2.
        for (int i = 0; i < orderedPaths.length; i++) {
            if (i < candidatePaths.size()) {
                orderedPaths[i] = candidatePaths.get(i);
            } else {
                orderedPaths[i] = leftPaths.get(i - candidatePaths.size());
            }
        }
        return orderedPaths;
    }


}
