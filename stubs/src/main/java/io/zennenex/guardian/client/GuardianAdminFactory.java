/*
 * Stand-in for the Guardian client library's admin factory (Guardian is the vendor's sign-in and
 * authorization service, which cannot be had). Grants go to the same local store the clients read.
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.model.EntityPermissionVo;

public class GuardianAdminFactory {

    public static GuardianAdmin getInstance(GuardianConfiguration configuration) {
        RestClientImpl.Store store = RestClientImpl.store(configuration);
        return new GuardianAdmin() {
            @Override
            public String getComponent() {
                return store.component;
            }

            @Override
            public void grant(EntityPermissionVo entityPermission) {
                store.grant(entityPermission.getUser(), entityPermission.getPermission());
            }
        };
    }
}
