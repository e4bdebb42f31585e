/*
 * Abstract per-segment binary doc values that also act as a GeometryStore, adding loaders for the
 * spatial index metadata, the spatial index, the geometry nearest-neighbour index and the
 * trajectory index, plus a per-document trajectory lookup.
 */
package io.zennenex.lucene.geo.codec;

import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.lucene.geo.index.GeometryStore;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.TrajectoryIndex;
import io.zennenex.lucene.geo.index.meta.IndexMetaWrapper;
import io.zennenex.lucene.geo.temporal.Trajectory;

import org.apache.lucene.index.BinaryDocValues;

public abstract class GeometryDocValues extends BinaryDocValues implements GeometryStore {

  public abstract IndexMetaWrapper loadSpatialIndexMeta();

  public abstract SpatialIndex loadSpatialIndex();

  public abstract GeometryNNIndex loadGeometryNNIndex();

  public abstract Trajectory getTrajectory(int docId);

  public abstract TrajectoryIndex loadTrajectoryIndex();

}
