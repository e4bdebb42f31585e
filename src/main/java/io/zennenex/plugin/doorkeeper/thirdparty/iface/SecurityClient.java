package io.zennenex.plugin.doorkeeper.thirdparty.iface;

import java.util.Set;

/**
 * This interface is used when validating requests from the client and
 * to manage cluster/index privileges.
 */
public interface SecurityClient {
    boolean authenticate(String username, String password);

    boolean checkClusterAccess(String username, Set<String> privilegeNames);

    /**
     * Access must hold for every index, and any one listed privilege suffices per index.
     */
    boolean checkIndexAccess(String username, Set<String> indexNames, Set<String> privilegeNames);

    boolean addClusterPrivilege(String username, Set<String> privilegeNames);

    boolean addIndexPrivilege(String username, Set<String> indexNames, Set<String> privilegeNames);
}
