/*
 * Stand-in for the Guardian client library's REST client (Guardian is the vendor's sign-in and
 * authorization service, which cannot be had). In place of the service it keeps a local store per
 * configuration file: the users, passwords and grants the file lists, the grants made through
 * GuardianAdmin since, and the registered services. Every client and admin made from the same
 * file in this JVM shares that store.
 */
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.cache.CheckAccessCache;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RestClientImpl implements GuardianClient {

    private static final Map<Path, Store> STORES = new ConcurrentHashMap<>();

    private final Store store;
    private final CheckAccessCache checkAccessCache = new CheckAccessCache();

    public RestClientImpl(GuardianConfiguration configuration) {
        this.store = store(configuration);
    }

    public static Store store(GuardianConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.getResource(), path -> new Store(configuration.getProperties()));
    }

    public CheckAccessCache getCheckAccessCache() {
        return checkAccessCache;
    }

    @Override
    public String getComponent() {
        return store.component;
    }

    @Override
    public boolean authenticate(String username, String password) {
        return password != null && password.equals(store.passwords.get(username));
    }

    @Override
    public boolean checkAnyAccess(String username, List<PermissionVo> permissions, boolean useCache)
            throws GuardianClientException {
        if (!store.passwords.containsKey(username)) {
            throw new GuardianClientException("unknown user [" + username + "]");
        }
        for (PermissionVo permission : permissions) {
            if (useCache ? checkAccessCache.get(username, permission, p -> store.holds(username, p))
                    : store.holds(username, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void register(String serviceType, String component, String description, Map<String, String> configs) {
        store.services.put(serviceType + "/" + component, configs);
    }

    /**
     * The data the Guardian service would hold.
     */
    public static class Store {
        public final String component;
        final Map<String, String> passwords = new ConcurrentHashMap<>();
        final Map<String, Set<PermissionVo>> grants = new ConcurrentHashMap<>();
        final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();

        Store(Properties properties) {
            component = properties.getProperty("guardian.component", "elasticsearch");
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key).trim();
                if (key.startsWith("user.")) {
                    passwords.put(key.substring("user.".length()), value);
                } else if (key.startsWith("grant.") && value.isEmpty() == false) {
                    for (String grant : value.split(",")) {
                        String[] pathAndAction = grant.trim().split(":");
                        grant(key.substring("grant.".length()), new PermissionVo(component,
                                Arrays.asList(pathAndAction[0].split("/")), pathAndAction[1]));
                    }
                }
            }
        }

        public void grant(String username, PermissionVo permission) {
            grants.computeIfAbsent(username, u -> ConcurrentHashMap.newKeySet()).add(permission);
        }

        boolean holds(String username, PermissionVo permission) {
            return grants.getOrDefault(username, Collections.emptySet()).contains(permission);
        }
    }
}
