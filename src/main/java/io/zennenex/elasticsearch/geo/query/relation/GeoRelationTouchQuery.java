/*
 * Answers whether indexed geometries touch a query geometry, as a constant-score Lucene query run
 * in two phases. For each segment, a primary filter from the spatial index proposes candidate
 * documents by bounding box, and matches() confirms each candidate through a secondary filter that
 * is chosen once per weight. That filter is either a plain JTS touches test or, for a hole-free
 * polygon with the interior option on, a wrapper that asks a MAR miss filter about the candidate's
 * bounding box first and falls back to JTS only on an undecided verdict. Document geometries are
 * decoded lazily through the Param loadGeometry hook.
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

public class GeoRelationTouchQuery extends AbstractGeoRelationQuery {
    private static final Logger log = Loggers.getLogger(GeoRelationTouchQuery.class);

    public GeoRelationTouchQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }

    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // The candidate cursor for the first phase is driven only by the query bounding box, so
        // its results still need the exact check in matches().
        return spatialIndex.touchQuery(queryBBox);
    }

    /**
     * create touch secondary filter
     */
    private TouchSecondaryFilter createSecondaryFilter(Param queryParam) {
        TouchSecondaryFilter secondaryFilter = null;

        // The MAR path is taken only when all three conditions hold: the query is a Polygon, the
        // interior option is enabled, and the polygon has no interior rings. Every other case,
        // including a polygon with a single hole, gets the plain JTS filter.
        if (queryGeometry instanceof Polygon) {
            if (queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polygon = (Polygon) queryGeometry;
                if (polygon.getNumInteriorRing() == 0) {
                    try {
                        MARMissFilter marFilter = new MARMissFilter(MARFilterFactory.createMar(queryParam, queryConfiguration));
                        secondaryFilter = new IntermediateFilter(marFilter, new JtsTouchSecondaryFilter(queryParam.geometry));
                    } catch (Exception e) {
                        // If building the MAR fails, the error is logged. With the force option
                        // set, the exception propagates out of createWeight; otherwise the query
                        // continues with the JTS check alone.
                        log.error("failed to create filter based on mar", e);
                        if (queryConfiguration.isPolygonInteriorForce()) {
                            throw e;
                        }
                        secondaryFilter = new JtsTouchSecondaryFilter(queryParam.geometry);
                    }
                } else {
                    secondaryFilter = new JtsTouchSecondaryFilter(queryParam.geometry);
                }
            } else {
                secondaryFilter = new JtsTouchSecondaryFilter(queryParam.geometry);
            }
        } else {
            secondaryFilter = new JtsTouchSecondaryFilter(queryParam.geometry);
        }

        return secondaryFilter;
    }

    @Override
    public Weight createWeight(final IndexSearcher searcher, boolean needsScores) throws IOException {
        // The query box and queryParam are built once per weight and shared by the scorer of every
        // segment; the filters shown only read them.
        final BBox queryBBox = new BBox(queryGeometry);

        final Param queryParam = new Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;

        // Built here rather than per segment, so the prepared geometry and any MAR are reused
        // across segments, and the IntermediateFilter counters accumulate over all of them.
        final TouchSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);

        return new ConstantScoreWeight(this) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                DocIdSetIterator filter = createPrimaryFilter(context, queryBBox);
                // A null primary filter means this segment has no candidates, and a null scorer
                // tells Lucene the segment contributes no matches.
                if (filter == null) {
                    return null;
                }

                // The cast requires that the field's binary doc values are a GeometryDocValues.
                final GeometryDocValues geometryDocValues = (GeometryDocValues) context.reader().getBinaryDocValues(field);
                // One mutable Param serves each segment scorer and is refilled per candidate.
                // loadGeometry decodes the stored geometry for the current docId only when a
                // filter asks for it, so a decision made from the bounding box alone never pays
                // for decoding.
                final Param indexParam = new Param() {
                    @Override
                    public void loadGeometry() {
                        geometry = geometryDocValues.getGeometry(docId);
                    }
                };

                return new ConstantScoreScorer(this, score(), new TwoPhaseIterator(filter) {
                    @Override
                    public boolean matches() throws IOException {
                        // bbox and docId must be set before evaluate, because the MAR filter reads
                        // bbox and loadGeometry reads docId. Skipping either would evaluate
                        // against the previous candidate's data.
                        final int docID = approximation.docID();
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // This is a fixed per-document cost estimate that Lucene uses when
                        // ordering two-phase checks.
                        return 100f;
                    }
                });
            }
        };
    }

    /**
     * indexParam carries the candidate's bbox, docId and lazily loaded geometry; queryParam
     * carries the query geometry and its bbox.
     */
    private interface TouchSecondaryFilter {
        boolean evaluate(Param indexParam, Param queryParam);
    }

    /**
     * Prepares the query geometry once, so repeated touches tests against many candidates reuse
     * its JTS prepared structures.
     */
    public static class JtsTouchSecondaryFilter implements TouchSecondaryFilter {
        private final PreparedGeometry preparedGeometry;

        JtsTouchSecondaryFilter(Geometry queryGeometry) {
            this.preparedGeometry = PreparedGeometryFactory.prepare(queryGeometry);
        }

        @Override
        public final boolean evaluate(Param indexParam, Param queryParam) {
            // Checks that this filter was prepared from the same query geometry object the caller
            // passes. The check runs only when assertions are enabled.
            assert this.preparedGeometry.getGeometry() == queryParam.geometry;
            indexParam.loadGeometry();
            return this.preparedGeometry.touches(indexParam.geometry);
        }
    }

    /**
     * mar filter wrapper for analysis
     */
    private static class IntermediateFilter implements TouchSecondaryFilter {
        private final MARMissFilter marFilter;
        private final JtsTouchSecondaryFilter jtsTouchSecondaryFilter;

        /**
         * These are plain counters of verdicts settled by the MAR filter versus those passed on to
         * JTS. They are reported only from finalize.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARMissFilter marFilter, JtsTouchSecondaryFilter jtsTouchSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsTouchSecondaryFilter = jtsTouchSecondaryFilter;
        }

        @Override
        public boolean evaluate(Param indexParam, Param queryParam) {
            boolean result;
            // 0: accepted by mar, 1: rejected by mar, 2: undecided, evaluated by jts
            switch (marFilter.apply(indexParam.bbox)) {
                case 0 :
                    result = true;
                    filteredByMar++;
                    break;
                case 1 :
                    result = false;
                    filteredByMar++;
                    break;
                case 2 :
                    // Only an undecided verdict pays for loading the document geometry and running
                    // the JTS test.
                    result = jtsTouchSecondaryFilter.evaluate(indexParam, queryParam);
                    filteredByWrapped++;
                    break;
                default:
                    // apply must return 0, 1 or 2; any other value aborts the match with this
                    // exception.
                    throw new IllegalStateException("unknown mar filter result");
            }
            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            // This runs only if the garbage collector finalizes the filter, so the statistics may
            // be logged late or not at all.
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }
}
