/*
 * Stand-in for the Guardian SASL library's server endpoint (Guardian is the vendor's sign-in
 * service, whose Kerberos SASL library cannot be had).
 */
package io.zennenex.guardian.sasl.server;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

public interface GuardianSaslServer extends GuardianSaslEndpoint {

    /**
     * The user the client authenticated as, null before the handshake completes.
     */
    String getAuthUser();
}
