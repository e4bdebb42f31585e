package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;

/**
 * What a trajectory function is: its name in requests, the type of its value and how a value
 * source is made from the request's params.
 */
public class TrajectoryValueSourceMeta {

    private final String name;
    private final Types.Type type;
    private final BaseTrajectoryValueSource.Factory factory;

    TrajectoryValueSourceMeta(String name, Types.Type type, BaseTrajectoryValueSource.Factory factory) {
        this.name = name;
        this.type = type;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public Types.Type getType() {
        return type;
    }

    BaseTrajectoryValueSource.Factory getFactory() {
        return factory;
    }
}
