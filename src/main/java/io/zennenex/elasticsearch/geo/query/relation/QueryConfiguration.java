/*
 * Holds relation-query options parsed from a string map into Elasticsearch Settings, with typed
 * getters that the touch and within queries and the MAR factory read. Keys that are absent take
 * the defaults declared on each Setting, and equality follows the built Settings.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

public class QueryConfiguration {
    private static final Logger log = Loggers.getLogger(QueryConfiguration.class);

    /**
     * This is the all-defaults instance: interior optimization off, no forcing, quad depth 4, and
     * square tiling off.
     */
    public static final QueryConfiguration EMPTY = new QueryConfiguration(Collections.emptyMap());

    // enable interior optimization
    public static final Setting<Boolean> POLYGON_INTERIOR_ENABLE = Setting.boolSetting("polygon.interior.enable", false);

    // force to use interior optimization, not fallback to JTS evaluation
    public static final Setting<Boolean> POLYGON_INTERIOR_FORCE = Setting.boolSetting("polygon.interior.force", false);

    // specify quad depth if enable polygon interior optimization
    public static final Setting<Integer> POLYGON_INTERIOR_QUAD_DEPTH = Setting.intSetting("polygon.interior.quad.depth", 4);

    // square option for the quad-tree tiling
    public static final Setting<Boolean> POLYGON_INTERIOR_QUAD_SQUARE = Setting.boolSetting("polygon.interior.quad.square", false);

    private final Settings params;

    public QueryConfiguration(Map<String, String> map) {
        // Values are not cached as typed fields; each getter reads and parses its key from these
        // Settings on every call.
        this.params = Settings.builder().put(map).build();
        // Every construction logs the full map at info level, including EMPTY when the class
        // loads.
        log.info("relation query configuration: {}", this.params.getAsMap());
    }

    public boolean isPolygonInteriorEnable() {
        return POLYGON_INTERIOR_ENABLE.get(params);
    }

    public boolean isPolygonInteriorForce() {
        return POLYGON_INTERIOR_FORCE.get(params);
    }

    public int polygonInteriorQuadDepth() {
        return POLYGON_INTERIOR_QUAD_DEPTH.get(params);
    }

    public boolean isPolygonInteriorQuadSquare() {
        return POLYGON_INTERIOR_QUAD_SQUARE.get(params);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryConfiguration that = (QueryConfiguration) o;
        // Equality rests only on the built Settings, so two configurations made from equal maps
        // compare equal and hash alike.
        return Objects.equals(this.params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.params);
    }
}
