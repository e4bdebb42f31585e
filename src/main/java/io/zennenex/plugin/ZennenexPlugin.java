package io.zennenex.plugin;

import io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig;
import io.zennenex.license.es.LicenseModule;
import io.zennenex.trace.TraceManager;
import io.zennenex.trace.TraceTransportInterceptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements NetworkPlugin {

    @Override
    public Collection<Module> createGuiceModules() {
        return Collections.singletonList(createLicenseModule());
    }

    /**
     * The module that binds the node's licence.
     */
    protected Module createLicenseModule() {
        return new LicenseModule();
    }

    /**
     * The node's cluster service, which knows the local node that transport tracing records.
     */
    private final SetOnce<ClusterService> clusterService = new SetOnce<>();

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry) {
        this.clusterService.set(clusterService);
        return Collections.emptyList();
    }

    /**
     * Transport tracing: the span log receiver, once per JVM, and the interceptor that traces the
     * node's transport requests.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        TraceManager.initializeTraceManager();
        return Collections.singletonList(new TraceTransportInterceptor(threadContext,
            () -> clusterService.get() == null ? null : clusterService.get().state().nodes().getLocalNode()));
    }

    /**
     * Fixed-size merge policy: one FixedSizeMergePolicyConfig per index service of the JVM, keyed by
     * its IndexSettings, which its shards share.
     */
    private static final Map<IndexSettings, FixedSizeMergePolicyConfig> FIXED_SIZE_MERGE_POLICY_CONFIGS = new ConcurrentHashMap<>();

    public static FixedSizeMergePolicyConfig getFixedSizeMergePolicyConfig(IndexSettings indexSettings) {
        return FIXED_SIZE_MERGE_POLICY_CONFIGS.get(indexSettings);
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING);
    }

    /**
     * Builds the index's FixedSizeMergePolicyConfig with the index and follows the updates of its
     * settings.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        SetOnce<FixedSizeMergePolicyConfig> config = new SetOnce<>();
        indexModule.addIndexEventListener(new IndexEventListener() {
            @Override
            public void afterIndexCreated(IndexService indexService) {
                IndexSettings indexSettings = indexService.getIndexSettings();
                config.set(new FixedSizeMergePolicyConfig(
                    Loggers.getLogger(FixedSizeMergePolicyConfig.class, indexSettings.getSettings(), indexService.index()), indexSettings));
                FIXED_SIZE_MERGE_POLICY_CONFIGS.put(indexSettings, config.get());
            }

            @Override
            public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndexRemovalReason reason) {
                FIXED_SIZE_MERGE_POLICY_CONFIGS.remove(indexSettings);
            }
        });
        indexModule.addSettingsUpdateConsumer(FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING,
            toConfig(config, FixedSizeMergePolicyConfig::setMaxMergesAtOnce));
        indexModule.addSettingsUpdateConsumer(FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING,
            toConfig(config, FixedSizeMergePolicyConfig::setFixedSizeSegment));
        indexModule.addSettingsUpdateConsumer(FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING,
            toConfig(config, FixedSizeMergePolicyConfig::setTuningRatio));
    }

    /**
     * An index service that is only made to check new metadata is never created, so it has no
     * config to update.
     */
    private static <T> Consumer<T> toConfig(SetOnce<FixedSizeMergePolicyConfig> config, BiConsumer<FixedSizeMergePolicyConfig, T> setter) {
        return value -> {
            if (config.get() != null) {
                setter.accept(config.get(), value);
            }
        };
    }
}
