/*
 * Stand-in for the Guardian SASL library's client endpoint (Guardian is the vendor's sign-in
 * service, whose Kerberos SASL library cannot be had).
 */
package io.zennenex.guardian.sasl.client;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

public interface GuardianSaslClient extends GuardianSaslEndpoint {
}
