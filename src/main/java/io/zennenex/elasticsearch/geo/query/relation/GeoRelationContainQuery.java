/*
 * Matches documents whose geometry contains the query geometry. Candidates come from the spatial
 * index's containQuery for the query box, and each candidate is confirmed by testing whether the
 * prepared query geometry lies within the document's geometry.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Weight;

/**
 * Documents whose geometry contains the query geometry (the query geometry is within the
 * document's).
 */
public class GeoRelationContainQuery extends AbstractGeoRelationQuery {

    public GeoRelationContainQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // Called once per segment that has a spatial index. The box is the query geometry's,
        // computed once per weight.
        return spatialIndex.containQuery(queryBBox);
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
        final PreparedGeometry preparedGeometry = PreparedGeometryFactory.prepare(queryGeometry);
        // The query geometry is prepared once per weight, so its internal structures are reused
        // for every document tested. MARMissFilter answers 1 for a document whose box lies inside
        // the query polygon's MAR, so such documents skip the exact test.
        return createRelationWeight(preparedGeometry::within, mar -> new MARMissFilter(mar)::apply);
    }
}
