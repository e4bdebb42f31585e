/*
 * Represents a time interval bounded by two Instants, with the start required to come before the
 * end when it is built through the public constructors. It is written to and read from Lucene
 * index streams as two zig-zag variable-length longs, start first. It counts as infinite when the
 * start holds the negative sentinel or the end holds the positive one.
 */
package io.zennenex.lucene.geo.temporal;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.elasticsearch.common.logging.Loggers;

public class Period {
    private static final Logger log = Loggers.getLogger(Period.class);

    private Instant start;
    private Instant end;

    /**
     * Builds an empty period for readFrom, which therefore skips the start-before-end assertion.
     */
    Period() {

    }

    public Period(Period period) {
        this(period.start, period.end);
    }

    public Period(Instant start, Instant end) {
        // Copies both Instants, so later changes to the caller's objects do not move this period;
        // the setters keep the passed reference instead.
        this.start = new Instant(start);
        this.end = new Instant(end);
        assert start.compareTo(end) < 0;
    }

    public static void writeTo(Period period, IndexOutput output) throws IOException {
        Instant.writeTo(period.start, output);
        Instant.writeTo(period.end, output);
    }

    public static Period readFrom(IndexInput input) throws IOException {
        Period period = new Period();
        period.start = Instant.readFrom(input);
        period.end = Instant.readFrom(input);
        return period;
    }

    public static final boolean isInfinite(Period period) {
        return isPositiveInfinite(period) || isNegativeInfinite(period);
    }

    /**
     * Checks only the end; the start may still be finite.
     */
    public static final boolean isPositiveInfinite(Period period) {
        return Instant.isPositiveInfinite(period.end);
    }

    public static final boolean isNegativeInfinite(Period period) {
        return Instant.isNegativeInfinite(period.start);
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public boolean equals(Period period) {
        return this.start.equals(period.start) &&
                this.end.equals(period.end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Period period = (Period) o;
        return equals(period);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }
}
