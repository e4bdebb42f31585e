/*
 * Finds documents whose stored geometry is disjoint from a query geometry, as a Lucene query that
 * checks candidates in two phases. createWeight builds the query's bounding box and one secondary
 * filter. Each segment's scorer then takes candidate documents from createPrimaryFilter and
 * confirms each one in matches(). A reused Param carries a candidate's bounding box and document
 * id into the filter, which loads the full geometry from doc values only when the JTS disjoint
 * test runs. For a polygon query with no interior rings and the interior option on, a wrapping
 * filter first sorts the candidate's box into accept, reject or full test.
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

/**
 * Combines a primary filter which narrows down the search area with a more expensive secondary filter.
 */
public class GeoRelationDisjointQuery extends AbstractGeoRelationQuery {

    /**
     * Shared by the nested filters, which also log their statistics through it.
     */
    private static final Logger log = Loggers.getLogger(GeoRelationDisjointQuery.class);

    /**
     * a query which inspects geometries that are disjoint with the specified geometry.
     */
    public GeoRelationDisjointQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // Asks the spatial index for the disjoint relation using only the query's bounding box;
        // the exact geometry test is left to the secondary filter.
        return spatialIndex.disjointQuery(queryBBox);
    }

    /**
     * Decides for one candidate whether it matches; indexParam holds the candidate's box and
     * document id, and queryParam holds the query geometry and box.
     */
    private interface DisjointSecondaryFilter {
        boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam);
    }

    /**
     * Exact test through a JTS prepared geometry, built once from the query so its cached
     * structures are reused for every candidate.
     */
    public static class JtsDisjointSecondaryFilter implements DisjointSecondaryFilter {

        private final PreparedGeometry preparedGeometry;

        JtsDisjointSecondaryFilter(Geometry queryGeometry) {
            preparedGeometry = PreparedGeometryFactory.prepare(queryGeometry);
        }

        @Override
        public final boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            // The prepared geometry must come from the very object in queryParam;
            // createSecondaryFilter keeps this true by building both from param.geometry.
            assert preparedGeometry.getGeometry() == queryParam.geometry;
            // The candidate's geometry is read from doc values only here, so documents settled by
            // bounding box alone never pay for that read.
            indexParam.loadGeometry();
            return preparedGeometry.disjoint(indexParam.geometry);
        }
    }

    private static class IntermediateFilter implements DisjointSecondaryFilter {

        private final MARMissFilter marFilter;
        private final JtsDisjointSecondaryFilter jtsDisjointSecondaryFilter;

        /**
         * One instance serves every segment scorer of a weight, so these counts add up over all
         * segments.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARMissFilter marFilter,
                           JtsDisjointSecondaryFilter jtsDisjointSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsDisjointSecondaryFilter = jtsDisjointSecondaryFilter;
        }

        @Override
        public boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            boolean result;
            // apply sorts the candidate box into three outcomes: 0 accepts and 1 rejects without
            // loading the geometry, and 2 hands the document to the JTS test; any other value
            // fails the search.
            switch (marFilter.apply(indexParam.bbox)) {
                case 0: result = true; filteredByMar++; break;
                case 1: result = false; filteredByMar++; break;
                case 2: result = jtsDisjointSecondaryFilter.evaluate(indexParam, queryParam); filteredByWrapped++; break;
                default:
                    throw new IllegalStateException("unknown mar filter result");
            }
            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            // Runs only if the garbage collector finalizes the filter, so the counts show up at
            // debug level at that point or never.
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }

    /**
     * Uses the wrapping filter only when the query is a polygon, the interior option is on and the
     * polygon has no interior rings; every other case, including a failed build with forcing off,
     * gets the plain JTS filter.
     */
    private DisjointSecondaryFilter createSecondaryFilter(AbstractGeoRelationQuery.Param param) {
        DisjointSecondaryFilter secondaryFilter = null;
        if (queryGeometry instanceof Polygon) {
            if (this.queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polygon = (Polygon)queryGeometry;
                if (polygon.getNumInteriorRing() == 0) {
                    try {
                        secondaryFilter = new IntermediateFilter(new MARMissFilter(MARFilterFactory.createMar(param, queryConfiguration)),
                                new JtsDisjointSecondaryFilter(param.geometry));
                    }
                    catch (Exception e) {
                        log.error("failed to create filter based on mar", e);
                        // With forcing on, a build failure ends the query instead of falling back;
                        // since the method declares no checked exceptions, only unchecked ones can
                        // reach this rethrow.
                        if (this.queryConfiguration.isPolygonInteriorForce())
                            throw e;
                        secondaryFilter = new JtsDisjointSecondaryFilter(param.geometry);
                    }
                }
                else
                    secondaryFilter = new JtsDisjointSecondaryFilter(param.geometry);
            }
            else
                secondaryFilter = new JtsDisjointSecondaryFilter(param.geometry);
        }
        else
            secondaryFilter = new JtsDisjointSecondaryFilter(param.geometry);
        return secondaryFilter;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
        // Built once per weight; queryBBox, queryParam and the secondary filter are then shared by
        // every segment's scorer.
        final BBox queryBBox = new BBox(queryGeometry);
        final AbstractGeoRelationQuery.Param queryParam = new AbstractGeoRelationQuery.Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;
        final DisjointSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);

        return new ConstantScoreWeight(this) {

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                final DocIdSetIterator approximation = createPrimaryFilter(context, queryBBox);
                // No candidates in this segment; a null scorer tells Lucene that nothing in it
                // matches.
                if (approximation == null) return null;
                final GeometryDocValues geometryDocValues = (GeometryDocValues) context.reader().getBinaryDocValues(field);

                // One Param per scorer, overwritten for each candidate; loadGeometry reads by
                // docId, so docId has to be set before the filter can call it.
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
                        // just load bbox cost less compared to geometry
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        // Set before evaluate so a lazy loadGeometry reads the current document,
                        // not the one checked before it.
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // Fixed per-document cost estimate that Lucene uses to order this check
                        // against other two-phase checks.
                        return 100.0f;
                    }
                };

                // Every match gets the same constant score.
                return new ConstantScoreScorer(this, score(), iterator);
            }
        };
    }
}
