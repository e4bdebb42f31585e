/*
 * Unit tests for AuthorizationService, driven through its callback-style authorize method. Each
 * test puts a user name into the SecurityContext and records users and privileges in the static
 * store of MockSecurityClient. The test then calls the authorize helper, which passes a
 * PlainActionFuture and blocks on it. The future's callbacks check that the audit trail mock got
 * exactly one grant or one denial. setup builds a new service for every test over a mocked cluster
 * service with five local indices and randomized security settings, and clean empties the shared
 * static store afterwards.
 */
package io.zennenex.plugin.doorkeeper.unit.authorization;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock.MockSecurityClient;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;
import io.zennenex.plugin.doorkeeper.unit.util.action.MockIndicesRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.elasticsearch.Version;
import org.elasticsearch.action.CompositeIndicesRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkItemRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkTestUtils;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.action.termvectors.MultiTermVectorsRequest;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportRequest;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;

import static io.zennenex.plugin.doorkeeper.unit.util.index.IndexBuilderUtils.indexBuilder;
import static io.zennenex.plugin.doorkeeper.util.SecurityAssertUtils.assertThrowsAuthorizationException;
import static io.zennenex.plugin.doorkeeper.util.SecurityAssertUtils.assertThrowsIllegalStateException;
import static io.zennenex.plugin.doorkeeper.util.SecurityAssertUtils.assertThrowsIndexNotFoundException;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/**
 * Extends ESTestCase for its random helpers (randomIntBetween, randomBoolean) and its logger, so
 * each run can draw different shard counts, settings and composite actions.
 */
public class AuthorizationServiceTests extends ESTestCase {

    /**
     * Randomized in setup; testCreateIndexWithOrWithoutClusterCreateIndexSetting and
     * testCreateIndexThenQueryWithOrWithoutCreatorIsAdminSetting read it back to choose which
     * outcome to expect.
     */
    private Settings settings;
    private ClusterService clusterService;
    /**
     * A real ThreadContext rather than a mock, so values stored by the security context persist
     * within a test and stashContext can give a block a fresh context.
     */
    private ThreadContext threadContext;
    private ThreadPool threadPool;
    private SecurityContext securityContext;
    private SecurityClient securityClient;
    /**
     * Rebuilt in each setup call, so nothing carries over between tests through the service
     * instance itself.
     */
    private AuthorizationService authorizationService;
    /**
     * Mockito mock that the authorize helper's callbacks verify against, expecting exactly one
     * accessGranted or accessDenied per call.
     */
    private AuditTrailService auditTrailService;

    @Before
    public void setup() {
        // Created before the service because it is passed to the AuthorizationService constructor
        // below.
        auditTrailService = mock(AuditTrailService.class);
        // The same settings serve as node settings and as index settings for the metadata below,
        // so index.version.created is required. The search.remote.other_cluster.seeds entry
        // registers a remote cluster alias named other_cluster, which the remote search tests rely
        // on. Both security settings are coin flips, so across runs each branch of the two
        // setting-dependent tests gets exercised.
        settings = Settings.builder()
                .put("index.version.created", Version.CURRENT)
                .put("index.number_of_shards", randomIntBetween(1, 2))
                .put("index.number_of_replicas", randomIntBetween(0, 1))
                .put("search.remote.other_cluster.seeds", "localhost:9999")
                .put(SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING.getKey(), randomBoolean())
                .put(SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING.getKey(), randomBoolean())
                .build();
        // The mocked cluster service returns these settings, so any code that asks it for cluster
        // settings sees the other_cluster seed and the randomized values.
        ClusterSettings clusterSettings = new ClusterSettings(settings, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS);
        clusterService = mock(ClusterService.class);
        when(clusterService.getClusterSettings()).thenReturn(clusterSettings);

        // The mocked thread pool hands out this same context, so anything reaching the context
        // through the pool shares state with securityContext.
        threadContext = new ThreadContext(settings);
        threadPool = mock(ThreadPool.class);
        when(threadPool.getThreadContext()).thenReturn(threadContext);

        // Built on threadContext, which several tests stash between scenarios before setting the
        // user again.
        securityContext = new SecurityContext(settings, "es", Collections.emptyMap(), threadContext);
        securityClient = new MockSecurityClient();
        authorizationService = new AuthorizationService(settings, securityContext, securityClient, clusterService, auditTrailService);

        // Only metaData is stubbed on the mocked state. It holds five indices: local_index,
        // wildcard_1, index_b, index_c and concrete-index. Names such as does_not_exist, a,
        // alias-1 and alias-2 are absent, and wildcard_* matches only wildcard_1.
        ClusterState state = mock(ClusterState.class);
        when(clusterService.state()).thenReturn(state);
        final MetaData metaData = MetaData.builder()
                .put(indexBuilder("local_index").settings(settings))
                .put(indexBuilder("wildcard_1").settings(settings))
                .put(indexBuilder("index_b").settings(settings))
                .put(indexBuilder("index_c").settings(settings))
                .put(indexBuilder("concrete-index").settings(settings))
                .build();
        when(state.metaData()).thenReturn(metaData);
    }

