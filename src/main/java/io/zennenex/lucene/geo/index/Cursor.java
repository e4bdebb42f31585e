/*
 * Common result type of the index queries, closed by the caller once its ids are read.
 */
package io.zennenex.lucene.geo.index;

import java.io.Closeable;

/**
 * Candidate document ids of an index query, unsorted and possibly repeated. hasNext moves to the
 * next id, which next then returns.
 */
public interface Cursor extends Closeable {

    boolean hasNext();

    int next();
}
