package io.zennenex.plugin.doorkeeper.thirdparty.iface;

/**
 * Factory that creates new SaslEngine instances for client or server use.
 */
public abstract class SaslEngineFactory {
    /**
     * forClient true requests a client engine; false requests a server engine.
     */
    public abstract SaslEngine getNewSaslEngine(boolean forClient);
}
