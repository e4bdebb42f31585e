/*
 * Generic index of objects keyed by an instant or a period, queried at a single instant or over a
 * period. Objects are written and read through the serializer and deserializer given to register,
 * which serialize and deserialize need for T.
 */
package io.zennenex.lucene.geo.index;

import io.zennenex.lucene.geo.temporal.Instant;
import io.zennenex.lucene.geo.temporal.Period;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Accountable;

/**
 * An index of objects by time: at an instant, or over a period.
 */
public interface TemporalIndex<T> extends Accountable {

    interface Cursor<T> {
        /**
         * A shared empty cursor: hasNext is always false and next always throws
         * NoSuchElementException. It is raw-typed so it can be returned for any T.
         */
        Cursor EMPTY = new Cursor() {
            @Override
            public Object next() {
                throw new java.util.NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };

        T next();

        boolean hasNext();
    }

    interface ObjectSerializer<T> {
        void writeTo(IndexOutput output, T object) throws IOException;
    }

    interface ObjectDeserializer<T> {
        T readFrom(IndexInput input) throws IOException;
    }

    void register(ObjectSerializer<T> serializer, ObjectDeserializer<T> deserializer);

    void insert(Instant instant, T object);

    void insert(Period period, T object);

    Cursor<T> sliceQuery(Instant instant);

    Cursor<T> intervalQuery(Period period);

    void serialize(IndexOutput meta, IndexOutput data) throws IOException;

    void deserialize(IndexInput meta, IndexInput data) throws IOException;
}
