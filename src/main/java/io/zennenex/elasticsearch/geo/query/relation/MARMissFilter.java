/*
 * Turns a document box into a filter code for createRelationWeight. It never returns 0, so it can
 * only reject a document early and never accept one.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.index.common.BBox;

/**
 * MAR filter of the relations that no document inside the query polygon has (equal, disjoint,
 * touch, cross, overlap, contain, cover): 1 (no match) when the MAR contains the document's box,
 * else 2 (undecided).
 */
public class MARMissFilter {
    private final MARFilterFactory.MAR mar;

    public MARMissFilter(MARFilterFactory.MAR mar) {
        this.mar = mar;
    }

    public int apply(BBox bbox) {
        // Containment is judged only on boxes, so a document whose box crosses the MAR's edge is
        // left to the exact test.
        return mar.contains(bbox) ? 1 : 2;
    }
}
