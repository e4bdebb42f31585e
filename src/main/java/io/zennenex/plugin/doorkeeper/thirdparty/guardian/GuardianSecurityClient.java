/*
 * Adapts a Guardian client and admin pair to the SecurityClient interface. Construction loads the
 * Guardian configuration file, builds both handles and registers this Elasticsearch node with
 * Guardian using values read from the node settings. authenticate forwards credentials. The check
 * methods build permission lists for the cluster or for each index, always adding a global admin
 * permission, and ask Guardian whether the user holds any of them. The add methods grant one
 * permission at a time through the admin handle and then evict the client's cached check result.
 * Each Guardian call from the public methods is timed against a configured threshold, and a
 * GuardianClientException is logged and turned into false rather than thrown.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.client.cache.CheckAccessCache;
import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.network.NetworkModule;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.discovery.zen.UnicastZenPing;

/**
 * Implementation of SecurityClient interface using Guardian client.
 */
public class GuardianSecurityClient extends AbstractComponent implements SecurityClient {
    /**
     * Datasource preffix constants.
     */
    private static final String CLUSTER_DATASOURCE_PREFFIX = "CLUSTER";
    /**
     * The first element of an index datasource path; the index name follows it, as in INDEX then
     * logs-2.
     */
    private static final String INDEX_DATASOURCE_PREFFIX = "INDEX";
    /**
     * The sole element of the datasource path of the global admin permission.
     */
    private static final String GLOBAL_DATASOURCE_PREFFIX = "GLOBAL";

    private static final String ACCESS_PERM = "ACCESS";
    /**
     * The privilege name paired with the GLOBAL datasource in globalAdminPermission.
     */
    private static final String ADMIN_PERM = "ADMIN";

    /**
     * Guardian service type.
     */
    private static final String ELASTICSEARCH = "ELASTICSEARCH";
    /**
     * The key under which the component name is sent in the registration config map.
     */
    private static final String ELASTICSEARCH_SERVICE_ID = "elasticsearch.service.id";

    private final GuardianAdmin guardianAdmin;
    private final GuardianClient guardianClient;
    /**
     * Built once and appended to every check list, so a user holding GLOBAL ADMIN passes any
     * cluster or index check.
     */
    private final PermissionVo globalAdminPermission;
    /**
     * Only a warning limit: a slow call still completes and its result is used.
     */
    private final TimeValue securityClientThreshold;

    public GuardianSecurityClient(Settings settings, Path guardianConfigFile)
            throws GuardianClientException {
        // AbstractComponent supplies the logger used throughout this class.
        super(settings);

        // The Guardian settings are loaded from guardianConfigFile before either factory is called.
        GuardianConfiguration guardianConfiguration = new GuardianConfiguration();
        guardianConfiguration.addResource(guardianConfigFile);
        // Both factories receive the same configuration object, so the admin and client handles
        // share one setup.
        this.guardianAdmin = GuardianAdminFactory.getInstance(guardianConfiguration);
        this.guardianClient = GuardianClientFactory.getInstance(guardianConfiguration);

        // Global admin permission is accepted by every cluster and index access check.
        this.globalAdminPermission = new PermissionVo(
                guardianClient.getComponent(),
                Collections.singletonList(GLOBAL_DATASOURCE_PREFFIX),
                ADMIN_PERM);

        // Read once from the node settings; later setting changes are not seen by this instance.
        this.securityClientThreshold =
                SecuritySetting.GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING.get(settings);

        // Metadata describing this node, sent to Guardian once at registration.
        Map<String, String> configs = new HashMap<>();
        configs.put(ELASTICSEARCH_SERVICE_ID, guardianClient.getComponent());
        // Only the first publish host is sent; if the list is empty, get(0) throws and
        // construction fails.
        configs.put("service.register.host", NetworkService.GLOBAL_NETWORK_PUBLISHHOST_SETTING.get(settings).get(0));
        // The operating-system account running the JVM, reported as the startup user.
        String username = System.getProperty("user.name");
        logger.info("Service {} startup username obtained: {}", guardianClient.getComponent(),
                username);
        configs.put("service.startup.user", username);
        configs.put(ClusterName.CLUSTER_NAME_SETTING.getKey(),
                ClusterName.CLUSTER_NAME_SETTING.get(settings).value());
        configs.put(UnicastZenPing.DISCOVERY_ZEN_PING_UNICAST_HOSTS_SETTING.getKey(),
                UnicastZenPing.DISCOVERY_ZEN_PING_UNICAST_HOSTS_SETTING.get(settings).toString());
        configs.put(NetworkModule.TRANSPORT_TYPE_SETTING.getKey(),
                NetworkModule.TRANSPORT_TYPE_SETTING.get(settings));
        configs.put(SecuritySetting.SECURITY_ENABLE_SETTING.getKey(),
                SecuritySetting.SECURITY_ENABLE_SETTING.get(settings).toString());

        // The component name serves as both the service name and the id value in configs; a
        // GuardianClientException here propagates out of the constructor.
        guardianClient.register(ELASTICSEARCH, guardianClient.getComponent(), "description", configs);
    }

