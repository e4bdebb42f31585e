/*
 * For each data path of the node, gathers how many shards of the new shard's index and of all
 * indices it holds, and how many bytes their files take, then hands these to a subclass that picks
 * the path. A custom data path bypasses this: nothing is counted and the subclass is not asked.
 * The chosen node path, resolved with the shard id, becomes both the data path and the state path
 * of the returned ShardPath.
 */
package org.elasticsearch.index.shard;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.IndexSettings;

/**
 * ShardPathSelector chooses the data path of a new shard on a node with several data paths.
 *
 * Elasticsearch picks the path itself (ShardPath.selectNewPathForShard) and offers no hook for it, so
 * {@link #selectNewPathForShard} is the entry that a node's shard creation calls instead.
 */
public abstract class ShardPathSelector {

    /** The largest size a shard of the index is expected to reach. */
    public static final Setting<ByteSizeValue> INDEX_SHARD_MAX_SIZE_SETTING =
        Setting.byteSizeSetting("index.shard.max_size", new ByteSizeValue(50, ByteSizeUnit.GB), Property.IndexScope);

    /** Share of the best path's usable space that another path needs to stay a candidate, clamped to [0, 1]. */
    public static final Setting<Double> INDEX_SHARD_PATH_SELECTOR_SPACE_FACTOR_SETTING =
        new Setting<>("index.shard.path_selector.space_factor", "0.8", Double::parseDouble, Property.IndexScope);

    /**
     * Returns the path of a new shard. A custom data path holds the data, with the state on the first node
     * path; otherwise the selector picks the node path from the shards and bytes found on each one.
     */
    public ShardPath selectNewPathForShard(NodeEnvironment env, ShardId shardId, IndexSettings indexSettings,
                                           long avgShardSizeInBytes) throws IOException {
        // Returns before any directory is scanned, so subclasses are never consulted for indices
        // with a custom data path.
        if (indexSettings.hasCustomDataPath()) {
            return new ShardPath(true, env.resolveCustomLocation(indexSettings, shardId),
                env.nodePaths()[0].resolve(shardId), shardId);
        }
        // Both maps are keyed by NodePath.path, and every node path gets an entry, with zeros when
        // it holds no shards.
        Map<Path, Integer> localDataPathToShardCount = new HashMap<>();
        Map<Path, Tuple<Integer, BigInteger>> globalDataPathToShardCountAndSize = new HashMap<>();
        for (NodeEnvironment.NodePath nodePath : env.nodePaths()) {
            int localCount = 0;
            int globalCount = 0;
            long bytes = 0;
            for (String indexFolder : env.availableIndexFoldersForPath(nodePath)) {
                // Only subdirectories whose whole name is digits count as shards, so "0" and "12"
                // count while "_state" does not.
                try (DirectoryStream<Path> shardDirs = Files.newDirectoryStream(nodePath.indicesPath.resolve(indexFolder),
                        dir -> Files.isDirectory(dir) && dir.getFileName().toString().matches("\\d+"))) {
                    for (Path shardDir : shardDirs) {
                        // Every shard of every index counts toward the global count; the local
                        // count takes only folders named by this shard's index UUID.
                        globalCount++;
                        if (indexFolder.equals(shardId.getIndex().getUUID())) {
                            localCount++;
                        }
                        // A shard's size is the sum of all regular files below its directory,
                        // walked recursively; the stream is closed to release directory handles.
                        // An IOException while walking propagates out of this method.
                        try (Stream<Path> files = Files.walk(shardDir)) {
                            bytes += files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
                        }
                    }
                }
            }
            localDataPathToShardCount.put(nodePath.path, localCount);
            // Example: a path holding shards 0 and 1 of this index and shard 0 of another, 3 GB in
            // all, maps to local 2 and global (3, 3 GB).
            globalDataPathToShardCountAndSize.put(nodePath.path, new Tuple<>(globalCount, BigInteger.valueOf(bytes)));
        }
        // The subclass returns a node path, and resolving the shard id gives that path's directory
        // for the shard; avgShardSizeInBytes is passed through unchanged.
        Path statePath = selectBestNodePathForShard(env, shardId, indexSettings, avgShardSizeInBytes,
            localDataPathToShardCount, globalDataPathToShardCountAndSize).resolve(shardId);
        // false marks a node path rather than a custom one; the same directory serves as both the
        // state path and the data path.
        return new ShardPath(false, statePath, statePath, shardId);
    }

    /**
     * Picks one data path for the shard, from the shard count of this index on each path and the shard
     * count and bytes of all indices on each path.
     */
    protected abstract NodeEnvironment.NodePath selectBestNodePathForShard(NodeEnvironment env,
                                                                           ShardId shardId,
                                                                           IndexSettings indexSettings,
                                                                           long avgShardSizeInBytes,
                                                                           Map<Path, Integer> localDataPathToShardCount,
                                                                           Map<Path, Tuple<Integer, BigInteger>> globalDataPathToShardCountAndSize) throws IOException;

    /**
     * Returns all data paths of the node, the preferred one first.
     */
    protected abstract NodeEnvironment.NodePath[] selectNodePathsForShard(NodeEnvironment env,
                                                                          ShardId shardId,
                                                                          IndexSettings indexSettings,
                                                                          long avgShardSizeInBytes,
                                                                          Map<Path, Integer> localDataPathToShardCount,
                                                                          Map<Path, Tuple<Integer, BigInteger>> globalDataPathToShardCountAndSize) throws IOException;
}
