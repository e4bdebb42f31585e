/*
 * Tests TieredShardPathSelector on a NodeEnvironment with three temporary data paths. Helpers fake
 * each path's usable space through reflection and lay out shard folders that hold a 1 KB file. The
 * tests check the preferred tier of paths where a max-size shard fits, ranked by shards of the
 * same index and then of all indices. They also check the fallback by remaining space and space
 * factor when no path fits, random and first-path tie-breaks, and custom data paths. Sharing the
 * selector's package lets the tests call and override its protected methods.
 */
package org.elasticsearch.index.shard;

import io.zennenex.plugin.ZennenexPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.mockfile.FilterFileStore;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.IndexSettingsModule;

public class TieredShardPathSelectorTests extends ESTestCase {

    private static final long MB = 1024 * 1024;

    private final Index index = new Index("logs", "logs-uuid");
    private final Index other = new Index("metrics", "metrics-uuid");

    private NodeEnvironment env(Settings extra) throws IOException {
        // The three data paths are temporary directories on one disk, which is why usableSpace
        // fakes their free space.
        Settings settings = Settings.builder().put(Environment.PATH_HOME_SETTING.getKey(), createTempDir())
            .putArray(Environment.PATH_DATA_SETTING.getKey(), createTempDir().toString(), createTempDir().toString(),
                createTempDir().toString())
            .put(extra).build();
        return new NodeEnvironment(settings, new Environment(settings));
    }

    /** Index settings as the node registers them through the plugin. */
    private IndexSettings indexSettings(Settings settings) {
        // Takes the plugin's index-scoped settings, so that index.shard.max_size and the
        // space-factor setting are registered for these index settings.
        return IndexSettingsModule.newIndexSettings(index,
            Settings.builder().put(settings).put(IndexMetaData.SETTING_INDEX_UUID, index.getUUID()).build(),
            new ZennenexPlugin(Settings.EMPTY).getSettings().stream().filter(Setting::hasIndexScope).toArray(Setting<?>[]::new));
    }

    /** Makes the path report the given usable space; the other paths of the test share the same disk. */
    private static void usableSpace(NodeEnvironment.NodePath path, long bytes) throws Exception {
        // setAccessible(true) lets reflection replace the field's value.
        Field fileStore = NodeEnvironment.NodePath.class.getField("fileStore");
        fileStore.setAccessible(true);
        // Every other call goes to the real store; only getUsableSpace is replaced.
        fileStore.set(path, new FilterFileStore(path.fileStore, "usable://") {
            @Override
            public long getUsableSpace() {
                return bytes;
            }
        });
    }

    /**
     * Each shard gets an index folder with a 1 KB segments file, so it has real bytes on disk for
     * the global size totals.
     */
    private static void shards(NodeEnvironment.NodePath path, Index index, int... ids) throws IOException {
        for (int id : ids) {
            Path dir = Files.createDirectories(path.resolve(new ShardId(index, id)).resolve(ShardPath.INDEX_FOLDER_NAME));
            Files.write(dir.resolve("segments_1"), new byte[1024]);
        }
    }

    /**
     * Worked case with 10 MB usable on every path and 3 MB per shard. paths[0] would need 4 × 3 =
     * 12 MB and does not fit. paths[1] and paths[2] tie on one shard of the index, and paths[2]
     * wins with 1 shard in all against 2.
     */
    public void testEntryPicksPathThatFitsWithFewestShardsOfIndexThenOfAll() throws Exception {
        try (NodeEnvironment env = env(Settings.EMPTY)) {
            NodeEnvironment.NodePath[] paths = env.nodePaths();
            shards(paths[0], other, 0, 1, 2);   // no shard of the index, but no room for a fourth 3 MB shard
            shards(paths[1], index, 0);
            shards(paths[1], other, 3);
            shards(paths[2], index, 1);
            for (NodeEnvironment.NodePath path : paths) {
                usableSpace(path, 10 * MB);
            }
            Map<Path, Integer> local = new HashMap<>();
            Map<Path, Tuple<Integer, BigInteger>> global = new HashMap<>();
            // Records the per-path count maps the selector builds before delegating, so the test
            // can check them.
            TieredShardPathSelector selector = new TieredShardPathSelector() {
                @Override
                protected NodeEnvironment.NodePath selectBestNodePathForShard(NodeEnvironment env, ShardId shardId,
                        IndexSettings indexSettings, long avgShardSizeInBytes, Map<Path, Integer> localCounts,
                        Map<Path, Tuple<Integer, BigInteger>> globalCounts) throws IOException {
                    local.putAll(localCounts);
                    global.putAll(globalCounts);
                    return super.selectBestNodePathForShard(env, shardId, indexSettings, avgShardSizeInBytes,
                        localCounts, globalCounts);
                }
            };
            IndexSettings indexSettings = indexSettings(Settings.builder().put("index.shard.max_size", "3mb").build());
            ShardId shardId = new ShardId(index, 2);

            ShardPath shardPath = selector.selectNewPathForShard(env, shardId, indexSettings, 0);

            assertEquals(paths[2].path, shardPath.getRootDataPath());
            assertEquals(paths[2].resolve(shardId), shardPath.getDataPath());
            assertFalse(shardPath.isCustomDataPath());
            // paths[0] is present with a count of 0 rather than missing.
            assertEquals(0, (int) local.get(paths[0].path));
            assertEquals(1, (int) local.get(paths[1].path));
            // v1 of a global entry is the shard count over all indices; v2 must reach 2048, the
            // two 1 KB segment files on paths[1].
            assertEquals(3, (int) global.get(paths[0].path).v1());
            assertEquals(2, (int) global.get(paths[1].path).v1());
            assertTrue(global.get(paths[1].path).v2().longValue() >= 2048);
            // The full ranking puts the fitting paths in preference order and the non-fitting
            // paths[0] last.
            assertArrayEquals(new NodeEnvironment.NodePath[] {paths[2], paths[1], paths[0]},
                selector.selectNodePathsForShard(env, shardId, indexSettings, 0, local, global));
        }
    }

