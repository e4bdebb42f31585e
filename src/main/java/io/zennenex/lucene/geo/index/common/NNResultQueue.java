/*
 * Bounded queue for nearest-neighbour search built on Lucene's PriorityQueue and kept ordered so
 * that its top is the worst result. topDistance gives the current bound for pruning, and writeTo
 * drains the queue in order.
 */
package io.zennenex.lucene.geo.index.common;

import org.apache.lucene.util.PriorityQueue;

/**
 * Keeps the size nearest documents offered to it. Among equal distances the smaller doc id is
 * kept.
 */
public class NNResultQueue {

    public static class NNResult {
        private final int docId;
        private final float distance;

        NNResult(int docId, float distance) {
            this.docId = docId;
            this.distance = distance;
        }

        public int getDocId() {
            return docId;
        }

        public float getDistance() {
            return distance;
        }
    }

    private final int size;
    // The top of the queue is the worst result kept, the one the next better offer replaces.
    private final PriorityQueue<NNResult> queue;

    public NNResultQueue(int size) {
        this.size = size;
        this.queue = new PriorityQueue<NNResult>(size) {
            @Override
            protected boolean lessThan(NNResult a, NNResult b) {
                // a counts as less when it is worse: farther away, or equally far with the larger
                // doc id.
                return a.distance > b.distance || (a.distance == b.distance && a.docId > b.docId);
            }
        };
    }

    public void insert(int docId, float distance) {
        queue.insertWithOverflow(new NNResult(docId, distance));
    }

    /**
     * Positive infinity until the queue is full, then the largest distance kept.
     */
    public float topDistance() {
        // The size 0 check avoids reading the top of a queue that can never fill.
        return queue.size() < size || size == 0 ? Float.POSITIVE_INFINITY : queue.top().distance;
    }

    public int actualSize() {
        return queue.size();
    }

    /**
     * Empties the queue into results (of length actualSize()), nearest first.
     */
    public void writeTo(NNResult[] results) {
        // pop removes the worst result first, so filling from the back puts the nearest at index
        // 0. Example: kept distances 1, 3 and 2 are popped as 3, 2, 1 into indices 2, 1, 0.
        for (int i = queue.size() - 1; i >= 0; i--) {
            results[i] = queue.pop();
        }
    }
}
