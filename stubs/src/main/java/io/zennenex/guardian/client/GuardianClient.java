/*
 * Stand-in for the Guardian client library's client interface (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had).
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;

import java.util.List;
import java.util.Map;

public interface GuardianClient {

    String getComponent();

    boolean authenticate(String username, String password) throws GuardianClientException;

    /**
     * True when the user holds at least one of the permissions.
     */
    boolean checkAnyAccess(String username, List<PermissionVo> permissions, boolean useCache)
            throws GuardianClientException;

    void register(String serviceType, String component, String description, Map<String, String> configs)
            throws GuardianClientException;
}
