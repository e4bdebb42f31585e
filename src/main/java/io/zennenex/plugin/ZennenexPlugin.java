package io.zennenex.plugin;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;
import io.zennenex.elasticsearch.geo.query.function.GeoFunctionQueryBuilder;
import io.zennenex.license.es.LicenseModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements MapperPlugin, SearchPlugin {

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

    /**
     * The custom-index geo field (geometry storage).
     */
    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        return Collections.singletonMap(CustomIndexGeoShapeFieldMapper.CONTENT_TYPE,
                new CustomIndexGeoShapeFieldMapper.TypeParser());
    }

    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> queries = new ArrayList<>();
        addGeoFunctionQueries(queries);
        return queries;
    }

    /**
     * The geo function filter.
     */
    private static void addGeoFunctionQueries(List<QuerySpec<?>> queries) {
        queries.add(new QuerySpec<>(GeoFunctionQueryBuilder.NAME, GeoFunctionQueryBuilder::new,
                GeoFunctionQueryBuilder::fromXContent));
    }
}
