package io.zennenex.lucene.geo.query;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.DocIdSetIterator;
import org.elasticsearch.common.logging.Loggers;

/**
 * Pulls doc ids from the delegate in batches of up to BUFFER and gives filterDocs a chance to pick
 * which of them are returned. Returned ids stay in delegate order.
 */
public class BulkDocIdSetIterator extends DocIdSetIterator {
    private static final Logger log = Loggers.getLogger(BulkDocIdSetIterator.class);
    /**
     * docs buffer's max capacity
     */
    static final int BUFFER = 1024;
    /**
     * fetch and return docId one by one from delegate
     */
    private DocIdSetIterator delegate;
    /**
     * the buffer saved docid from delegate.nextDoc
     */
    protected int[] buffer = new int[BUFFER];
    /**
     * the buffer saved index of buffer
     */
    protected int[] filtered = new int[BUFFER];
    /**
     * the end of valid part in buffer
     */
    protected int limit = 0;
    /**
     * the current read postion in buffer
     */
    protected int pos = 0;
    /**
     * return value of {@code docID}
     */
    private int docId = -1;
    /**
     * end flag that the delegate already returned {@code NO_MORE_DOCS}
     */
    private boolean finished = false;

    public BulkDocIdSetIterator(DocIdSetIterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public int docID() {
        return docId;
    }

    @Override
    public int nextDoc() throws IOException {
        // This loops because a batch can leave pos == limit after filtering. It stops once a batch
        // yields a doc or the delegate has reported NO_MORE_DOCS.
        while (pos == limit && !finished) {
            fetch();    //fetch and read batch from delegate
            filterDocs(); //filter read part to keep the valid doc
        }
        // Once the delegate is finished and the batch is drained, every later call returns
        // NO_MORE_DOCS.
        return docId = pos == limit ? NO_MORE_DOCS : buffer[filtered[pos++]];
    }

    @Override
    public int advance(int target) throws IOException {
        // Steps forward one doc at a time. The loop always ends because NO_MORE_DOCS is at least
        // as large as any target.
        while (true) {
            final int doc = nextDoc();
            if (doc >= target) {
                return doc;
            }
        }
    }

    @Override
    public long cost() {
        return delegate.cost();
    }

    /**
     * Fills buffer[0..limit) with the next ids from the delegate. If the delegate runs out early,
     * finished is set and limit is below BUFFER.
     */
    private void fetch() throws IOException {
        if (finished) {
            pos = 0;
            limit = 0;
            return;
        } else { //read BUFFER docs
            pos = 0;
            while (pos < BUFFER) {
                int doc = delegate.nextDoc();
                if (doc == NO_MORE_DOCS) {
                    finished = true;
                    break;
                } else {
                    buffer[pos] = doc;
                    ++pos;
                }
            }
            limit = pos; //valid docs end
            // pos doubles as the fill counter here, so it must go back to 0 before filterDocs and
            // nextDoc read from it.
            pos = 0;    //go back to work
            return;
        }
    }

    /**
     * use this iterator, you should always implement it and return as much docs as you could
     * as the valid if you return nothing this iterator will return nothing because no extra
     * filter will apply on erverything behind screen
     */
    protected void filterDocs() throws IOException {
        // By default every fetched slot is kept: filtered[i] = i maps each read slot to itself.
        for (int i = pos; i < limit; ++i)
            filtered[i] = i;
    }
}
