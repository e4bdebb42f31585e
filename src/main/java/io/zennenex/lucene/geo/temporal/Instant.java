/*
 * Wraps one long timestamp as a mutable, comparable point in time, with the long extremes acting
 * as positive and negative infinity. Ordering, equality and hashing depend only on the timestamp,
 * and the static writeTo and readFrom pair moves instances through Lucene index streams.
 */
package io.zennenex.lucene.geo.temporal;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.elasticsearch.common.logging.Loggers;

public class Instant implements Comparable<Instant> {
    private static final Logger log = Loggers.getLogger(Instant.class);
    /**
     * isPositiveInfinite and isNegativeInfinite compare timestamp values, so any Instant holding
     * Long.MAX_VALUE or Long.MIN_VALUE counts as infinite, not only these two objects.
     */
    public static final Instant POSITIVE_INFINITE = new Instant(Long.MAX_VALUE);
    public static final Instant NEGATIVE_INFINITE = new Instant(Long.MIN_VALUE);

    private long timestamp;

    /**
     * Leaves the timestamp at 0; readFrom sets it right after.
     */
    Instant() {

    }

    public Instant(long timestamp) {
        this.timestamp = timestamp;
    }

    public Instant(Instant instant) {
        this.timestamp = instant.timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Written as a zig-zag variable-length long, so negative timestamps fit. readFrom must read the
     * same encoding.
     */
    public static void writeTo(Instant instant, IndexOutput output) throws IOException {
        output.writeZLong(instant.timestamp);
    }

    public static Instant readFrom(IndexInput input) throws IOException {
        Instant instant = new Instant();
        instant.timestamp = input.readZLong();
        return instant;
    }

    public static final boolean isInfinite(Instant instant) {
        return isPositiveInfinite(instant) || isNegativeInfinite(instant);
    }

    public static final boolean isPositiveInfinite(Instant instant) {
        return instant.compareTo(POSITIVE_INFINITE) == 0;
    }

    public static final boolean isNegativeInfinite(Instant instant) {
        return instant.compareTo(NEGATIVE_INFINITE) == 0;
    }

    @Override
    public int compareTo(Instant instant) {
        // Long.compare is used instead of subtraction, which would overflow near the infinite
        // sentinels, e.g. Long.MAX_VALUE minus a negative value.
        return Long.compare(timestamp, instant.timestamp);
    }

    public boolean equals(Instant instant) {
        return this.timestamp == instant.timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Instant instant = (Instant) o;
        return equals(instant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp);
    }
}
