/*
 * Stand-in for the Guardian client library's access-check cache (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had): remembers each user's answers per permission.
 */
package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.common.model.PermissionVo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CheckAccessCache {

    private final Map<String, Map<PermissionVo, Boolean>> answers = new ConcurrentHashMap<>();

    public boolean get(String username, PermissionVo permission, Function<PermissionVo, Boolean> check) {
        return answers.computeIfAbsent(username, u -> new ConcurrentHashMap<>()).computeIfAbsent(permission, check);
    }

    public void invalidate(String username, PermissionVo permission) {
        Map<PermissionVo, Boolean> userAnswers = answers.get(username);
        if (userAnswers != null) {
            userAnswers.remove(permission);
        }
    }
}