    @Override
    public boolean authenticate(final String username, final String password) {
        try {
            // Wall-clock timing: with a 500ms threshold, an 800ms call logs a warning and still
            // returns its result.
            long startTime = System.currentTimeMillis();
            boolean result = guardianClient.authenticate(username, password);
            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > securityClientThreshold.getMillis()) {
                logger.warn("Guardian Security Client authenticate took too much time " +
                        "[{}ms]!", timeConsumed);
            }
            return result;
        } catch (GuardianClientException e) {
            // Bad credentials and a Guardian failure both yield false, so callers cannot tell them
            // apart.
            logger.error("Authentication failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean checkClusterAccess(final String username, Set<String> privilegeNames) {
        try {
            // For privileges {read, monitor} the list becomes CLUSTER/read, CLUSTER/monitor, then
            // GLOBAL/ADMIN; an empty set leaves only the admin permission.
            final List<PermissionVo> permissionVoList = new ArrayList<>();
            for (String privilegeName : privilegeNames) {
                permissionVoList.add(new PermissionVo(guardianClient.getComponent(),
                        Collections.singletonList(CLUSTER_DATASOURCE_PREFFIX),
                        privilegeName));
            }
            permissionVoList.add(globalAdminPermission);

            // Timing starts after the list is built, so it measures only the Guardian call.
            long startTime = System.currentTimeMillis();

            boolean result = false;
            // Code without SpecialPermission gets a SecurityException here, which is not caught by
            // this method.
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(new SpecialPermission());
            }
            try {
                result = AccessController.doPrivileged(
                        new PrivilegedExceptionAction<Boolean>() {
                            @Override
                            public Boolean run() throws GuardianClientException {
                                // True when the user holds at least one permission in the list.
                                return guardianClient.checkAnyAccess(username,
                                        permissionVoList, true);
                            }
                        }
                );
            } catch (PrivilegedActionException e) {
                // The checked exception is unwrapped and rethrown so the outer catch logs it and
                // returns false.
                assert e.getException() instanceof GuardianClientException
                        : "Wrapped exception must be GuardianClientException!";
                throw (GuardianClientException) e.getException();
            }

            long timeConsumed = System.currentTimeMillis() - startTime;
            if (timeConsumed > securityClientThreshold.getMillis()) {
                logger.warn("Guardian Security Client checkClusterAccess took too much " +
                        "time [{}ms]!", timeConsumed);
            }

            return result;
        } catch (GuardianClientException e) {
            logger.error("Check cluster access failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean checkIndexAccess(final String username, Set<String> indexNames, Set<String> privilegeNames) {
        try {
            // One Guardian call per index, and every index must pass; an empty indexNames returns
            // true without calling Guardian.
            for (String indexName : indexNames) {
                // A fresh list per index, so each call carries only that index's permissions plus
                // the admin one.
                final List<PermissionVo> permissionVoList = new ArrayList<>();
                for (String privilegeName : privilegeNames) {
                    permissionVoList.add(new PermissionVo(guardianClient.getComponent(),
                            Arrays.asList(INDEX_DATASOURCE_PREFFIX, indexName),
                            privilegeName));
                }
                permissionVoList.add(globalAdminPermission);

                long startTime = System.currentTimeMillis();

                boolean result = false;
                // The SpecialPermission check repeats for each index because each call gets its
                // own privileged block.
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkPermission(new SpecialPermission());
                }
                try {
                    result = AccessController.doPrivileged(
                            new PrivilegedExceptionAction<Boolean>() {
                                @Override
                                public Boolean run() throws GuardianClientException {
                                    return guardianClient.checkAnyAccess(username,
                                            permissionVoList, true);
                                }
                            }
                    );
                } catch (PrivilegedActionException e) {
                    assert e.getException() instanceof GuardianClientException
                            : "Wrapped exception must be GuardianClientException!";
                    throw (GuardianClientException) e.getException();
                }

                // The threshold applies per index, so many fast calls never warn even if their
                // total is large.
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > securityClientThreshold.getMillis()) {
                    logger.warn("Guardian Security Client checkIndexAccess took too much " +
                            "time [{}ms]!", timeConsumed);
                }

                // Stops at the first denied index; later indexes are not checked.
                if (!result) {
                    return false;
                }
            }

            return true;
        } catch (GuardianClientException e) {
            logger.error("Check index access failed with Guardian exception!", e);
            return false;
        }
    }

