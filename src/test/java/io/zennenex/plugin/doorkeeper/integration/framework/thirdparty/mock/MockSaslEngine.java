/*
 * Adapts a mock Guardian SASL endpoint to the plugin's SaslEngine interface, picking the client or
 * server mock from the constructor flag. Handshake, completion, wrap, unwrap and dispose calls
 * each go straight to that one endpoint. The engine therefore keeps the endpoint's handshake
 * counter for as long as it lives.
 */
package io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;

import javax.security.sasl.SaslException;

public class MockSaslEngine implements SaslEngine {

    private GuardianSaslEndpoint guardianSaslEndpoint;

    /**
     * Set at construction; it decides which mock endpoint is built and whether getAuthUser has a
     * user to return.
     */
    private boolean isClient = true;

    public MockSaslEngine(boolean isClient) {
        this.isClient = isClient;
        // Must run after isClient is assigned, because the flag chooses the endpoint type.
        initGuardianSaslEndpoint();
    }

    private void initGuardianSaslEndpoint() {
        if (isClient) {
            guardianSaslEndpoint = new MockGuardianSaslClient();
        } else {
            guardianSaslEndpoint = new MockGuardianSaslServer();
        }
    }

    @Override
    public boolean isClient() {
        return isClient;
    }

    @Override
    public byte[] handshake(byte[] bytes, int offset, int length) throws SaslException {
        return guardianSaslEndpoint.handshake(bytes, offset, length);
    }

    @Override
    public boolean isComplete() {
        return guardianSaslEndpoint.isComplete();
    }

    @Override
    public byte[] wrap(byte[] bytes, int offset, int length) throws SaslException {
        return guardianSaslEndpoint.wrap(bytes, offset, length);

    }

    @Override
    public byte[] unwrap(byte[] bytes, int offset, int length) throws SaslException {
        return guardianSaslEndpoint.unwrap(bytes, offset, length);
    }

    @Override
    public void dispose() throws SaslException {
        guardianSaslEndpoint.dispose();
    }

    @Override
    public String getAuthUser() {
        // Only the server side has an authenticated user; the cast holds because a false flag
        // always builds MockGuardianSaslServer.
        if (isClient) {
            return null;
        } else {
            return ((GuardianSaslServer) guardianSaslEndpoint).getAuthUser();
        }
    }

}
