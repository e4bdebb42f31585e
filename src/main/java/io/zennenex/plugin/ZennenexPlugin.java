package io.zennenex.plugin;

import io.zennenex.license.es.ESFeature;
import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;
import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionFetchSubPhase;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.relation.TrajectorySimpleRelationQueryBuilder;
import io.zennenex.license.es.LicenseModule;
import io.zennenex.license.es.ZennenexLicense;

import java.io.IOException;
import io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig;
import io.zennenex.trace.TraceManager;
import io.zennenex.trace.TraceTransportInterceptor;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.discovery.zen.MembershipAction;
import org.elasticsearch.index.shard.ShardPathSelector;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.search.fetch.FetchSubPhase;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements MapperPlugin, NetworkPlugin, SearchPlugin {

    protected final Settings settings;
    private final SetOnce<ClusterService> clusterService = new SetOnce<>();
    private ZennenexLicense<ESFeature> license;

    public ZennenexPlugin(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Collection<Module> createGuiceModules() {
        return Arrays.asList(createLicenseModule(), binder -> binder.requestInjection(this));
    }

    /**
     * The module that binds the node's licence.
     */
    protected Module createLicenseModule() {
        return new LicenseModule();
    }

    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> queries = new ArrayList<>();
        queries.add(geoRelationQuery());
        queries.add(trajectorySimpleRelationQuery());
        queries.add(trajectoryFunctionQuery());
        return queries;
    }

    /**
     * geo_relation_query: documents whose geometry has a relation to a WKT shape.
     */
    private static QuerySpec<?> geoRelationQuery() {
        return new QuerySpec<>(GeoRelationQueryBuilder.NAME, GeoRelationQueryBuilder::new,
                GeoRelationQueryBuilder::fromXContent);
    }

    /**
     * trajectory_simple_relation_query: trajectories (path + times) with a relation to a polygon in a time window.
     */
    private static QuerySpec<?> trajectorySimpleRelationQuery() {
        return new QuerySpec<>(TrajectorySimpleRelationQueryBuilder.NAME, TrajectorySimpleRelationQueryBuilder::new,
                TrajectorySimpleRelationQueryBuilder::fromXContent);
    }

    /**
     * trajectory_function_query: a trajectory function whose value each hit gets as a hit field.
     */
    private static QuerySpec<?> trajectoryFunctionQuery() {
        return new QuerySpec<>(TrajectoryFunctionQueryBuilder.NAME, TrajectoryFunctionQueryBuilder::new,
                TrajectoryFunctionQueryBuilder::fromXContent);
    }

    /**
     * Trajectory functions: the hit fields of each trajectory_function_query.
     */
    @Override
    public List<FetchSubPhase> getFetchSubPhases(FetchPhaseConstructionContext context) {
        return Collections.singletonList(new TrajectoryFunctionFetchSubPhase());
    }

    /**
     * Takes the node's licence while the node starts: an expired licence stops the start.
     */
    @Inject
    @SuppressWarnings("unchecked")
    public void checkLicense(ZennenexLicense license) {
        this.license = license;
        this.license.isLicenseExpired();
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry) {
        this.clusterService.set(clusterService);
        return Collections.emptyList();
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(
            // tiered shard path selection
            ShardPathSelector.INDEX_SHARD_MAX_SIZE_SETTING,
            ShardPathSelector.INDEX_SHARD_PATH_SELECTOR_SPACE_FACTOR_SETTING,
            // fixed-size merge policy
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING);
    }

    /**
     * The licence's join check, and transport tracing (the span log receiver, once per JVM, and the interceptor that
     * traces the node's transport requests). Tracing comes last, so that it sees a request first.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        TraceManager.initializeTraceManager();
        return Arrays.asList(new TransportInterceptor() {
            @Override
            public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
                                                                                            boolean forceExecution,
                                                                                            TransportRequestHandler<T> handler) {
                if (MembershipAction.DISCOVERY_JOIN_ACTION_NAME.equals(action) == false) {
                    return handler;
                }
                return (request, channel) -> {
                    checkDataNodeJoin(request);
                    handler.messageReceived(request, channel);
                };
            }
        }, new TraceTransportInterceptor(threadContext,
            () -> clusterService.get() == null ? null : clusterService.get().state().nodes().getLocalNode()));
    }

    /**
     * On the master, a data node that asks to join is counted against the licence: the data nodes already in the
     * cluster are passed to checkNodeNumber, whose refusal refuses the join.
     */
    private void checkDataNodeJoin(TransportRequest joinRequest) throws IOException {
        // the join request keeps its node to itself: read it back from the request's wire form
        BytesStreamOutput out = new BytesStreamOutput();
        joinRequest.writeTo(out);
        StreamInput in = out.bytes().streamInput();
        TaskId.readFromStream(in);
        DiscoveryNode joiningNode = new DiscoveryNode(in);
        if (joiningNode.isDataNode()) {
            int dataNodes = 0;
            for (DiscoveryNode node : clusterService.get().state().nodes().getDataNodes().values().toArray(DiscoveryNode.class)) {
                if (node.getId().equals(joiningNode.getId()) == false) {
                    dataNodes++;
                }
            }
            license.checkNodeNumber(dataNodes);
        }
    }

    @Override
    public void close() throws IOException {
        if (license != null) {
            license.closeLicense();
        }
    }

    /**
     * The custom-index geo field (geometry storage).
     */
    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        return Collections.singletonMap(CustomIndexGeoShapeFieldMapper.CONTENT_TYPE,
                new CustomIndexGeoShapeFieldMapper.TypeParser());
    }

    /**
     * Fixed-size merge policy: one FixedSizeMergePolicyConfig per index service of the JVM, keyed by
     * its IndexSettings, which its shards share.
     */
    private static final Map<IndexSettings, FixedSizeMergePolicyConfig> FIXED_SIZE_MERGE_POLICY_CONFIGS = new ConcurrentHashMap<>();

    public static FixedSizeMergePolicyConfig getFixedSizeMergePolicyConfig(IndexSettings indexSettings) {
        return FIXED_SIZE_MERGE_POLICY_CONFIGS.get(indexSettings);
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
