package io.zennenex.plugin;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;
import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionFetchSubPhase;
import io.zennenex.elasticsearch.geo.trajectory.query.function.TrajectoryFunctionQueryBuilder;
import io.zennenex.elasticsearch.geo.trajectory.query.relation.TrajectorySimpleRelationQueryBuilder;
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
import org.elasticsearch.search.fetch.FetchSubPhase;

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

    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> queries = new ArrayList<>();
        queries.add(geoRelationQuery());
        queries.add(trajectorySimpleRelationQuery());
        queries.add(trajectoryFunctionQuery());
        return queries;
    }

    /**
     * geo_relation_query: documents whose geometry has a relation to a WKT shape.
     */
    private static QuerySpec<?> geoRelationQuery() {
        return new QuerySpec<>(GeoRelationQueryBuilder.NAME, GeoRelationQueryBuilder::new,
                GeoRelationQueryBuilder::fromXContent);
    }

    /**
     * trajectory_simple_relation_query: trajectories (path + times) with a relation to a polygon in a time window.
     */
    private static QuerySpec<?> trajectorySimpleRelationQuery() {
        return new QuerySpec<>(TrajectorySimpleRelationQueryBuilder.NAME, TrajectorySimpleRelationQueryBuilder::new,
                TrajectorySimpleRelationQueryBuilder::fromXContent);
    }

    /**
     * trajectory_function_query: a trajectory function whose value each hit gets as a hit field.
     */
    private static QuerySpec<?> trajectoryFunctionQuery() {
        return new QuerySpec<>(TrajectoryFunctionQueryBuilder.NAME, TrajectoryFunctionQueryBuilder::new,
                TrajectoryFunctionQueryBuilder::fromXContent);
    }

    /**
     * Trajectory functions: the hit fields of each trajectory_function_query.
     */
    @Override
    public List<FetchSubPhase> getFetchSubPhases(FetchPhaseConstructionContext context) {
        return Collections.singletonList(new TrajectoryFunctionFetchSubPhase());
    }

    /**
     * The custom-index geo field (geometry storage).
     */
    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        return Collections.singletonMap(CustomIndexGeoShapeFieldMapper.CONTENT_TYPE,
                new CustomIndexGeoShapeFieldMapper.TypeParser());
    }
}
