/*
 * Stand-in for the Guardian SASL library's endpoint (Guardian is the vendor's sign-in service,
 * whose Kerberos SASL library cannot be had).
 */
package io.zennenex.guardian.sasl;

import javax.security.sasl.SaslException;

public interface GuardianSaslEndpoint {

    byte[] handshake(byte[] token, int offset, int len) throws SaslException;

    boolean isComplete();

    byte[] wrap(byte[] plain, int offset, int len) throws SaslException;

    byte[] unwrap(byte[] wrapped, int offset, int len) throws SaslException;

    void dispose() throws SaslException;
}
