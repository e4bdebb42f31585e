/*
 * Finds documents whose stored geometry intersects a query geometry, as a Lucene query that checks
 * candidates in two phases. createWeight computes the query's bounding box and builds one
 * secondary filter, shared by each segment's scorer. The scorer takes candidates from
 * createPrimaryFilter and confirms each in matches(), passing the candidate's box and id through a
 * reused Param. The full geometry is read from doc values only when the JTS intersects test runs.
 * For a polygon query with no interior rings and the interior option on, a wrapping filter may
 * accept or reject a candidate from its box alone.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;

public class GeoRelationIntersectQuery extends AbstractGeoRelationQuery {

    /**
     * Also used by the nested filter for its statistics and by createSecondaryFilter for build
     * errors.
     */
    private static final Logger log = Loggers.getLogger(GeoRelationIntersectQuery.class);

    /**
     * a query which returns geometries that intersect the specified geometry.
     */
    public GeoRelationIntersectQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // Requests the intersect relation from the spatial index using only the query's bounding
        // box; the exact test is done by the secondary filter.
        return spatialIndex.intersectQuery(queryBBox);
    }

    /**
     * Decides for one candidate whether it matches; indexParam carries the candidate and
     * queryParam the query geometry and box.
     */
    private interface IntersectSecondaryFilter {
        boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam);
    }

    /**
     * Exact test through a JTS prepared geometry built once from the query, so its prepared
     * structures are reused for every candidate document.
     */
    public static class JtsIntersectSecondaryFilter implements IntersectSecondaryFilter {

        private final PreparedGeometry preparedGeometry;

        JtsIntersectSecondaryFilter(Geometry queryGeometry) {
            preparedGeometry = PreparedGeometryFactory.prepare(queryGeometry);
        }

        @Override
        public final boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            // The prepared geometry must wrap the same object as queryParam's geometry;
            // createSecondaryFilter builds both from param.geometry, which keeps this true.
            assert preparedGeometry.getGeometry() == queryParam.geometry;
            // Loads the candidate geometry from doc values only once the box alone could not
            // decide.
            indexParam.loadGeometry();
            return preparedGeometry.intersects(indexParam.geometry);
        }
    }

    private static class IntermediateFilter implements IntersectSecondaryFilter {

        private final MARHitFilter marFilter;
        private final JtsIntersectSecondaryFilter jtsIntersectSecondaryFilter;

        /**
         * One instance is shared by every segment scorer of a weight, so these counts sum over all
         * segments.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARHitFilter marFilter, JtsIntersectSecondaryFilter jtsIntersectSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsIntersectSecondaryFilter = jtsIntersectSecondaryFilter;
        }

        @Override
        public boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            boolean result;
            // apply sorts the candidate box into three outcomes: 0 accepts and 1 rejects without
            // loading the geometry, 2 passes the document to the JTS test, and any other value
            // fails the search.
            switch (marFilter.apply(indexParam.bbox)) {
                case 0: result = true; filteredByMar++; break;
                case 1: result = false; filteredByMar++; break;
                case 2: result = jtsIntersectSecondaryFilter.evaluate(indexParam, queryParam);
                    filteredByWrapped++; break;
                default:
                    throw new IllegalStateException("unknown mar filter result");
            }
            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            // Happens only if the filter is finalized by the garbage collector, so the statistics
            // may never be logged.
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }

    /**
     * Only a polygon query with the interior option on and no interior rings gets the wrapping
     * filter; every other case, including a failed build with forcing off, gets the plain JTS
     * filter.
     */
    private IntersectSecondaryFilter createSecondaryFilter(AbstractGeoRelationQuery.Param param) {
        IntersectSecondaryFilter secondaryFilter = null;
        if (queryGeometry instanceof Polygon) {
            if (this.queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polygon = (Polygon)queryGeometry;
                if (polygon.getNumInteriorRing() == 0) {
                    try {
                        secondaryFilter = new IntermediateFilter(new MARHitFilter(MARFilterFactory.createMar(param, queryConfiguration)),
                                new JtsIntersectSecondaryFilter(param.geometry));
                    }
                    catch (Exception e) {
                        log.error("failed to create filter based on mar", e);
                        // Forcing makes a build failure fail the query rather than fall back; only
                        // unchecked exceptions can reach this rethrow, since the method declares
                        // none.
                        if (this.queryConfiguration.isPolygonInteriorForce())
                            throw e;
                        secondaryFilter = new JtsIntersectSecondaryFilter(param.geometry);
                    }
                }
                else
                    secondaryFilter = new JtsIntersectSecondaryFilter(param.geometry);
            }
            else
                secondaryFilter = new JtsIntersectSecondaryFilter(param.geometry);
        }
        else
            secondaryFilter = new JtsIntersectSecondaryFilter(param.geometry);
        return secondaryFilter;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
        // Built once per weight; the box, queryParam and the filter are reused by every segment's
        // scorer.
        final BBox queryBBox = new BBox(queryGeometry);
        final AbstractGeoRelationQuery.Param queryParam = new AbstractGeoRelationQuery.Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;
        final IntersectSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);
        return new ConstantScoreWeight(this) {

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                final DocIdSetIterator approximation = createPrimaryFilter(context, queryBBox);
                // With no candidates in this segment, a null scorer tells Lucene there are no
                // matches here.
                if (approximation == null)
                    return null;
                final GeometryDocValues geometryDocValues = (GeometryDocValues) context.reader().getBinaryDocValues(field);
                // One Param per scorer, overwritten per candidate; loadGeometry reads by docId, so
                // docId must be set before evaluate.
                final Param indexParam = new Param() {
                    @Override
                    public void loadGeometry() {
                        geometry = geometryDocValues.getGeometry(docId);
                    }
                };
                final TwoPhaseIterator iterator = new TwoPhaseIterator(approximation) {
                    @Override
                    public boolean matches() throws IOException {
                        final int docID = this.approximation.docID();
                        // Only the box is read up front, since the wrapping filter may settle the
                        // document without the geometry.
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        // Set before evaluate so any lazy geometry load targets this document.
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // Fixed per-document cost estimate that Lucene uses to order two-phase
                        // checks.
                        return 100.0f;
                    }
                };
                // Every match gets the same constant score.
                return new ConstantScoreScorer(this, score(), iterator);
            }
        };
    }
}
