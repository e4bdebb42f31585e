/*
 * Authorizes transport actions for the security layer. authorize asks deniedAction for a verdict,
 * then records exactly one audit event and answers the listener. deniedAction unwraps proxy
 * actions, lets system and scroll traffic through, and sends cluster actions to a cluster-level
 * check and index actions to an index-level check on the SecurityClient, with separate paths for
 * composite actions, index creation and dynamic mapping updates. indexNames turns a request into
 * the concrete local index names to check, using the current cluster state and the known remote
 * clusters.
 */
package io.zennenex.plugin.doorkeeper.authorization;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.CompositeIndicesRequest;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkItemRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.replication.TransportReplicationAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.RemoteClusterAware;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;

/**
 * Decides whether the current user may run an action on a request, audits the decision once and
 * answers the listener: onResponse(null) when granted, onFailure otherwise.
 */
public class AuthorizationService extends AbstractComponent {

    private static final String ALL = "ALL";
    private static final String CREATE_INDEX = "CREATE_INDEX";
    private static final String ALIASES_ACTION = "indices:admin/aliases";
    /**
     * The prefix getProxyAction puts before a wrapped action; cutting its length off recovers the
     * inner action name.
     */
    private static final String PROXY_ACTION_PREFIX = TransportActionProxy.getProxyAction("");

    /**
     * deniedAction returns null for these before any privilege lookup, so every user may run them.
     */
    private static final Set<String> SCROLL_ACTIONS = new HashSet<>(Arrays.asList(
            "indices:data/read/scroll",
            "indices:data/read/scroll/clear",
            "indices:data/read/search[clear_scroll_contexts]",
            "indices:data/read/search[phase/fetch/id/scroll]",
            "indices:data/read/search[phase/query+fetch/scroll]",
            "indices:data/read/search[phase/query/scroll]",
            "indices:data/read/search[free_context/scroll]"));

    /**
     * Granted as a whole; their indices are checked on the shard-level actions they send.
     */
    private static final Set<String> COMPOSITE_ACTIONS = new HashSet<>(Arrays.asList(
            "indices:data/read/mget",
            "indices:data/read/msearch",
            "indices:data/read/mtv",
            "indices:data/write/bulk",
            "indices:data/read/mpercolate",
            "indices:data/read/msearch/template",
            "indices:data/read/search/template",
            "indices:data/write/reindex"));

    private final SecurityContext securityContext;
    private final SecurityClient securityClient;
    private final ClusterService clusterService;
    private final AuditTrailService auditTrailService;
    private final IndexNameExpressionResolver indexNameExpressionResolver;
    /**
     * Keeps the remote cluster aliases so that search index expressions can be split into local
     * and remote parts.
     */
    private final RemoteClusters remoteClusters;
    /**
     * When set, a cluster-level CREATE_INDEX privilege is enough to create any index.
     */
    private final boolean allowCreateIndexAmongClusterPrivilege;
    /**
     * When set, the creator gets ALL on a new index as soon as the create request is authorized.
     */
    private final boolean indexCreatorAutonomy;

    public AuthorizationService(Settings settings, SecurityContext securityContext, SecurityClient securityClient,
                                ClusterService clusterService, AuditTrailService auditTrailService) {
        super(settings);
        this.securityContext = securityContext;
        this.securityClient = securityClient;
        this.clusterService = clusterService;
        this.auditTrailService = auditTrailService;
        this.indexNameExpressionResolver = new IndexNameExpressionResolver(settings);
        this.remoteClusters = new RemoteClusters(settings);
        this.remoteClusters.listenForUpdates(clusterService.getClusterSettings());
        this.allowCreateIndexAmongClusterPrivilege = SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING.get(settings);
        this.indexCreatorAutonomy = SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING.get(settings);
    }

    public void authorize(String action, TransportRequest request, ActionListener<Void> listener) {
        // Read once, so the decision and the audit event name the same user.
        final String user = securityContext.getAuthUser();
        final String deniedAction;
        try {
            deniedAction = deniedAction(user, action, request);
        } catch (Exception e) {
            auditTrailService.accessDenied(user, action, request);
            listener.onFailure(e);
            return;
        }
        if (deniedAction == null) {
            auditTrailService.accessGranted(user, action, request);
            listener.onResponse(null);
        } else {
            // The audited and reported action can differ from the requested one, e.g.
            // indices:admin/aliases when a create index request names an alias the user lacks ALL
            // on.
            auditTrailService.accessDenied(user, deniedAction, request);
            listener.onFailure(new ElasticsearchSecurityException("action [{}] is unauthorized for user [{}]",
                    RestStatus.FORBIDDEN, deniedAction, user));
        }
    }

