/*
 * Implements the two-phase matching that all the geo relation queries share. For each segment,
 * createPrimaryFilter collects candidate doc ids into a bit set, either from the cursor that the
 * subclass's queryBySpatialIndex returns for the query box or, when there is no index, from every
 * document that has the field. createRelationWeight wraps those candidates in a TwoPhaseIterator.
 * Its matches step first asks an optional MAR box filter and only then decodes the document's
 * geometry for the exact predicate. Subclasses supply the cursor method and, in createWeight, the
 * JTS predicate and the MAR filter that fits their relation.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.SpatialIndex;
import io.zennenex.lucene.geo.index.common.BBox;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.logging.Loggers;

/**
 * Base of the relation queries. The primary filter takes the candidates of one segment from the
 * field's spatial index (by bounding box), and each relation decides the candidates exactly.
 */
public abstract class AbstractGeoRelationQuery extends Query {
    private static final Logger log = Loggers.getLogger(AbstractGeoRelationQuery.class);

    protected final Geometry queryGeometry;
    protected final String field;
    /**
     * Part of equals and hashCode, so queries that differ only in configuration are cached
     * separately.
     */
    protected final QueryConfiguration queryConfiguration;

    protected AbstractGeoRelationQuery(Geometry queryGeometry, String field, QueryConfiguration queryConfiguration) {
        this.queryGeometry = queryGeometry;
        this.field = field;
        this.queryConfiguration = queryConfiguration;
    }

    /**
     * The candidates of this relation for the query box.
     */
    protected abstract Cursor queryBySpatialIndex(SpatialIndex spatialIndex, BBox queryBBox);

    /**
     * Candidates of one segment in doc id order, or null when there are none or the field has no
     * geometry doc values there. Without a spatial index every document with the field is a
     * candidate.
     */
    protected DocIdSetIterator createPrimaryFilter(LeafReaderContext context, BBox queryBBox) throws IOException {
        final LeafReader reader = context.reader();
        final BinaryDocValues values = reader.getBinaryDocValues(field);
        // A segment with no doc values for field, or with doc values from another format, yields
        // no candidates, so its documents never match.
        if (!(values instanceof GeometryDocValues)) {
            return null;
        }
        // Sized to maxDoc so any id in the segment can be set. Setting an id twice is harmless,
        // which lets the bit set absorb the cursor's order and repeats.
        final FixedBitSet candidates = new FixedBitSet(reader.maxDoc());
        final SpatialIndex spatialIndex = ((GeometryDocValues) values).loadSpatialIndex();
        if (spatialIndex == null) {
            // With no index the query box is not used: every document with a value becomes a
            // candidate, and only the exact test filters.
            final Bits docsWithField = reader.getDocsWithField(field);
            for (int doc = 0; doc < reader.maxDoc(); doc++) {
                if (docsWithField.get(doc)) {
                    candidates.set(doc);
                }
            }
        } else {
            // The cursor gives ids unsorted and may repeat them.
            try (Cursor cursor = queryBySpatialIndex(spatialIndex, queryBBox)) {
                // try-with-resources closes the cursor even when reading ids throws.
                while (cursor.hasNext()) {
                    candidates.set(cursor.next());
                }
            }
        }
        final int count = candidates.cardinality();
        // Returning null instead of an empty iterator lets the scorer skip the segment. The exact
        // count becomes the iterator's cost.
        return count == 0 ? null : new BitSetIterator(candidates, count);
    }

    /**
     * The weight of a relation decided by one exact test on the document's geometry. For a polygon
     * query without holes and with polygon.interior.enable, the filter that marFilter builds from the
     * polygon's MAR first decides the document's box: 0 matches, 1 does not, 2 runs the exact test.
     */
    protected Weight createRelationWeight(Predicate<Geometry> exactTest,
                                          Function<MARFilterFactory.MAR, ToIntFunction<BBox>> marFilter) {
        // The query box and the MAR are computed once per weight and shared by every segment and
        // document.
        final BBox queryBBox = new BBox(queryGeometry);
        final Param queryParam = new Param();
        queryParam.geometry = queryGeometry;
        queryParam.bbox = queryBBox;
        final MARFilterFactory.MAR mar = createMar(queryParam);
        // With no MAR every box gets 2, so every candidate takes the exact test. Example: for a
        // cover query with a MAR, a document whose box lies inside the MAR gets 1 from
        // MARMissFilter and is rejected without decoding its geometry.
        final ToIntFunction<BBox> filter = mar == null ? bbox -> 2 : marFilter.apply(mar);

        return new ConstantScoreWeight(this) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                final DocIdSetIterator approximation = createPrimaryFilter(context, queryBBox);
                if (approximation == null) {
                    return null;
                }
                // The cast holds because createPrimaryFilter returns a non-null iterator only when
                // this reader's doc values for field are GeometryDocValues.
                final GeometryDocValues values = (GeometryDocValues) context.reader().getBinaryDocValues(field);
                return new ConstantScoreScorer(this, score(), new TwoPhaseIterator(approximation) {
                    @Override
                    public boolean matches() throws IOException {
                        final int docID = approximation.docID();
                        // The box is read first, so a decisive answer from the filter avoids
                        // decoding the geometry.
                        switch (filter.applyAsInt(values.getBBox(docID))) {
                            case 0:
                                return true;
                            case 1:
                                return false;
                            default:
                                return exactTest.test(values.getGeometry(docID));
                        }
                    }

                    @Override
                    public float matchCost() {
                        // A fixed high cost tells a conjunction to run cheaper checks first, since
                        // matches may decode a geometry.
                        return 100f;
                    }
                });
            }
        };
    }

    /**
     * The MAR of a polygon query without holes when polygon.interior.enable is set, else null. A
     * failure falls back to null, unless polygon.interior.force is set.
     */
    private MARFilterFactory.MAR createMar(Param queryParam) {
        if (!(queryGeometry instanceof Polygon) || !queryConfiguration.isPolygonInteriorEnable()
                || ((Polygon) queryGeometry).getNumInteriorRing() != 0) {
            // A null MAR makes createRelationWeight use the constant filter that always returns 2.
            return null;
        }
        try {
            return MARFilterFactory.createMar(queryParam, queryConfiguration);
        } catch (Exception e) {
            log.error("failed to create filter based on mar", e);
            if (queryConfiguration.isPolygonInteriorForce()) {
                // With polygon.interior.force set, the failure is logged and then rethrown, so
                // creating the weight fails instead of falling back to exact tests.
                throw e;
            }
            return null;
        }
    }

    @Override
    public String toString(String field) {
        return getClass().getSimpleName() + "[field=" + this.field + ", queryGeometry=" + queryGeometry + "]";
    }

    @Override
    public boolean equals(Object o) {
        // sameClassAs keeps queries of different relations unequal even with the same geometry,
        // field and configuration. hashCode mixes in getClass() for the same reason.
        if (!sameClassAs(o)) {
            return false;
        }
        AbstractGeoRelationQuery that = (AbstractGeoRelationQuery) o;
        return Objects.equals(queryGeometry, that.queryGeometry) && Objects.equals(field, that.field)
                && Objects.equals(queryConfiguration, that.queryConfiguration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), queryGeometry, field, queryConfiguration);
    }

    /**
     * A geometry with its box. For an indexed document, docId is set first and loadGeometry reads
     * the geometry when a filter needs it.
     */
    public static class Param {
        /**
         * createRelationWeight fills only geometry and bbox, with the query's values. docId is
         * left at zero, and loadGeometry has an empty body in this class.
         */
        public Geometry geometry;
        public BBox bbox;
        public int docId;

        public void loadGeometry() {
        }
    }
}
