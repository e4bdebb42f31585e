/*
 * Keeps an in-memory table of users, passwords and granted privileges for tests, and answers the
 * plugin's authentication and access checks from it. Both tables are static, so all instances and
 * the static setup helpers share one state. Tests register users with addOrUpdateUser, grant
 * privileges through the static or instance add methods, and call clean between cases. Grants need
 * the user to exist, and the access checks throw for unknown users instead of returning false.
 * Cluster access needs any one requested privilege; index access needs each index to hold at least
 * one requested privilege.
 */
package io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock;

import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MockSecurityClient implements SecurityClient {

    /**
     * Privileges for one user: a flat set of cluster privilege names, plus a set of privilege
     * names for each index name.
     */
    private static class Permission {
        private final Set<String> clusterPrivileges = new HashSet<>();
        private final Map<String, Set<String>> indexPrivileges = new HashMap<>();

        public void addClusterPrivilege(String privilegeName) {
            clusterPrivileges.add(privilegeName);
        }

        public void addIndexPrivilege(String indexName, String privilegeName) {
            // Creates the per-index set on the first grant; granting the same privilege again
            // leaves the set unchanged.
            if (indexPrivileges.get(indexName) == null) {
                indexPrivileges.put(indexName, new HashSet<>());
            }
            indexPrivileges.get(indexName).add(privilegeName);
        }

        public boolean checkClusterPrivilege(String privilegeName) {
            return clusterPrivileges.contains(privilegeName);
        }

        public boolean checkIndexPrivilege(String indexName, String privilegeName) {
            // An index that was never granted anything gives false, so no null set is ever read.
            return indexPrivileges.get(indexName) != null && indexPrivileges.get(indexName).contains(privilegeName);
        }
    }

    public final static Map<String, String> userAndPassword = new ConcurrentHashMap<>();
    /**
     * Keyed by username; an entry appears only after a first grant, so a registered user may have
     * no entry.
     */
    public final static Map<String, Permission> userPermissions = new ConcurrentHashMap<>();

    public static void addOrUpdateUser(String username, String password) {
        userAndPassword.put(username, password);
    }

    public static void addClusterPrivilegeStatic(String username, Set<String> privilegeNames) {
        // Privileges can be granted only to users already added, so addOrUpdateUser must be called
        // first.
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        if (userPermissions.get(username) == null) {
            userPermissions.put(username, new Permission());
        }
        // Grants add up over calls; nothing here removes a privilege, and only clean empties the
        // tables.
        for (String privilegeName : privilegeNames) {
            userPermissions.get(username).addClusterPrivilege(privilegeName);
        }
    }

    public static void addIndexPrivilegeStatic(String username, Set<String> indexNames, Set<String> privilegeNames) {
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        if (userPermissions.get(username) == null) {
            userPermissions.put(username, new Permission());
        }
        for (String indexName : indexNames) {
            for (String privilegeName : privilegeNames) {
                userPermissions.get(username).addIndexPrivilege(indexName, privilegeName);
            }
        }
    }

    /**
     * Empties both shared tables; because the state is static, entries from one test would
     * otherwise carry into the next.
     */
    public static void clean() {
        userAndPassword.clear();
        userPermissions.clear();
    }

    @Override
    public boolean authenticate(String username, String password) {
        // An unknown user maps to null, which no given password equals, so authentication fails.
        if (password.equals(userAndPassword.get(username))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkClusterAccess(String username, Set<String> privilegeNames) {
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        // A registered user with no grants at all is refused.
        if (userPermissions.get(username) == null) {
            return false;
        }
        // One match is enough: asking for {read, monitor} while holding only monitor gives true.
        // An empty privilege set gives false.
        for (String privilegeName : privilegeNames) {
            if (userPermissions.get(username).checkClusterPrivilege(privilegeName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkIndexAccess(String username, Set<String> indexNames, Set<String> privilegeNames) {
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        // No indices requested means nothing to check, so access is granted even to a user with no
        // grants.
        if (indexNames == null || indexNames.isEmpty()) {
            return true;
        }
        if (userPermissions.get(username) == null) {
            return false;
        }
        // One bit per index in iteration order; a bit is set when that index holds any of the
        // requested privileges.
        BitSet bitSet = new BitSet(indexNames.size());
        int i = 0;
        for (String indexName : indexNames) {
            for (String privilegeName : privilegeNames) {
                if (userPermissions.get(username).checkIndexPrivilege(indexName, privilegeName)) {
                    bitSet.set(i);
                    break;
                }
            }
            i++;
        }
        // True only if every bit is set. Example: indices {a, b}, privileges {read}, read granted
        // only on a. Bit 0 is set, i ends at 2 and the cardinality is 1, so the result is false.
        return bitSet.cardinality() == i;
    }

    /**
     * Same as addClusterPrivilegeStatic, reached through an instance; returns true whenever the
     * user exists.
     */
    @Override
    public boolean addClusterPrivilege(String username, Set<String> privilegeNames) {
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        if (userPermissions.get(username) == null) {
            userPermissions.put(username, new Permission());
        }
        for (String privilegeName : privilegeNames) {
            userPermissions.get(username).addClusterPrivilege(privilegeName);
        }
        return true;
    }

    /**
     * Grants each privilege on each index, the full cross product, and returns true.
     */
    @Override
    public boolean addIndexPrivilege(String username, Set<String> indexNames, Set<String> privilegeNames) {
        if (userAndPassword.get(username) == null) {
            throw new IllegalArgumentException("User " + username + " does not exist!");
        }
        if (userPermissions.get(username) == null) {
            userPermissions.put(username, new Permission());
        }
        for (String indexName : indexNames) {
            for (String privilegeName : privilegeNames) {
                userPermissions.get(username).addIndexPrivilege(indexName, privilegeName);
            }
        }
        return true;
    }

}
