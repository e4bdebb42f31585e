/*
 * Builds a fresh GuardianSaslEngine on every call, each sharing this factory's settings and
 * SecurityContext. The Netty transport asks for one per channel pipeline, passing false for server
 * channels and true for client channels.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;

import org.elasticsearch.common.settings.Settings;

/**
 * Creates Guardian SASL engines; server engines take the service principal from the
 * SecurityContext extras.
 */
public class GuardianSaslEngineFactory extends SaslEngineFactory {

    private final Settings settings;
    private final SecurityContext securityContext;

    public GuardianSaslEngineFactory(Settings settings, SecurityContext securityContext) {
        this.settings = settings;
        this.securityContext = securityContext;
    }

    @Override
    public SaslEngine getNewSaslEngine(boolean forClient) {
        return new GuardianSaslEngine(settings, forClient, securityContext);
    }
}
