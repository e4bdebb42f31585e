/*
 * Stand-in for the Guardian client library's client factory (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had).
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;

public class GuardianClientFactory {

    public static GuardianClient getInstance(GuardianConfiguration configuration) {
        return new RestClientImpl(configuration);
    }
}