    /**
     * Returns null when granted, else the action to report as denied. A request that carries no user
     * comes from the node itself and runs as the system user.
     */
    private String deniedAction(String user, String action, TransportRequest request) {
        // A proxy action is checked as the action it wraps, against the unwrapped request; a
        // mismatch between action and request in either direction throws, and authorize reports
        // that as denied.
        if (TransportActionProxy.isProxyAction(action)) {
            if (!TransportActionProxy.isProxyRequest(request)) {
                throw new IllegalStateException("originalRequest is not a proxy request: [" + request
                        + "] but action: [" + action + "] is a proxy action");
            }
            request = TransportActionProxy.unwrapRequest(request);
            action = action.substring(PROXY_ACTION_PREFIX.length());
        } else if (TransportActionProxy.isProxyRequest(request)) {
            throw new IllegalStateException("originalRequest is a proxy request for: ["
                    + TransportActionProxy.unwrapRequest(request) + "] but action: [" + action + "] isn't");
        }
        // Proxy unwrapping has to run first, so the scroll list and the prefix tests below see the
        // inner action name.
        if (user == null || securityContext.isSystemUser(user) || SCROLL_ACTIONS.contains(action)) {
            return null;
        }
        if (action.startsWith("cluster:")) {
            // Every cluster: action needs the ALL cluster privilege; no cluster privilege is
            // specific to one action.
            return securityClient.checkClusterAccess(user, Collections.singleton(ALL)) ? null : action;
        }
        // A user is denied any action that is neither cluster: nor indices:, for example internal:
        // actions.
        if (!action.startsWith("indices:")) {
            return action;
        }
        // A composite action whose request class does not match is a programming error, so it
        // throws rather than being denied.
        if (COMPOSITE_ACTIONS.contains(action)) {
            if (request instanceof CompositeIndicesRequest) {
                return null;
            }
            throw new IllegalStateException("Composite actions must implement CompositeIndicesRequest, "
                    + request.getClass().getSimpleName() + " doesn't");
        }
        if (request instanceof CreateIndexRequest) {
            return deniedCreateIndex(user, action, (CreateIndexRequest) request);
        }
        if (request instanceof PutMappingRequest && ((PutMappingRequest) request).getConcreteIndex() != null) {
            // a dynamic mapping update is sent for a write and takes its privileges; it names its index here and
            // no indices (which would mean all)
            Set<String> index = Collections.singleton(((PutMappingRequest) request).getConcreteIndex().getName());
            // Any of ALL, INDEX or DELETE on the concrete index suffices, because privileges sees
            // a write action.
            return securityClient.checkIndexAccess(user, index, privileges("indices:data/write/index")) ? null : action;
        }
        // An empty index set from indexNames is passed on as it is; the SecurityClient decides
        // whether it passes.
        return securityClient.checkIndexAccess(user, indexNames(request), privileges(action)) ? null : action;
    }

    /**
     * Three steps in order: the right to create (cluster CREATE_INDEX when the setting allows it,
     * otherwise CREATE_INDEX or ALL on the new name), then ALL on every requested alias, then the
     * optional grant of ALL to the creator. With no aliases the alias check is still made, on an
     * empty set.
     */
    private String deniedCreateIndex(String user, String action, CreateIndexRequest request) {
        Set<String> index = Collections.singleton(request.index());
        boolean granted = (allowCreateIndexAmongClusterPrivilege
                && securityClient.checkClusterAccess(user, Collections.singleton(CREATE_INDEX)))
                || securityClient.checkIndexAccess(user, index, new HashSet<>(Arrays.asList(CREATE_INDEX, ALL)));
        if (!granted) {
            return action;
        }
        Set<String> aliases = new HashSet<>();
        for (Alias alias : request.aliases()) {
            aliases.add(alias.name());
        }
        if (!securityClient.checkIndexAccess(user, aliases, privileges(ALIASES_ACTION))) {
            // Reported as indices:admin/aliases instead of the create action, so the audit shows
            // which step failed.
            return ALIASES_ACTION;
        }
        if (indexCreatorAutonomy) {
            // Runs inside the check, before the create action itself executes.
            securityClient.addIndexPrivilege(user, index, Collections.singleton(ALL));
        }
        return null;
    }