    @Override
    public boolean addClusterPrivilege(final String username, Set<String> privilegeNames) {
        try {
            // One grant per privilege; grants made before a failure are not undone by this method.
            for (String privilegeName : privilegeNames) {
                final PermissionVo privilegePermission = new PermissionVo(guardianAdmin.getComponent(),
                        Collections.singletonList(CLUSTER_DATASOURCE_PREFFIX),
                        privilegeName);

                long startTime = System.currentTimeMillis();

                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkPermission(new SpecialPermission());
                }
                try {
                    AccessController.doPrivileged(
                            new PrivilegedExceptionAction<Void>() {
                                @Override
                                public Void run() throws GuardianClientException {
                                    // The grant and the cache eviction run in the same privileged
                                    // block, so the eviction follows each grant.
                                    guardianAdmin.grant(EntityPermissionVo.UserPerm(username,
                                            privilegePermission));
                                    // Explicitly invalidate guardian client cache
                                    // to avoid permission check failure.
                                    if (guardianClient instanceof RestClientImpl) {
                                        CheckAccessCache cache = ((RestClientImpl) guardianClient)
                                                .getCheckAccessCache();
                                        // Evicts the cached result for this user and this exact
                                        // permission, so a following check asks Guardian again.
                                        cache.invalidate(username, privilegePermission);
                                    }
                                    return null;
                                }
                            }
                    );
                } catch (PrivilegedActionException e) {
                    assert e.getException() instanceof GuardianClientException
                            : "Wrapped exception must be GuardianClientException!";
                    // Rethrowing jumps past the remaining privileges to the outer catch.
                    throw (GuardianClientException) e.getException();
                }

                // Timed per grant, covering the grant and the cache eviction together.
                long timeConsumed = System.currentTimeMillis() - startTime;
                if (timeConsumed > securityClientThreshold.getMillis()) {
                    logger.warn("Guardian Security Client addClusterPrivilege took too much " +
                            "time [{}ms]!", timeConsumed);
                }
            }
            // Reached only after every grant succeeded; an empty privilegeNames returns true with
            // no Guardian call.
            return true;
        } catch (GuardianClientException e) {
            logger.error("Add cluster privilege failed with Guardian exception!", e);
        }

        // Reached only after a GuardianClientException has been logged.
        return false;
    }

    @Override
    public boolean addIndexPrivilege(final String username, Set<String> indexNames, Set<String> privilegeNames) {
        try {
            // One grant per index and privilege pair: two indexes with three privileges make six
            // grants, each timed separately.
            for (String indexName : indexNames) {
                for (String privilegeName : privilegeNames) {
                    // Built from the admin handle's component name, whereas the check methods use
                    // the client handle's.
                    final PermissionVo privilegePermission = new PermissionVo(guardianAdmin.getComponent(),
                            Arrays.asList(INDEX_DATASOURCE_PREFFIX, indexName),
                            privilegeName);

                    long startTime = System.currentTimeMillis();

                    SecurityManager sm = System.getSecurityManager();
                    if (sm != null) {
                        sm.checkPermission(new SpecialPermission());
                    }
                    try {
                        AccessController.doPrivileged(
                                new PrivilegedExceptionAction<Void>() {
                                    @Override
                                    public Void run() throws GuardianClientException {
                                        guardianAdmin.grant(EntityPermissionVo.UserPerm(username,
                                                privilegePermission));
                                        // Explicitly invalidate guardian client cache
                                        // to avoid permission check failure.
                                        if (guardianClient instanceof RestClientImpl) {
                                            CheckAccessCache cache = ((RestClientImpl) guardianClient)
                                                    .getCheckAccessCache();
                                            // Evicts the entry for this index-specific permission
                                            // only, leaving entries for other indexes untouched.
                                            cache.invalidate(username, privilegePermission);
                                        }
                                        return null;
                                    }
                                }
                        );
                    } catch (PrivilegedActionException e) {
                        assert e.getException() instanceof GuardianClientException
                                : "Wrapped exception must be GuardianClientException!";
                        // A failure on any pair aborts the remaining pairs; earlier grants stay in
                        // place.
                        throw (GuardianClientException) e.getException();
                    }

                    // The threshold applies to each single grant, not to the whole loop.
                    long timeConsumed = System.currentTimeMillis() - startTime;
                    if (timeConsumed > securityClientThreshold.getMillis()) {
                        logger.warn("Guardian Security Client addIndexPrivilege took too much " +
                                "time [{}ms]!", timeConsumed);
                    }
                }
            }
            // Empty indexNames or privilegeNames make this return true without any grant.
            return true;
        } catch (GuardianClientException e) {
            logger.error("Add index privilege failed with Guardian exception!", e);
        }

        // Reached only after a GuardianClientException has been logged.
        return false;
    }

}
