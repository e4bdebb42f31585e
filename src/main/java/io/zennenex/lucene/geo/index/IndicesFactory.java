/*
 * Looks up the singleton factory of each index kind by type name, comparing the name with each
 * factory's own name(). An unknown name throws IllegalArgumentException naming the type.
 */
package io.zennenex.lucene.geo.index;

import io.zennenex.lucene.geo.index.rtree.RStarTree;
import io.zennenex.lucene.geo.index.rtree.RTree;
import io.zennenex.lucene.geo.index.trajectory.Seti;
import io.zennenex.lucene.geo.index.vptree.VpTree;

/**
 * The index factories by the type names that field settings and segment metadata use.
 */
public final class IndicesFactory {

    private IndicesFactory() {
    }

    public static SpatialIndex.Factory getSpatialIndexFactory(String type) {
        // Calling equals on the factory's name means a null type simply fails to match and reaches
        // the IllegalArgumentException below, rather than throwing NullPointerException.
        if (RTree.FACTORY.name().equals(type)) {
            return RTree.FACTORY;
        } else if (RStarTree.FACTORY.name().equals(type)) {
            return RStarTree.FACTORY;
        }
        throw new IllegalArgumentException("unknown spatial index type [" + type + "]");
    }

    public static GeometryNNIndex.Factory getGeometryNNIndexFactory(String type) {
        if (VpTree.FACTORY.name().equals(type)) {
            return VpTree.FACTORY;
        }
        throw new IllegalArgumentException("unknown similarity index type [" + type + "]");
    }

    public static TrajectoryIndex.Factory getTrajectoryIndexFactory(String type) {
        if (Seti.FACTORY.name().equals(type)) {
            return Seti.FACTORY;
        }
        throw new IllegalArgumentException("unknown trajectory index type [" + type + "]");
    }
}
