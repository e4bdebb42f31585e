/*
 * Finds indexed geometries that lie within a query geometry, as a constant-score, two-phase Lucene
 * query. The spatial index supplies bounding-box candidates per segment, and matches() decides
 * each one with a secondary filter created once per weight. That filter is either a direct JTS
 * within test of the document geometry against the query geometry or, for a hole-free polygon with
 * the interior option enabled, a wrapper that consults a MAR hit filter on the candidate's
 * bounding box and runs JTS only when that verdict is undecided. Geometry decoding happens lazily
 * through Param.loadGeometry.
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

public class GeoRelationWithinQuery extends AbstractGeoRelationQuery {
    private static final Logger log = Loggers.getLogger(GeoRelationWithinQuery.class);

    public GeoRelationWithinQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // The within cursor is computed from the query bounding box only, so each candidate is
        // still confirmed in matches().
        return spatialIndex.withinQuery(queryBBox);
    }

    /**
     * create within secondary filter
     */
    private WithinSecondaryFilter createSecondaryFilter(Param queryParam) {
        WithinSecondaryFilter secondaryFilter = null;

        // The MAR wrapper is used only for a Polygon query with the interior option on and zero
        // interior rings; a polygon with holes, or any other geometry type, uses the plain JTS
        // filter.
        if (queryGeometry instanceof Polygon) {
            if (queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polygon = (Polygon) queryGeometry;
                if (polygon.getNumInteriorRing() == 0) {
                    try {
                        MARHitFilter marFilter = new MARHitFilter(MARFilterFactory.createMar(queryParam, queryConfiguration));
                        secondaryFilter = new IntermediateFilter(marFilter, new JtsWithinSecondaryFilter());
                    } catch (Exception e) {
                        // A failure while building the MAR is logged, then rethrown out of
                        // createWeight when the force option is set, or otherwise replaced by the
                        // plain JTS filter.
                        log.error("failed to create filter based on mar", e);
                        if (queryConfiguration.isPolygonInteriorForce()) {
                            throw e;
                        }
                        secondaryFilter = new JtsWithinSecondaryFilter();
                    }
                } else {
                    secondaryFilter = new JtsWithinSecondaryFilter();
                }
            } else {
                secondaryFilter = new JtsWithinSecondaryFilter();
            }
        } else {
            secondaryFilter = new JtsWithinSecondaryFilter();
        }

        return secondaryFilter;
    }

    @Override
    public Weight createWeight(final IndexSearcher searcher, boolean needsScores) throws IOException {
        // The bounding box and queryParam are computed once per weight and shared read-only by
        // every segment scorer.
        final BBox queryBBox = new BBox(queryGeometry);

        final Param queryParam = new Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;

        // A single filter instance serves all segments, so any MAR is built once and the wrapper's
        // counters sum over every segment searched.
        final WithinSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);

        return new ConstantScoreWeight(this) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                DocIdSetIterator filter = createPrimaryFilter(context, queryBBox);
                // No primary filter means no candidates here, and returning a null scorer lets
                // Lucene skip the segment.
                if (filter == null) {
                    return null;
                }

                // The cast assumes the field's binary doc values were produced by
                // GeometryDocValues.
                final GeometryDocValues geometryDocValues = (GeometryDocValues) context.reader().getBinaryDocValues(field);
                // The Param is reused for each candidate in this segment. Its loadGeometry
                // override reads the geometry for whatever docId is currently set, and only when a
                // filter calls it.
                final Param indexParam = new Param() {
                    @Override
                    public void loadGeometry() {
                        geometry = geometryDocValues.getGeometry(docId);
                    }
                };

                return new ConstantScoreScorer(this, score(), new TwoPhaseIterator(filter) {
                    @Override
                    public boolean matches() throws IOException {
                        final int docID = approximation.docID();
                        // Both fields must be refreshed before evaluate: the MAR filter uses bbox
                        // and the lazy load uses docId. Stale values would judge the previous
                        // document.
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // This is a constant cost hint that Lucene uses to order two-phase
                        // confirmations.
                        return 100f;
                    }
                });
            }
        };
    }

    private interface WithinSecondaryFilter {
        boolean evaluate(Param indexParam, Param queryParam);
    }

    /**
     * Tests the document geometry within the query geometry, not the reverse. For example, a point
     * strictly inside the query polygon matches, while a line lying only on the polygon's boundary
     * does not, since JTS within requires the interiors to meet.
     */
    public static class JtsWithinSecondaryFilter implements WithinSecondaryFilter {
        @Override
        public final boolean evaluate(Param indexParam, Param queryParam) {
            indexParam.loadGeometry();
            // The query geometry is not prepared, so each candidate runs a full Geometry.within
            // computation.
            return indexParam.geometry.within(queryParam.geometry);
        }
    }

    /**
     * mar filter wrapper for analysis
     */
    private static class IntermediateFilter implements WithinSecondaryFilter {
        private final MARHitFilter marFilter;
        private final JtsWithinSecondaryFilter jtsWithinSecondaryFilter;

        /**
         * These count verdicts settled by the MAR hit filter against those handed to JTS; they are
         * only ever logged from finalize.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARHitFilter marFilter, JtsWithinSecondaryFilter jtsWithinSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsWithinSecondaryFilter = jtsWithinSecondaryFilter;
        }

        @Override
        public boolean evaluate(Param indexParam, Param queryParam) {
            boolean result;
            // 0: accepted by mar, 1: rejected by mar, 2: undecided, evaluated by jts
            switch (marFilter.apply(indexParam.bbox)) {
                case 0:
                    result = true;
                    filteredByMar++;
                    break;
                case 1:
                    result = false;
                    filteredByMar++;
                    break;
                case 2:
                    // Only when the MAR verdict is undecided is the document geometry decoded and
                    // tested exactly.
                    result = jtsWithinSecondaryFilter.evaluate(indexParam, queryParam);
                    filteredByWrapped++;
                    break;
                default:
                    // Results outside 0 to 2 fail the match with this exception.
                    throw new IllegalStateException("unknown mar filter result");
            }
            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            // Logging depends on garbage-collector finalization, so the counts may appear late or
            // never.
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }
}
