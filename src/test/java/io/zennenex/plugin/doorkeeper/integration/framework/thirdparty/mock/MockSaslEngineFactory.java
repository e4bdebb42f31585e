/*
 * Hands out a new MockSaslEngine on every call, telling it whether it serves the client side or
 * the server side of a connection.
 */
package io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock;

import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;

/**
 * Creates the pass-through engines that complete after three rounds.
 */
public class MockSaslEngineFactory extends SaslEngineFactory {

    @Override
    public SaslEngine getNewSaslEngine(boolean forClient) {
        return new MockSaslEngine(forClient);
    }
}