    /**
     * A 1 GB max size fits none of the 1000, 500 and 100 MB paths, so the fallback decides.
     */
    public void testNoPathFitsFallsBackToReservedUsableSpaceAndSpaceFactor() throws Exception {
        try (NodeEnvironment env = env(Settings.EMPTY)) {
            NodeEnvironment.NodePath[] paths = env.nodePaths();
            usableSpace(paths[0], 1000 * MB);
            usableSpace(paths[1], 500 * MB);
            usableSpace(paths[2], 100 * MB);
            // Two shards of the index reserve 2 x 80 MB (1/20 of the free space) on the first path: 840 MB left.
            Map<Path, Integer> local = Collections.singletonMap(paths[0].path, 2);
            ShardId shardId = new ShardId(index, 2);
            TieredShardPathSelector selector = new TieredShardPathSelector();

            IndexSettings loose = indexSettings(Settings.builder().put("index.shard.max_size", "1gb")
                .put("index.shard.path_selector.space_factor", 0.5).build());
            // 0.5 × 840 MB = 420 MB is below the 500 MB of paths[1], which holds no shard of the
            // index and is picked. With 0.9 the bar is 756 MB, above 500 MB, and paths[0] is
            // picked.
            assertSame(paths[1], selector.selectBestNodePathForShard(env, shardId, loose, 0, local, Collections.emptyMap()));
            IndexSettings strict = indexSettings(Settings.builder().put("index.shard.max_size", "1gb")
                .put("index.shard.path_selector.space_factor", 0.9).build());
            assertSame(paths[0], selector.selectBestNodePathForShard(env, shardId, strict, 0, local, Collections.emptyMap()));
            // The strict ranking follows the space left: 840, 500, then 100 MB.
            assertArrayEquals(new NodeEnvironment.NodePath[] {paths[0], paths[1], paths[2]},
                selector.selectNodePathsForShard(env, shardId, strict, 0, local, Collections.emptyMap()));
        }
    }

    /**
     * Equal space and no counts: over 100 tries all three paths must come up. With even odds, the
     * chance of missing one is about 3 × (2/3)^100, near 7e-18.
     */
    public void testTiesInFallbackArePickedAtRandom() throws Exception {
        try (NodeEnvironment env = env(Settings.EMPTY)) {
            for (NodeEnvironment.NodePath path : env.nodePaths()) {
                usableSpace(path, 100 * MB);
            }
            IndexSettings indexSettings = indexSettings(Settings.builder().put("index.shard.max_size", "1gb").build());
            Set<NodeEnvironment.NodePath> picked = new HashSet<>();
            for (int i = 0; i < 100; i++) {
                picked.add(new TieredShardPathSelector().selectBestNodePathForShard(env, new ShardId(index, 0),
                    indexSettings, 0, Collections.emptyMap(), Collections.emptyMap()));
            }
            assertEquals(3, picked.size());
        }
    }

    /**
     * Every path has room for a 10 MB shard and none holds shards, yet the first path is expected,
     * with no random tie-break.
     */
    public void testEmptyNodeTakesFirstPathOnTies() throws Exception {
        try (NodeEnvironment env = env(Settings.EMPTY)) {
            for (NodeEnvironment.NodePath path : env.nodePaths()) {
                usableSpace(path, 100 * MB);
            }
            ShardPath shardPath = new TieredShardPathSelector().selectNewPathForShard(env, new ShardId(index, 0),
                indexSettings(Settings.builder().put("index.shard.max_size", "10mb").build()), 0);
            assertEquals(env.nodePaths()[0].path, shardPath.getRootDataPath());
        }
    }

    /**
     * Data goes under the custom path inside the shared data directory, while the shard state
     * stays on the first node path.
     */
    public void testCustomDataPathHoldsDataWithStateOnFirstPath() throws Exception {
        Path shared = createTempDir();
        try (NodeEnvironment env = env(Settings.builder().put(Environment.PATH_SHARED_DATA_SETTING.getKey(), shared).build())) {
            ShardId shardId = new ShardId(index, 0);
            ShardPath shardPath = new TieredShardPathSelector().selectNewPathForShard(env, shardId,
                indexSettings(Settings.builder().put(IndexMetaData.SETTING_DATA_PATH, shared.resolve("custom")).build()), 0);
            assertTrue(shardPath.isCustomDataPath());
            assertTrue(shardPath.getDataPath().startsWith(shared.resolve("custom")));
            assertEquals(env.nodePaths()[0].resolve(shardId), shardPath.getShardStatePath());
        }
    }
}
