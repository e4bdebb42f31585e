/*
 * Turns a document box into a filter code for createRelationWeight. It never returns 1, so it can
 * only accept a document early and never reject one.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.index.common.BBox;

/**
 * MAR filter of the relations that every document inside the query polygon has (intersect,
 * within, coveredBy): 0 (match) when the MAR contains the document's box, else 2 (undecided).
 */
public class MARHitFilter {
    private final MARFilterFactory.MAR mar;

    public MARHitFilter(MARFilterFactory.MAR mar) {
        this.mar = mar;
    }

    public int apply(BBox bbox) {
        // Containment is judged only on boxes, so a document whose box crosses the MAR's edge is
        // left to the exact test.
        return mar.contains(bbox) ? 0 : 2;
    }
}