    @After
    public void clean() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // The MockSecurityClient methods used in these tests are static, so without this step
        // users and privileges granted in one test would stay visible in the next.
        MockSecurityClient.clean();
    }

    /**
     * Default path: audit checking on, and a denial is expected under the same action name.
     */
    private void authorize(String action, TransportRequest request) {
        authorize(action, request, true);
    }

    /**
     * Used by tests that pass false to skip audit verification, for example the system user test.
     */
    private void authorize(String action, TransportRequest request, boolean logCheckOn) {
        authorize(action, action, request, logCheckOn);
    }

    /**
     * failedAction is the action name the denial must be audited under. It differs from action
     * only in testCreateIndexWithAliasWithoutPermissions, where creating index a with alias a2 is
     * denied under indices:admin/aliases.
     */
    private void authorize(String action, String failedAction, final TransportRequest request, final boolean logCheckOn) {
        PlainActionFuture future = new PlainActionFuture() {
            @Override
            public void onResponse(Object result) {
                // verifyNoMoreInteractions makes the check exact: a grant must be the only audit
                // call, so a stray extra grant or a denial logged alongside it fails the test.
                if (logCheckOn) {
                    verify(auditTrailService).accessGranted(securityContext.getAuthUser(), action, request);
                    verifyNoMoreInteractions(auditTrailService);
                }
                super.onResponse(result);
            }

            @Override
            public void onFailure(Exception e) {
                if (logCheckOn) {
                    // A failure must be recorded as exactly one denial for the current user, with
                    // failedAction and the very request passed in.
                    verify(auditTrailService).accessDenied(securityContext.getAuthUser(), failedAction, request);
                    verifyNoMoreInteractions(auditTrailService);
                }
                super.onFailure(e);
            }
        };
        authorizationService.authorize(action, request, future);
        // actionGet waits for completion and rethrows the exception given to onFailure, which is
        // how the assertThrows helpers observe a denial.
        future.actionGet();
    }

    /**
     * Registers the user with no privileges. Tests that grant nothing therefore expect denial,
     * except for the remote, composite, scroll, system and analyze cases.
     */
    private void mockAuthentication(String username, String password) {
        securityContext.putAuthUser(username);
        MockSecurityClient.addOrUpdateUser(username, password);
    }

    /**
     * Draws one of eight composite action names with a matching request. Cases 0 to 3 use real
     * request types that each hold one sub-request; cases 4 to 7 use the empty marker class below.
     * testCompositeActionsMustImplementCompositeIndicesRequest keeps only the action name.
     */
    private static Tuple<String, TransportRequest> randomCompositeRequest() {
        switch (randomIntBetween(0, 7)) {
            case 0:
                return Tuple.tuple("indices:data/read/mget", new MultiGetRequest().add("index", "type", "id"));
            case 1:
                return Tuple.tuple("indices:data/read/msearch", new MultiSearchRequest().add(new SearchRequest()));
            case 2:
                return Tuple.tuple("indices:data/read/mtv", new MultiTermVectorsRequest().add("index", "type", "id"));
            case 3:
                return Tuple.tuple("indices:data/write/bulk", new BulkRequest().add(new DeleteRequest("index", "type", "id")));
            case 4:
                return Tuple.tuple("indices:data/read/mpercolate", new MockCompositeIndicesRequest());
            case 5:
                return Tuple.tuple("indices:data/read/msearch/template", new MockCompositeIndicesRequest());
            case 6:
                return Tuple.tuple("indices:data/read/search/template", new MockCompositeIndicesRequest());
            case 7:
                return Tuple.tuple("indices:data/write/reindex", new MockCompositeIndicesRequest());
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Carries nothing but the CompositeIndicesRequest marker. It serves the actions for which no
     * concrete request object is built here.
     */
    private static class MockCompositeIndicesRequest extends TransportRequest implements CompositeIndicesRequest {
    }

    /**
     * The system user passes for cluster, indices and internal actions alike, even with a mock
     * request naming no indices. Audit checking is off for these calls.
     */
    public void testActionsSystemUserIsAuthorized() {
        TransportRequest request = mock(TransportRequest.class);
        securityContext.putSystemUser();
        authorize("cluster:whatever", request, false);
        authorize("indices:whatever", request, false);

        authorize("internal:whatever", request, false);
    }

    /**
     * A user with no privileges is denied an indices action on an existing local index, and the
     * exception names both the action and the user.
     */
    public void testNoPermissionCausesDenial() {
        SearchRequest request = new SearchRequest();
        request.indices("local_index");
        mockAuthentication("test_user", "123456");
        assertThrowsAuthorizationException(() -> authorize("indices:whatever", request), "indices:whatever", "test_user");
    }

    /**
     * Every expression targets a remote cluster (other_cluster directly or through *_cluster and
     * other_*), so no local index privilege is needed and the search is granted and audited.
     */
    public void testUserWithNoPermissionCanPerformRemoteSearch() {
        SearchRequest request = new SearchRequest();
        request.indices("other_cluster:index1", "*_cluster:index2", "other_cluster:other_*");
        mockAuthentication("test_user", "123456");
        authorize("indices:data/read/search", request);
    }

    /**
     * no_such_cluster is not a configured remote alias, so the expected failure is
     * IndexNotFoundException rather than a remote forward or an authorization denial.
     */
    public void testUserWithNoPermissionCannotPerformLocalSearch() {
        SearchRequest request = new SearchRequest();
        request.indices("no_such_cluster:index");
        mockAuthentication("test_user", "123456");
        assertThrowsIndexNotFoundException(() -> authorize("indices:data/read/search", request));
    }

    /**
     * local_index and wildcard_* (matching wildcard_1) are local, so even with remote expressions
     * present the local part needs privileges the user lacks, and the search is denied.
     */
    public void testUserWithNoPermissionCannotPerformMultiClusterSearch() {
        SearchRequest request = new SearchRequest();
        request.indices(
                "local_index",
                "wildcard_*",
                "other_cluster:remote_index",
                "*:foo?"
        );
        mockAuthentication("test_user", "123456");
        assertThrowsAuthorizationException(() -> authorize("indices:data/read/search", request), "indices:data/read/search", "test_user");
    }

    /**
     * Although other_cluster is a configured remote, a delete index request expects
     * IndexNotFoundException, so the prefixed names are not accepted as remote here.
     */
    public void testRemoteIndicesOnlyWorkWithApplicableRequestTypes() {
        DeleteIndexRequest request = new DeleteIndexRequest();
        request.indices("other_cluster:index1", "other_cluster:index2");
        mockAuthentication("test_user", "123456");
        assertThrowsIndexNotFoundException(() -> authorize("indices:admin/delete", request));
    }

    /**
     * An action name with neither the indices: nor the cluster: prefix is denied for an ordinary
     * user.
     */
    public void testThatNonIndicesAndNonClusterActionIsDenied() {
        TransportRequest request = mock(TransportRequest.class);
        mockAuthentication("test_user", "123456");
        assertThrowsAuthorizationException(() -> authorize("whatever", request), "whatever", "test_user");
    }

    /**
     * Each block stashes the context so the user is set fresh and restored on close. fromOptions
     * takes ignoreUnavailable, allowNoIndices, expandOpen and expandClosed. With ignoreUnavailable
     * false the missing index raises IndexNotFoundException; in the second block it is true, and
     * the same search is granted despite no privileges.
     */
    public void testSearchAgainstNonExistIndex() {
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            SearchRequest searchRequest = new SearchRequest("does_not_exist").indicesOptions(IndicesOptions.fromOptions(false, true, true, false));
            assertThrowsIndexNotFoundException(() -> authorize("indices:data/read/search", searchRequest));
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            SearchRequest searchRequest = new SearchRequest("does_not_exist");
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
            authorize("indices:data/read/search", searchRequest);
        }
    }

    /**
     * Seven blocks, each in a stashed context, show that a user with no privileges is granted
     * scroll clearing, scroll continuation and five shard-level scroll or free-context actions.
     * The shard-level ones use mock requests that name no index.
     */
    public void testScrollRelatedRequestsAllowed() {
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            authorize("indices:data/read/scroll/clear", clearScrollRequest);
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            SearchScrollRequest searchScrollRequest = new SearchScrollRequest();
            authorize("indices:data/read/scroll", searchScrollRequest);
        }

        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            TransportRequest request = mock(TransportRequest.class);
            authorize("indices:data/read/search[clear_scroll_contexts]", request);
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            TransportRequest request = mock(TransportRequest.class);
            authorize("indices:data/read/search[phase/fetch/id/scroll]", request);
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            TransportRequest request = mock(TransportRequest.class);
            authorize("indices:data/read/search[phase/query+fetch/scroll]", request);
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            TransportRequest request = mock(TransportRequest.class);
            authorize("indices:data/read/search[phase/query/scroll]", request);
        }
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            TransportRequest request = mock(TransportRequest.class);
            authorize("indices:data/read/search[free_context/scroll]", request);
        }
    }

    /**
     * ALL on index a does not extend to index_b, so the get index request is denied.
     */
    public void testAuthorizeIndicesFailures() {
        TransportRequest request = new GetIndexRequest().indices("index_b");
        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        indexNames.add("a");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("ALL");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        assertThrowsAuthorizationException(() -> authorize("indices:a", request), "indices:a", "test_user");
    }

    /**
     * The user has ALL on a but nothing on the alias a2. The create is therefore denied, and the
     * denial is audited under indices:admin/aliases rather than indices:admin/create.
     */
    public void testCreateIndexWithAliasWithoutPermissions() {
        CreateIndexRequest request = new CreateIndexRequest("a");
        request.alias(new Alias("a2"));
        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        indexNames.add("a");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("ALL");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        assertThrowsAuthorizationException(() -> authorize("indices:admin/create", "indices:admin/aliases", request, true), "indices:admin/aliases", "test_user");
    }

    /**
     * Adding a2 to the granted names makes the same create-with-alias request pass.
     */
    public void testCreateIndexWithAlias() {
        CreateIndexRequest request = new CreateIndexRequest("a");
        request.alias(new Alias("a2"));
        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        indexNames.add("a");
        indexNames.add("a2");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("ALL");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        authorize("indices:admin/create", request);
    }

    /**
     * CREATE_INDEX is granted as a cluster privilege, not on any index. It suffices for
     * indices:admin/create only when the allow-create-among-cluster setting drawn in setup is
     * true; otherwise the create is denied.
     */
    public void testCreateIndexWithOrWithoutClusterCreateIndexSetting(){
        CreateIndexRequest request = new CreateIndexRequest("a");
        mockAuthentication("test_user", "123456");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("CREATE_INDEX");
        MockSecurityClient.addClusterPrivilegeStatic("test_user", privilegeNames);
        if(SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING.get(settings)){
            authorize("indices:admin/create", request);
        } else {
            assertThrowsAuthorizationException(() -> authorize("indices:admin/create", request, true), "indices:admin/create", "test_user");
        }
    }

    /**
     * After a create authorized by CREATE_INDEX on index a, the store is queried for ALL on a. A
     * fresh MockSecurityClient sees the result because the store is static. The creator-autonomy
     * setting decides whether ALL is expected. These are Java assert statements, so they only
     * check anything when assertions are enabled.
     */
    public void testCreateIndexThenQueryWithOrWithoutCreatorIsAdminSetting(){
        CreateIndexRequest request = new CreateIndexRequest("a");
        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        indexNames.add("a");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("CREATE_INDEX");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        authorize("indices:admin/create", request);
        final Set<String> privilegeNamesAll = new HashSet<>();
        privilegeNamesAll.add("ALL");
        if(SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING.get(settings)){
            assert (new MockSecurityClient()).checkIndexAccess("test_user", indexNames, privilegeNamesAll);
        } else {
            assert !(new MockSecurityClient()).checkIndexAccess("test_user", indexNames, privilegeNamesAll);
        }

    }

    /**
     * Whichever composite action is drawn, its top-level request is granted to a user with no
     * index privileges, and the grant is audited.
     */
    public void testCompositeActionsAreImmediatelyGranted() {
        final Tuple<String, TransportRequest> compositeRequest = randomCompositeRequest();
        final String action = compositeRequest.v1();
        final TransportRequest request = compositeRequest.v2();
        mockAuthentication("test_user", "123456");
        authorize(action, request);
    }

    /**
     * The same action names with a plain request fail with IllegalStateException instead of being
     * granted, since the composite check requires the marker interface.
     */
    public void testCompositeActionsMustImplementCompositeIndicesRequest() {
        final String action = randomCompositeRequest().v1();
        TransportRequest request = mock(TransportRequest.class);
        mockAuthentication("test_user", "123456");
        assertThrowsIllegalStateException(() -> authorize(action, request),
                Matchers.containsString("Composite actions must implement CompositeIndicesRequest"));
    }

    /**
     * Shard-level sub-actions, plus a plain search, are checked against the index they carry. Case
     * 3 builds a bulk shard request on index_b holding one index request; the other cases share a
     * mock request naming index_b with strict open expansion.
     */
    public void testCompositeActionsIndicesAreCheckedAtTheShardLevel() {
        final MockIndicesRequest mockRequest = new MockIndicesRequest(IndicesOptions.strictExpandOpen(), "index_b");
        final String action;
        final TransportRequest request;
        switch (randomIntBetween(0, 4)) {
            case 0:
                action = "indices:data/read/mget[shard]";
                request = mockRequest;
                break;
            case 1:
                action = "indices:data/read/search";
                request = mockRequest;
                break;
            case 2:
                action = "indices:data/read/mtv[shard]";
                request = mockRequest;
                break;
            case 3:
                action = "indices:data/write/bulk[s]";
                request = BulkTestUtils.createBulkShardRequest("index_b", new IndexRequest("index_b", "type", "id"));
                break;
            case 4:
                action = "indices:data/read/mpercolate[s]";
                request = mockRequest;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // Logs the randomly chosen action, so a failing run can be tied to its case.
        logger.info("--> action: {}", action);

        // Positive
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            mockAuthentication("test_user", "123456");
            final Set<String> indexNames = new HashSet<>();
            indexNames.add("index_b");
            final Set<String> privilegeNames = new HashSet<>();
            privilegeNames.add("ALL");
            MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
            authorize(action, request);
        }

        // Negative
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            // Stashing the thread context does not reset the static store, so clean is needed to
            // drop the index_b grant from the positive block before granting index_c alone.
            MockSecurityClient.clean();
            mockAuthentication("test_user", "123456");
            final Set<String> indexNames = new HashSet<>();
            indexNames.add("index_c");
            final Set<String> privilegeNames = new HashSet<>();
            privilegeNames.add("ALL");
            MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
            assertThrowsAuthorizationException(() -> authorize(action, request), action, "test_user");
        }
    }

    /**
     * Six items mix delete and index requests on concrete-index, alias-1 and alias-2. Privileges
     * differ per name: ALL on concrete-index, INDEX on alias-1 and DELETE on alias-2. The alias
     * names are not in the metadata, and the test expects the whole shard request to be granted
     * with a single audited grant.
     */
    public void testAuthorizationOfIndividualBulkItems() {
        final String action = "indices:data/write/bulk[s]";
        final BulkItemRequest[] items = {
                new BulkItemRequest(1, new DeleteRequest("concrete-index", "doc", "c1")),
                new BulkItemRequest(2, new IndexRequest("concrete-index", "doc", "c2")),
                new BulkItemRequest(3, new DeleteRequest("alias-1", "doc", "a1a")),
                new BulkItemRequest(4, new IndexRequest("alias-1", "doc", "a1b")),
                new BulkItemRequest(5, new DeleteRequest("alias-2", "doc", "a2a")),
                new BulkItemRequest(6, new IndexRequest("alias-2", "doc", "a2b")),
        };
        // The shard request targets shard 1 of concrete-index; the random UUID only fills the
        // index UUID slot of the ShardId.
        final ShardId shardId = new ShardId("concrete-index", UUID.randomUUID().toString(), 1);
        final TransportRequest request = BulkTestUtils.createBulkShardRequest(shardId, items);

        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        indexNames.add("concrete-index");
        final Set<String> privilegeNames = new HashSet<>();
        privilegeNames.add("ALL");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        final Set<String> indexNames1 = new HashSet<>();
        indexNames1.add("alias-1");
        final Set<String> privilegeNames1 = new HashSet<>();
        privilegeNames1.add("INDEX");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames1, privilegeNames1);
        final Set<String> indexNames2 = new HashSet<>();
        indexNames2.add("alias-2");
        final Set<String> privilegeNames2 = new HashSet<>();
        privilegeNames2.add("DELETE");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames2, privilegeNames2);
        authorize(action, request);
    }

    /**
     * Item indices are date math expressions. The grant is made on their resolved names, so the
     * check must resolve the expressions in the same way to match.
     */
    public void testAuthorizationOfIndividualBulkItemsWithDateMath() {
        final String action = "indices:data/write/bulk[s]";

        final BulkItemRequest[] items = {
                new BulkItemRequest(1, new IndexRequest("<datemath-{now/M{YYYY}}>", "doc", "dy1")),
                new BulkItemRequest(2, new DeleteRequest("<datemath-{now/d{YYYY}}>", "doc", "dy2")),
                new BulkItemRequest(3, new IndexRequest("<datemath-{now/M{YYYY.MM}}>", "doc", "dm1")),
                new BulkItemRequest(4, new DeleteRequest("<datemath-{now/d{YYYY.MM}}>", "doc", "dm2")),
        };
        final ShardId shardId = new ShardId("concrete-index", UUID.randomUUID().toString(), 1);
        final TransportRequest request = BulkTestUtils.createBulkShardRequest(shardId, items);

        mockAuthentication("test_user", "123456");
        final Set<String> indexNames = new HashSet<>();
        // The resolver rounds now down to the month (M) or the day (d) and formats the result with
        // the given pattern. The YYYY forms therefore give datemath- plus a year, and the YYYY.MM
        // forms give datemath- plus year and month.
        IndexNameExpressionResolver indexNameExpressionResolver = new IndexNameExpressionResolver(Settings.EMPTY);
        indexNames.add(indexNameExpressionResolver.resolveDateMathExpression("<datemath-{now/M{YYYY}}>"));
        indexNames.add(indexNameExpressionResolver.resolveDateMathExpression("<datemath-{now/d{YYYY}}>"));
        indexNames.add(indexNameExpressionResolver.resolveDateMathExpression("<datemath-{now/M{YYYY.MM}}>"));
        indexNames.add(indexNameExpressionResolver.resolveDateMathExpression("<datemath-{now/d{YYYY.MM}}>"));
        final Set<String> privilegeNames = new HashSet<>();
        // Only INDEX is granted, yet two of the four items are deletes, and the test expects the
        // shard request to be granted.
        privilegeNames.add("INDEX");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", indexNames, privilegeNames);
        authorize(action, request);
    }

    /**
     * A wrapped proxy request sent under a non-proxy action is rejected with an
     * IllegalStateException. containsString matches the real package name of the request class,
     * and the trailing "$" covers the nested Empty class.
     */
    public void testProxyRequestFailsOnNonProxyAction() {
        TransportRequest request = TransportRequest.Empty.INSTANCE;
        DiscoveryNode node = mock(DiscoveryNode.class);
        // wrapRequest pairs the empty request with the mocked target node to form a proxy request,
        // which is then sent under an ordinary action name.
        TransportRequest transportRequest = TransportActionProxy.wrapRequest(node, request);
        mockAuthentication("test_user", "123456");
        assertThrowsIllegalStateException(() -> authorize("indices:some/action", transportRequest),
                Matchers.containsString("originalRequest is a proxy request for: [org.elasticsearch.transport.TransportRequest$"));
    }

    /**
     * The reverse mismatch: getProxyAction gives the proxy form of the action name, but the
     * request is the bare empty request, so the message says it is not a proxy request.
     */
    public void testProxyRequestFailsOnNonProxyRequest() {
        TransportRequest request = TransportRequest.Empty.INSTANCE;
        mockAuthentication("test_user", "123456");
        assertThrowsIllegalStateException(() -> authorize(TransportActionProxy.getProxyAction("indices:some/action"), request),
                Matchers.containsString("originalRequest is not a proxy request: [org.elasticsearch.transport.TransportRequest$"));
    }

    /**
     * An aliases request names its indices only in its alias actions (remove_index deletes one):
     * each of them is checked.
     */
    public void testAliasActionsAreCheckedOnTheirIndices() {
        mockAuthentication("test_user", "123456");
        // ALL on index_b only, so the first aliases request (add alias b on index_b) passes, while
        // the remove_index action on index_c, which the user has no privilege on, is denied.
        MockSecurityClient.addIndexPrivilegeStatic("test_user", Collections.singleton("index_b"), Collections.singleton("ALL"));
        authorize("indices:admin/aliases", new IndicesAliasesRequest().addAliasAction(AliasActions.add().index("index_b").alias("b")));
        IndicesAliasesRequest request = new IndicesAliasesRequest().addAliasAction(AliasActions.removeIndex().index("index_c"));
        assertThrowsAuthorizationException(() -> authorize("indices:admin/aliases", request), "indices:admin/aliases", "test_user");
    }

    /**
     * A write that adds a field makes the node send a put mapping on the concrete index under the
     * writer: it takes the write privileges.
     */
    public void testDynamicMappingUpdateTakesWritePrivileges() {
        mockAuthentication("test_user", "123456");
        MockSecurityClient.addIndexPrivilegeStatic("test_user", Collections.singleton("index_b"), Collections.singleton("INDEX"));
        // The request names no indices (an empty array) and carries only the concrete index
        // index_b. It is granted with INDEX alone, not ALL.
        authorize("indices:admin/mapping/put", new PutMappingRequest(new String[0]).setConcreteIndex(new Index("index_b", "_na_")).type("doc"));
    }

    /**
     * An analyze request without an index (the node's own analyzers) names the index null and
     * touches no index.
     */
    public void testAnalyzeWithoutIndexTouchesNoIndex() {
        mockAuthentication("test_user", "123456");
        // No privilege is granted at all, and the analyze request is still authorized and its
        // grant audited.
        authorize("indices:admin/analyze", new AnalyzeRequest().text("a b"));
    }
}
