/*
 * Tests an interval tree of Integer values keyed by time periods and by single instants: overlap
 * queries, slice queries at one instant, and a write and read through a RAM directory. Every tree
 * comes from tree(), which registers a variable-length int codec for the values, and the query
 * tests fill it through filled() with fifty staggered periods, one long period and one instant.
 * Query cursors are drained into sets, so the order of results never matters.
 */
package io.zennenex.lucene.geo.index.intervaltree;

import io.zennenex.lucene.geo.index.TemporalIndex;
import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.elasticsearch.common.util.set.Sets;
import org.elasticsearch.test.ESTestCase;

public class IntervalTreeTests extends ESTestCase {

    private static IntervalTree<Integer> tree() {
        IntervalTree<Integer> tree = new IntervalTree<>();
        // The round-trip test calls tree() for both the written and the fresh tree, so both carry
        // the same value codec.
        tree.register((output, value) -> output.writeVInt(value), input -> input.readVInt());
        return tree;
    }

    private static Period period(long start, long end) {
        return new Period(new Instant(start), new Instant(end));
    }

    private static Set<Integer> drain(TemporalIndex.Cursor<Integer> cursor) {
        Set<Integer> result = new HashSet<>();
        // Reads the cursor to its end; a value met twice collapses into one set entry.
        while (cursor.hasNext()) {
            result.add(cursor.next());
        }
        return result;
    }

    /** Value i holds [10 i, 10 i + 15); the value 100 holds [0, 1000). */
    private static IntervalTree<Integer> filled() {
        IntervalTree<Integer> tree = tree();
        for (int i = 0; i < 50; i++) {
            tree.insert(period(10 * i, 10 * i + 15), i);
        }
        tree.insert(period(0, 1000), 100);
        // Value 200 is keyed by an instant, not a period, so both query kinds are checked against
        // instant keys too.
        tree.insert(new Instant(2000), 200);
        return tree;
    }

    public void testIntervalAndSliceQueries() {
        IntervalTree<Integer> tree = filled();
        // overlap is strict at both ends: [10, 25) and [20, 35) meet [24, 30), [0, 15) and [30, 45) do not
        assertEquals(Sets.newHashSet(1, 2, 100), drain(tree.intervalQuery(period(24, 30))));
        // Every period ends by 1000, so only the instant at 2000 lies inside [1500, 2500).
        assertEquals(Sets.newHashSet(200), drain(tree.intervalQuery(period(1500, 2500))));
        assertTrue(drain(tree.intervalQuery(period(3000, 4000))).isEmpty());
        // a slice needs the whole [t, t + 1) inside the period
        assertEquals(Sets.newHashSet(4, 5, 100), drain(tree.sliceQuery(new Instant(54))));
        // Value 4's period [40, 55) ends where [55, 56) begins, so at 55 it drops out while value
        // 5's [50, 65) still holds it.
        assertEquals(Sets.newHashSet(5, 100), drain(tree.sliceQuery(new Instant(55))));
        // A slice at the exact instant of an instant key returns that key's value.
        assertEquals(Sets.newHashSet(200), drain(tree.sliceQuery(new Instant(2000))));
    }

    public void testSerializeRoundTrip() throws Exception {
        IntervalTree<Integer> tree = filled();
        try (Directory directory = new RAMDirectory()) {
            try (IndexOutput meta = directory.createOutput("meta", IOContext.DEFAULT);
                 IndexOutput data = directory.createOutput("data", IOContext.DEFAULT)) {
                tree.serialize(meta, data);
            }
            IntervalTree<Integer> read = tree();
            try (IndexInput meta = directory.openInput("meta", IOContext.DEFAULT);
                 IndexInput data = directory.openInput("data", IOContext.DEFAULT)) {
                read.deserialize(meta, data);
            }
            // The tree read back must equal the written one, and must also give the same answers
            // to an overlap query.
            assertEquals(tree, read);
            assertEquals(drain(tree.intervalQuery(period(25, 130))), drain(read.intervalQuery(period(25, 130))));
        }
    }

    public void testSerializeNegativeTimestamps() throws Exception {
        // Pairs the negative infinite start with a negative end, and checks that Period.writeTo
        // then readFrom gives back an equal period.
        Period period = new Period(Instant.NEGATIVE_INFINITE, new Instant(-5));
        try (Directory directory = new RAMDirectory()) {
            try (IndexOutput data = directory.createOutput("data", IOContext.DEFAULT)) {
                Period.writeTo(period, data);
            }
            try (IndexInput data = directory.openInput("data", IOContext.DEFAULT)) {
                assertEquals(period, Period.readFrom(data));
            }
        }
    }
}
