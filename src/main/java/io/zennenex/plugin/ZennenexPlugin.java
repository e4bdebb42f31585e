package io.zennenex.plugin;

import io.zennenex.license.es.LicenseModule;

import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.plugins.Plugin;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin {

    @Override
    public Collection<Module> createGuiceModules() {
        return Collections.singletonList(createLicenseModule());
    }

    /**
     * The module that binds the node's licence.
     */
    protected Module createLicenseModule() {
        return new LicenseModule();
    }
}
