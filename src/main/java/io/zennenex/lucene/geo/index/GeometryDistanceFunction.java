/*
 * Pluggable distance for comparing document geometries, with the JTS discrete Hausdorff distance
 * as the one implementation given.
 */
package io.zennenex.lucene.geo.index;

import com.vividsolutions.jts.algorithm.distance.DiscreteHausdorffDistance;
import com.vividsolutions.jts.geom.Geometry;

/**
 * A distance between two geometries, used by the similarity index. The index prunes with the
 * triangle inequality, so the function should behave as a metric.
 */
public interface GeometryDistanceFunction {

    float distance(Geometry geometry1, Geometry geometry2);

    /**
     * The discrete Hausdorff distance of JTS, taken on the geometries' vertices.
     */
    class HausdorffDistance implements GeometryDistanceFunction {

        @Override
        public float distance(Geometry geometry1, Geometry geometry2) {
            // The double result is narrowed to float to fit the interface, which loses precision
            // on large distances.
            return (float) DiscreteHausdorffDistance.distance(geometry1, geometry2);
        }
    }
}
