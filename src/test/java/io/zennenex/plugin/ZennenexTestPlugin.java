/*
 * Subclasses the plugin only to change which licence gets bound, and keeps every other part as the
 * parent builds it.
 */
package io.zennenex.plugin;

import io.zennenex.license.es.MockLicense;
import io.zennenex.license.es.ZennenexLicense;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.settings.Settings;

/**
 * The plugin as tests load it: the same parts, with MockLicense bound in place of the production
 * licence, so tests begin behind the licence check.
 */
public class ZennenexTestPlugin extends ZennenexPlugin {

    public ZennenexTestPlugin(Settings settings) {
        super(settings);
    }

    @Override
    protected Module createLicenseModule() {
        // The mock is bound as an instance, so every part of the node that injects the licence
        // gets this same object.
        return binder -> binder.bind(ZennenexLicense.class).toInstance(new MockLicense());
    }
}
