/*
 * Wires the plugin's parts into an Elasticsearch node: four geo and trajectory query types, a
 * fetch sub-phase, a custom geo shape mapper, settings, licence checks, transport tracing, a
 * per-index merge policy config registry and, only when security.enable is set, a Guardian-based
 * security layer. The node drives the order: Guice injection sets the licence and transport
 * service, createComponents builds the security objects, and the transport suppliers and
 * interceptors read those fields later, so they rely on createComponents having run first. Every
 * security hook tests the same setting, so with security off none of those fields is ever used.
 */
package io.zennenex.plugin;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;
import io.zennenex.elasticsearch.geo.query.function.GeoFunctionQueryBuilder;
import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionFetchSubPhase;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.relation.TrajectorySimpleRelationQueryBuilder;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.index.merge.policy.FixedSizeMergePolicyConfig;
import io.zennenex.license.es.ESFeature;
import io.zennenex.license.es.LicenseModule;
import io.zennenex.license.es.ZennenexLicense;
import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;
import io.zennenex.plugin.doorkeeper.authorization.SecurityActionFilter;
import io.zennenex.plugin.doorkeeper.authorization.SecurityTransportInterceptor;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngineFactory;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSecurityClient;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;
import io.zennenex.plugin.doorkeeper.transport.netty3.SecurityNetty3HttpServerTransport;
import io.zennenex.plugin.doorkeeper.transport.netty3.SecurityNetty3Transport;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.IpFilter;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.request.SaslNettyRequestHandler;
import io.zennenex.trace.TraceManager;
import io.zennenex.trace.TraceTransportInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.discovery.zen.MembershipAction;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.index.shard.ShardPathSelector;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.fetch.FetchSubPhase;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements ActionPlugin, MapperPlugin, NetworkPlugin, SearchPlugin {

    /**
     * The node settings given at construction; getTransports and getHttpTransports use the
     * settings parameter they are handed, which shadows this field.
     */
    protected final Settings settings;
    /**
     * Filled once by createComponents; checkDataNodeJoin reads the cluster state through it.
     * SetOnce throws if it is set a second time.
     */
    private final SetOnce<ClusterService> clusterService = new SetOnce<>();
    /**
     * Set by Guice injection; the trace interceptor's supplier tolerates its absence and then
     * yields a null local node.
     */
    private final SetOnce<TransportService> transportService = new SetOnce<>();
    /**
     * Null until checkLicense is injected, which is why close tests it.
     */
    private ZennenexLicense<ESFeature> license;
    /**
     * The security parts, created when security.enable is set.
     */
    protected SecurityContext securityContext;
    protected SecurityClient securityClient;
    /**
     * Shared by authorization, the IP filter and both secured transports, so every audit event
     * passes through one set of include, exclude and ignore rules.
     */
    protected AuditTrailService auditTrailService;
    protected AuthorizationService authorizationService;
    /**
     * Used by both secured transports; it is built in createComponents but not returned as a
     * component.
     */
    protected IpFilter ipFilter;

    /**
     * Elasticsearch creates the plugin with the node settings before it calls any of the hooks
     * below.
     */
    public ZennenexPlugin(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Collection<Module> createGuiceModules() {
        // The second module asks Guice to inject this plugin, which is what triggers checkLicense
        // and setTransportService.
        return Arrays.asList(createLicenseModule(), binder -> binder.requestInjection(this));
    }

    /**
     * The module that binds the node's licence.
     */
    protected Module createLicenseModule() {
        // Protected, so a subclass can return a different module.
        return new LicenseModule();
    }

    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> queries = new ArrayList<>();
        queries.add(geoRelationQuery());
        queries.add(geoFunctionQuery());
        queries.add(trajectorySimpleRelationQuery());
        queries.add(trajectoryFunctionQuery());
        return queries;
    }

    /**
     * geo_relation_query: documents whose geometry has a relation to a WKT shape.
     */
    private static QuerySpec<?> geoRelationQuery() {
        // Each spec gives the query name, the stream constructor used on the wire and the JSON
        // parser.
        return new QuerySpec<>(GeoRelationQueryBuilder.NAME, GeoRelationQueryBuilder::new,
                GeoRelationQueryBuilder::fromXContent);
    }

    /**
     * geo_function_query: the geo function filter.
     */
    private static QuerySpec<?> geoFunctionQuery() {
        return new QuerySpec<>(GeoFunctionQueryBuilder.NAME, GeoFunctionQueryBuilder::new,
                GeoFunctionQueryBuilder::fromXContent);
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
        // The hit field is written by the fetch sub-phase registered in getFetchSubPhases, not by
        // the query.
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
     * Takes the node's licence while the node starts: an expired licence, or security without the licensed feature,
     * stops the start.
     */
    @Inject
    @SuppressWarnings("unchecked")
    public void checkLicense(ZennenexLicense license) {
        // The raw-typed parameter goes into the ESFeature-typed field; that is the unchecked
        // assignment the annotation suppresses.
        this.license = license;
        this.license.isLicenseExpired();
        if (SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            this.license.checkFeature(ESFeature.ES_GUARDIAN);
        }
    }

    /**
     * The node's transport service, which knows the local node that transport tracing records.
     */
    @Inject
    public void setTransportService(TransportService transportService) {
        // SetOnce rejects a second injection.
        this.transportService.set(transportService);
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Every setting the plugin reads has to be listed here, or the node refuses it at startup
        // as unknown.
        return Arrays.asList(
            // doorkeeper security
            SecuritySetting.SECURITY_ENABLE_SETTING, SecuritySetting.KERBEROS_PRINCIPAL_SETTING,
            SecuritySetting.KEYTAB_FILE_SETTING, SecuritySetting.GUARDIAN_CONF_SETTING,
            SecuritySetting.AUDIT_ENABLE_SETTING, SecuritySetting.INCLUDE_EVENT_SETTING,
            SecuritySetting.EXCLUDE_EVENT_SETTING, SecuritySetting.INCLUDE_REQUEST_BODY_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_USERS_SETTING, SecuritySetting.FILTER_POLICY_IGNORE_INDICES_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_REQUESTS_SETTING, SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING,
            SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING, SecuritySetting.IP_FILTER_CONF_SETTING,
            SecuritySetting.GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING,
            SecuritySetting.GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING,
            SecuritySetting.GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING, SecuritySetting.INDEX_CREATOR_SETTING,
            SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING,
            SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING,
            // tiered shard path selection
            ShardPathSelector.INDEX_SHARD_MAX_SIZE_SETTING,
            ShardPathSelector.INDEX_SHARD_PATH_SELECTOR_SPACE_FACTOR_SETTING,
            // fixed-size merge policy
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_MAX_MERGE_AT_ONCE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_FIXED_SEGMENT_SIZE_SETTING,
            FixedSizeMergePolicyConfig.INDEX_MERGE_POLICY_EXTEND_TUNING_RATIO_SETTING);
    }

    @Override
    public Settings additionalSettings() {
        // Without security no transport settings are added and the node keeps its default
        // transports.
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Settings.EMPTY;
        }
        // Merges the extra transport and HTTP settings that SecuritySetting derives from the node
        // settings.
        return Settings.builder().put(SecuritySetting.addTransportSettings(settings))
                .put(SecuritySetting.addHttpTransportSettings(settings)).build();
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry) {
        // Stored before the security test, so the licence join check has the cluster service
        // whether or not security is on.
        this.clusterService.set(clusterService);
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            // With security off none of the security fields is set, and every later hook that uses
            // them tests this same setting first.
            return Collections.emptyList();
        }
        // Example: a principal "es/node1@REALM" splits on "/" and "@" into es, node1 and REALM;
        // only es goes to SecurityContext, while the full principal is kept under
        // SERVICE_PRINCIPAL. A principal without either character is used whole.
        String principal = SecuritySetting.KERBEROS_PRINCIPAL_SETTING.get(settings);
        // the nodes authenticate each other as the primary of the service principal, e.g. "es"
        securityContext = new SecurityContext(settings, principal.split("[/@]")[0],
                Collections.singletonMap(GuardianSaslEngine.SERVICE_PRINCIPAL, principal), threadPool.getThreadContext());
        // The node's config directory; both the Guardian conf file and the IP filter file are
        // resolved under it.
        Environment environment = new Environment(settings);
        try {
            securityClient = new GuardianSecurityClient(settings,
                    environment.configFile().resolve(SecuritySetting.GUARDIAN_CONF_SETTING.get(settings)));
        } catch (GuardianClientException e) {
            // A client that cannot start aborts the node start instead of leaving the node running
            // without security.
            throw new IllegalStateException("cannot start the Guardian security client", e);
        }
        // Created before authorization and the IP filter because both write their events to it.
        auditTrailService = new AuditTrailService(settings, clusterService.getClusterSettings());
        authorizationService = new AuthorizationService(settings, securityContext, securityClient, clusterService,
                auditTrailService);
        ipFilter = new IpFilter(settings, environment.configFile().resolve(SecuritySetting.IP_FILTER_CONF_SETTING.get(settings)),
                clusterService.getClusterSettings(), auditTrailService);
        // Returned objects become Guice-injectable components; ipFilter is not among them and is
        // reached only through this plugin's field.
        return Arrays.asList(securityContext, securityClient, auditTrailService, authorizationService);
    }

    /**
     * The licence's join check, security's authorization of shard-level and internal actions (when security.enable
     * is set), and transport tracing (the span log receiver, once per JVM, and the interceptor that traces the node's
     * transport requests). Tracing comes last, so that it sees a request first.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        TraceManager.initializeTraceManager();
        List<TransportInterceptor> interceptors = new ArrayList<>();
        // The first interceptor wraps only the discovery join handler and runs the licence node
        // count before the real handler; every other action keeps its handler unchanged.
        interceptors.add(new TransportInterceptor() {
            @Override
            public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
                                                                                            boolean forceExecution,
                                                                                            TransportRequestHandler<T> handler) {
                if (MembershipAction.DISCOVERY_JOIN_ACTION_NAME.equals(action) == false) {
                    return handler;
                }
                return (request, channel) -> {
                    // If the check throws, messageReceived is never reached, so the join is not
                    // processed.
                    checkDataNodeJoin(request);
                    handler.messageReceived(request, channel);
                };
            }
        });
        if (SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            // Takes authorizationService as createComponents left it, so createComponents must
            // already have run.
            interceptors.add(new SecurityTransportInterceptor(authorizationService, threadContext));
        }
        // The supplier is evaluated for each request, so the local node appears once
        // setTransportService has been injected.
        interceptors.add(new TraceTransportInterceptor(threadContext,
            () -> transportService.get() == null ? null : transportService.get().getLocalNode()));
        return interceptors;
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
        // TransportRequest.writeTo writes the parent task id first, so it is read and dropped
        // before the DiscoveryNode is read.
        TaskId.readFromStream(in);
        DiscoveryNode joiningNode = new DiscoveryNode(in);
        // Master-only and coordinating nodes join without a licence count; only data nodes are
        // counted.
        if (joiningNode.isDataNode()) {
            int dataNodes = 0;
            // The joining node is left out, so a node that rejoins while still listed is not
            // counted twice. Example: two other data nodes plus the joiner already listed gives 2.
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
        // A licence exists to close only after checkLicense has run.
        if (license != null) {
            license.closeLicense();
        }
    }

    /**
     * The custom-index geo field (geometry storage).
     */
    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        // Registers the field type under CONTENT_TYPE so that mappings can name it.
        return Collections.singletonMap(CustomIndexGeoShapeFieldMapper.CONTENT_TYPE,
                new CustomIndexGeoShapeFieldMapper.TypeParser());
    }

    /**
     * Fixed-size merge policy: one FixedSizeMergePolicyConfig per index service of the JVM, keyed by
     * its IndexSettings, which its shards share.
     */
    private static final Map<IndexSettings, FixedSizeMergePolicyConfig> FIXED_SIZE_MERGE_POLICY_CONFIGS = new ConcurrentHashMap<>();

    /**
     * Returns null for an index whose service has not been created yet or has already been
     * removed.
     */
    public static FixedSizeMergePolicyConfig getFixedSizeMergePolicyConfig(IndexSettings indexSettings) {
        return FIXED_SIZE_MERGE_POLICY_CONFIGS.get(indexSettings);
    }

    /**
     * Builds the index's FixedSizeMergePolicyConfig with the index and follows the updates of its
     * settings.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        // One holder per index module, shared by the listener and the three update consumers
        // below.
        SetOnce<FixedSizeMergePolicyConfig> config = new SetOnce<>();
        indexModule.addIndexEventListener(new IndexEventListener() {
            @Override
            public void afterIndexCreated(IndexService indexService) {
                IndexSettings indexSettings = indexService.getIndexSettings();
                // The config needs the created IndexService's settings, so it is built here rather
                // than when the module is set up.
                config.set(new FixedSizeMergePolicyConfig(
                    Loggers.getLogger(FixedSizeMergePolicyConfig.class, indexSettings.getSettings(), indexService.index()), indexSettings));
                // Published so that getFixedSizeMergePolicyConfig can find it from the index's
                // settings.
                FIXED_SIZE_MERGE_POLICY_CONFIGS.put(indexSettings, config.get());
            }

            @Override
            public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndexRemovalReason reason) {
                // Removing the entry keeps the static map from holding configs of deleted or
                // closed indices.
                FIXED_SIZE_MERGE_POLICY_CONFIGS.remove(indexSettings);
            }
        });
        // Updates go to whichever config afterIndexCreated stored; updates that arrive before that
        // are dropped by toConfig.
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
        // The holder is read when an update arrives, not when the consumer is made, because no
        // config exists yet while onIndexModule runs.
        return value -> {
            if (config.get() != null) {
                setter.accept(config.get(), value);
            }
        };
    }

    @Override
    public List<Class<? extends ActionFilter>> getActionFilters() {
        // Registered by class only when security is on; Guice constructs it.
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(SecurityActionFilter.class);
    }

    @Override
    public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool, BigArrays bigArrays,
            CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry,
            NetworkService networkService) {
        // The supplier runs later, when the node builds its transport, and reads securityContext,
        // auditTrailService and ipFilter from the fields that createComponents set.
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(SecuritySetting.NETTY_TRANSPORT_NAME, () -> new SecurityNetty3Transport(settings,
                threadPool, networkService, bigArrays, namedWriteableRegistry, circuitBreakerService,
                new GuardianSaslEngineFactory(settings, securityContext), new SaslNettyRequestHandler(auditTrailService),
                securityContext, auditTrailService, ipFilter));
    }

    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(Settings settings, ThreadPool threadPool,
            BigArrays bigArrays, CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry,
            NamedXContentRegistry xContentRegistry, NetworkService networkService, HttpServerTransport.Dispatcher dispatcher) {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyMap();
        }
        // Unlike the node transport, it also receives securityClient but no SASL engine factory.
        return Collections.singletonMap(SecuritySetting.NETTY_HTTP_TRANSPORT_NAME, () -> new SecurityNetty3HttpServerTransport(
                settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher, securityContext, securityClient,
                auditTrailService, ipFilter));
    }
}

