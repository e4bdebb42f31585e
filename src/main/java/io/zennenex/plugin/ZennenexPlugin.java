package io.zennenex.plugin;

import io.zennenex.license.es.LicenseModule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.index.shard.ShardPathSelector;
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

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(
            // tiered shard path selection
            ShardPathSelector.INDEX_SHARD_MAX_SIZE_SETTING,
            ShardPathSelector.INDEX_SHARD_PATH_SELECTOR_SPACE_FACTOR_SETTING);
    }
}
