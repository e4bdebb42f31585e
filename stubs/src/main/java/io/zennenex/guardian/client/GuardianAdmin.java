/*
 * Stand-in for the Guardian client library's admin interface (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had).
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;

public interface GuardianAdmin {

    String getComponent();

    void grant(EntityPermissionVo entityPermission) throws GuardianClientException;
}