    /**
     * Any one of the returned privileges suffices.
     */
    private static Set<String> privileges(String action) {
        // Example: indices:data/write/delete yields {ALL, INDEX, DELETE}, while
        // indices:data/read/get yields {ALL}.
        if (action.startsWith("indices:data/write/")) {
            return new HashSet<>(Arrays.asList(ALL, "INDEX", "DELETE"));
        }
        return Collections.singleton(ALL);
    }

    private Set<String> indexNames(TransportRequest request) {
        if (request instanceof TransportReplicationAction.ConcreteShardRequest) {
            // the primary and replica actions ([p], [r]) carry the shard request
            request = ((TransportReplicationAction.ConcreteShardRequest<?>) request).getRequest();
        }
        if (request instanceof BulkShardRequest) {
            // the items name the indices the user wrote to; the shard's index may be behind an alias
            Set<String> names = new HashSet<>();
            for (BulkItemRequest item : ((BulkShardRequest) request).items()) {
                // Date math such as <logs-{now/d}> is resolved, so the check sees a concrete name.
                names.add(indexNameExpressionResolver.resolveDateMathExpression(item.index()));
            }
            return names;
        }
        if (request instanceof DocWriteRequest) {
            // a write names its index, which the write may yet create
            return Collections.singleton(indexNameExpressionResolver.resolveDateMathExpression(
                    ((DocWriteRequest<?>) request).index()));
        }
        if (request instanceof IndicesAliasesRequest) {
            // its alias actions name the indices (remove_index deletes one); the request itself names none
            Set<String> names = new HashSet<>();
            for (IndicesAliasesRequest.AliasActions actions : ((IndicesAliasesRequest) request).getAliasActions()) {
                // The expressions of each alias action are expanded against the current state with
                // that action's own options.
                names.addAll(Arrays.asList(indexNameExpressionResolver.concreteIndexNames(clusterService.state(),
                        actions.indicesOptions(), actions.indices())));
            }
            return names;
        }
        if (!(request instanceof IndicesRequest)) {
            return Collections.emptySet();
        }
        IndicesRequest indicesRequest = (IndicesRequest) request;
        String[] indices = indicesRequest.indices() == null ? new String[0] : indicesRequest.indices();
        if (indices.length == 1 && indices[0] == null) {
            // a single-shard request without an index, such as _analyze with the node's analyzers
            return Collections.emptySet();
        }
        ClusterState state = clusterService.state();
        if (request instanceof SearchRequest || request instanceof FieldCapabilitiesRequest) {
            // Example: ["remote1:logs", "local_idx"] groups into remote1 → [logs] and the local
            // group → [local_idx], and only local_idx is checked here. An expression naming an
            // existing local index or alias stays local even if it contains a colon.
            Map<String, List<String>> groups = remoteClusters.groupClusterIndices(indices,
                    index -> state.metaData().hasIndex(index) || state.metaData().hasAlias(index));
            List<String> local = groups.remove(RemoteClusterAware.LOCAL_CLUSTER_GROUP_KEY);
            // A request that names only remote indices checks an empty set.
            if (local == null && !groups.isEmpty()) {
                return Collections.emptySet();
            }
            // A search that names no index reaches this point with no groups at all and passes an
            // empty expression list on.
            indices = local == null ? new String[0] : local.toArray(new String[0]);
        }
        // Wildcards and aliases are expanded to concrete index names with the request's own
        // options, so privileges are checked index by index.
        return new HashSet<>(Arrays.asList(
                indexNameExpressionResolver.concreteIndexNames(state, indicesRequest.indicesOptions(), indices)));
    }

    /**
     * Tells remote index expressions ("cluster:index") from local ones by the configured remote
     * clusters.
     */
    private static class RemoteClusters extends RemoteClusterAware {
        /**
         * A concurrent set, because cluster settings updates can change it while requests are
         * being grouped.
         */
        private final Set<String> names = ConcurrentHashMap.newKeySet();

        RemoteClusters(Settings settings) {
            super(settings);
            // Starts with the aliases that have seeds in the node settings.
            names.addAll(buildRemoteClustersSeeds(settings).keySet());
        }

        @Override
        protected Set<String> getRemoteClusterNames() {
            return names;
        }

        @Override
        protected void updateRemoteCluster(String clusterAlias, List<InetSocketAddress> addresses) {
            // An alias whose seed list is emptied by an update is no longer treated as remote.
            if (addresses.isEmpty()) {
                names.remove(clusterAlias);
            } else {
                names.add(clusterAlias);
            }
        }
    }
}
