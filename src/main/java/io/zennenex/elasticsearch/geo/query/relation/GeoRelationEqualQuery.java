/*
 * Finds documents whose stored geometry equals a query geometry, as a Lucene query that checks
 * candidates in two phases. createWeight builds the query's bounding box and one secondary filter,
 * and each segment's scorer confirms the candidates from createPrimaryFilter in matches(). A Param
 * reused across documents carries the candidate's box and id, and the geometry is loaded from doc
 * values only when the equality test runs. For a polygon query without interior rings and with the
 * interior option on, a wrapping filter can settle a document from its bounding box before any
 * geometry is read.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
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
 * Equal query aims to retrieve 'exactly identical' geometries according to the query.
 */
public class GeoRelationEqualQuery extends AbstractGeoRelationQuery {

    /**
     * Also used by the nested filter to log its statistics.
     */
    private static final Logger log = Loggers.getLogger(GeoRelationEqualQuery.class);

    /**
     * a query that inspects geometries that 'exactly identical' with the specified geometry.
     */
    public GeoRelationEqualQuery(Geometry queryGeometry, String field,
                                 QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // Gets candidates from the spatial index's equal relation, keyed only on the query's
        // bounding box; exact equality is checked afterwards by the secondary filter.
        return spatialIndex.equalQuery(queryBBox);
    }

    /**
     * Decides for one candidate whether it matches; indexParam describes the candidate and
     * queryParam the query.
     */
    private interface EqualSecondaryFilter {
        boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam);
    }

    /**
     * Holds no state: it loads the candidate geometry and compares it with queryParam's geometry
     * through Geometry.equals, so one instance can serve any query.
     */
    private static class JtsEqualSecondaryFilter implements EqualSecondaryFilter {

        @Override
        public final boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            // Geometry is read only here, so documents settled by bounding box never load it.
            indexParam.loadGeometry();
            return indexParam.geometry.equals(queryParam.geometry);
        }
    }

    private static class IntermediateFilter implements EqualSecondaryFilter {

        private final MARMissFilter marFilter;
        private final JtsEqualSecondaryFilter jtsEqualSecondaryFilter;

        /**
         * Shared by every segment scorer of the weight, so the counts cover all segments together.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARMissFilter marFilter, JtsEqualSecondaryFilter jtsEqualSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsEqualSecondaryFilter = jtsEqualSecondaryFilter;
        }

        @Override
        public boolean evaluate(AbstractGeoRelationQuery.Param indexParam, AbstractGeoRelationQuery.Param queryParam) {
            boolean result;
            // Three outcomes from the candidate's box: 0 accepts and 1 rejects without reading the
            // geometry, 2 falls through to the full equality test, and any other value fails the
            // search.
            switch (marFilter.apply(indexParam.bbox)) {
                case 0: result = true; filteredByMar++; break;
                case 1: result = false; filteredByMar++; break;
                case 2: result = jtsEqualSecondaryFilter.evaluate(indexParam, queryParam); filteredByWrapped++; break;
                default:
                    throw new IllegalStateException("unknown mar filter result");
            }
            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            // Logged only if the filter is finalized by the garbage collector, so the counts may
            // never appear.
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }

    /**
     * The wrapping filter is chosen only for a polygon query with the interior option on and no
     * interior rings; all other cases, and a failed build when forcing is off, use the plain
     * equality filter.
     */
    private EqualSecondaryFilter createSecondaryFilter(AbstractGeoRelationQuery.Param param) {
        EqualSecondaryFilter secondaryFilter = null;
        if (queryGeometry instanceof Polygon) {
            if (this.queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polygon = (Polygon)queryGeometry;
                if (polygon.getNumInteriorRing() == 0) {
                    try {
                        secondaryFilter = new IntermediateFilter(new MARMissFilter(MARFilterFactory.createMar(param, queryConfiguration)),
                                new JtsEqualSecondaryFilter());
                    }
                    catch (Exception e) {
                        log.error("failed to create filter based on mar", e);
                        // Forcing turns a build failure into a failed query; only unchecked
                        // exceptions can arrive here, as the method declares none.
                        if (this.queryConfiguration.isPolygonInteriorForce())
                            throw e;
                        secondaryFilter = new JtsEqualSecondaryFilter();
                    }
                }
                else
                    secondaryFilter = new JtsEqualSecondaryFilter();
            }
            else
                secondaryFilter = new JtsEqualSecondaryFilter();
        }
        else
            secondaryFilter = new JtsEqualSecondaryFilter();
        return secondaryFilter;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
        // Computed once per weight and captured by each segment's scorer along with queryParam and
        // the filter.
        final BBox queryBBox = new BBox(queryGeometry);
        final AbstractGeoRelationQuery.Param queryParam = new AbstractGeoRelationQuery.Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;
        final EqualSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);

        return new ConstantScoreWeight(this) {

            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                final DocIdSetIterator approximation = createPrimaryFilter(context, queryBBox);
                // A null scorer marks this segment as having no matches.
                if (approximation == null) return null;
                final GeometryDocValues geometryDocValues = (GeometryDocValues) context.reader().getBinaryDocValues(field);
                // Reused for every candidate in the segment; docId must be current before
                // loadGeometry runs.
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
                        // The box alone is read first because the wrapping filter may decide from
                        // it without loading the geometry.
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        // Must be set before evaluate, or a lazy geometry load would read the
                        // previous document.
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // Fixed cost estimate per document that Lucene uses when ordering
                        // two-phase checks.
                        return 100.0f;
                    }
                };

                // Matches all receive one constant score.
                return new ConstantScoreScorer(this, score(), iterator);
            }
        };
    }
}
