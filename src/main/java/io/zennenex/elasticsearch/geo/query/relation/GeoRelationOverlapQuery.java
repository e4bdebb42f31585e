/*
 * Answers an overlap query on a geometry field in two phases: the spatial index narrows each
 * segment to documents whose stored box overlaps the query box, then a secondary filter decides
 * each candidate from the real shapes. createWeight builds one query Param and one secondary
 * filter per weight and shares them across every segment's scorer. Each scorer keeps its own index
 * Param, which matches() refills for each candidate. The secondary filter is either a plain JTS
 * overlaps test or, for a hole-free polygon with the interior option on, one that first asks a
 * MARMissFilter and calls JTS only when that answer is undecided.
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

public class GeoRelationOverlapQuery extends AbstractGeoRelationQuery {

    private static final Logger log = Loggers.getLogger(GeoRelationOverlapQuery.class);

    public GeoRelationOverlapQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        super(queryGeometry, field, queryConfiguration);
    }


    @Override
    protected Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox) {
        // Primary phase: the cursor yields candidates by bounding box alone, so it can include
        // documents whose shapes do not overlap; the secondary filter removes them.
        return spatialIndex.overlapQuery(queryBBox);
    }

    private static interface OverlapSecondaryFilter {
        /**
         * 用于在primary filter执行结束之后，对于记录进行精确匹配，判断是否应该命中
         *
         * @param indexParam : 实际索引记录的参数信息
         * @param queryParam : 参与查询的参数信息
         */
        boolean evaluate(Param indexParam, Param queryParam);
    }


    public static class JtsOverlapSecondaryFilter implements OverlapSecondaryFilter {
        private final PreparedGeometry preparedGeometry;

        JtsOverlapSecondaryFilter(Geometry queryGeometry) {
            // Preparing once lets every candidate's overlaps test reuse the query geometry's
            // cached structures instead of rebuilding them.
            this.preparedGeometry = PreparedGeometryFactory.prepare(queryGeometry);
        }

        @Override
        public final boolean evaluate(Param indexParam, Param queryParam) {
            assert preparedGeometry.getGeometry() == queryParam.geometry;

            // Decoding the document shape is deferred to this point, so candidates that
            // IntermediateFilter settles from the box never pay for it; loadGeometry reads the
            // docId that matches() set just before.
            indexParam.loadGeometry();
            final Geometry docGeometry = indexParam.geometry;
            return preparedGeometry.overlaps(docGeometry);
        }
    }

    private static class IntermediateFilter implements OverlapSecondaryFilter {
        private final MARMissFilter marFilter; // mar filter for query polygon
        private final JtsOverlapSecondaryFilter jtsOverlapSecondaryFilter;

        /**
         * Every segment scorer of one weight updates these counters; they only feed the debug line
         * written when the object is finalized.
         */
        private int filteredByMar = 0;
        private int filteredByWrapped = 0;

        IntermediateFilter(MARMissFilter marFilter, JtsOverlapSecondaryFilter jtsOverlapSecondaryFilter) {
            this.marFilter = marFilter;
            this.jtsOverlapSecondaryFilter = jtsOverlapSecondaryFilter;
        }

        @Override
        public boolean evaluate(Param indexParam, Param queryParam) {
            final boolean result;

            // 0: hit decided by mar, 1: miss decided by mar, 2: undecided, checked by jts
            switch (marFilter.apply(indexParam.bbox)) {
                case 0: {
                    result = true;
                    ++filteredByMar;
                    break;
                }

                case 1: {
                    result = false;
                    ++filteredByMar;
                    break;
                }

                case 2: {
                    // Undecided from the box alone, so the exact shapes decide; this is the only
                    // branch that decodes the document geometry.
                    result = jtsOverlapSecondaryFilter.evaluate(indexParam, queryParam);
                    ++filteredByWrapped;
                    break;
                }

                default:
                    throw new IllegalStateException("unknown mar filter result");
            }

            return result;
        }

        @Override
        protected void finalize() throws Throwable {
            log.debug("dump statistics: filteredByMar[{}], filteredByWrapped[{}]", filteredByMar, filteredByWrapped);
        }
    }

    /**
     * Only a Polygon with zero interior rings and isPolygonInteriorEnable() set tries the
     * IntermediateFilter; a polygon with one hole, a line, a point, or the option turned off gets
     * the plain JTS filter.
     */
    private OverlapSecondaryFilter createSecondaryFilter(Param param) {
        OverlapSecondaryFilter result = null;

        if (queryGeometry instanceof Polygon) {
            if (queryConfiguration.isPolygonInteriorEnable()) {
                Polygon polyQuery = (Polygon) queryGeometry;
                if (polyQuery.getNumInteriorRing() == 0) {
                    try {
                        result = new IntermediateFilter(
                                new MARMissFilter(MARFilterFactory.createMar(param, queryConfiguration)),
                                new JtsOverlapSecondaryFilter(param.geometry));
                    } catch (Exception e) {
                        // If building the MAR-based filter throws, isPolygonInteriorForce() turns
                        // the error into a query failure; otherwise the query falls back to the
                        // JTS-only filter.
                        log.error("failed to create filter based on mar", e);
                        if (queryConfiguration.isPolygonInteriorForce()) {
                            throw e;
                        } else {
                            result = new JtsOverlapSecondaryFilter(param.geometry);
                        }
                    }
                } else {
                    result = new JtsOverlapSecondaryFilter(param.geometry);
                }
            } else {
                result = new JtsOverlapSecondaryFilter(param.geometry);
            }
        } else {
            result = new JtsOverlapSecondaryFilter(param.geometry);
        }

        return result;
    }

    @Override
    public Weight createWeight(final IndexSearcher searcher, boolean needsScores) throws IOException {
        final BBox queryBBox = new BBox(queryGeometry);

        // 存储query相关信息
        final Param queryParam = new Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;
        // Built here rather than per segment, so the prepared geometry and any MAR structure are
        // made once per weight.
        final OverlapSecondaryFilter secondaryFilter = createSecondaryFilter(queryParam);

        return new ConstantScoreWeight(this) {
            @Override
            public Scorer scorer(final LeafReaderContext leafReaderContext) throws IOException {
                // first filter by mbr within TreeReader
                final DocIdSetIterator filter = createPrimaryFilter(leafReaderContext, queryBBox);
                if (null == filter) {
                    // A null scorer tells Lucene this segment has no matches, and no doc values
                    // are read for it.
                    return null;
                }

                // second filter based real geometry
                final GeometryDocValues geometryDocValues = (GeometryDocValues) leafReaderContext.reader().getBinaryDocValues(field);

                // 自定义TwoPhaseIterator，用于缓存部分信息
                final Param indexParam = new Param() {
                    @Override
                    public void loadGeometry() {
                        geometry = geometryDocValues.getGeometry(docId);
                    }
                };

                final TwoPhaseIterator iterator = new TwoPhaseIterator(filter) {
                    @Override
                    public boolean matches() throws IOException {
                        final int docID = approximation.docID();
                        // bbox and docId are both set before evaluate, because the filters read
                        // bbox at once and loadGeometry reads docId later; only the box is decoded
                        // up front.
                        indexParam.bbox = geometryDocValues.getBBox(docID);
                        indexParam.docId = docID;
                        return secondaryFilter.evaluate(indexParam, queryParam);
                    }

                    @Override
                    public float matchCost() {
                        // the TwoPhaseIterator's work
                        return 100; // TODO: use some cost of geometryDocValues?
                    }
                };
                return new ConstantScoreScorer(this, score(), iterator);
            }
        };
    }
}
