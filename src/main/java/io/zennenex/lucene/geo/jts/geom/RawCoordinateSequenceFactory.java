/*
 * Builds JTS coordinate sequences, handing array- and sequence-based requests to a wrapped factory
 * while sized requests become RawCoordinateSequence views over the IndexInput set by reset. reset
 * must be called before create(size, dimension) or createReuse, and the input must then sit at the
 * first coordinate, since the new sequence captures its file pointer as its base.
 */
package io.zennenex.lucene.geo.jts.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFactory;
import org.apache.lucene.store.IndexInput;

public class RawCoordinateSequenceFactory implements CoordinateSequenceFactory {
    private final CoordinateSequenceFactory delegate;
    private IndexInput indexInput;
    private boolean isBigEndian;
    private RawCoordinateSequence rawCoordinateSequence;

    public RawCoordinateSequenceFactory(CoordinateSequenceFactory delegate) {
        this.delegate = delegate;
    }

    public void reset(IndexInput indexInput, boolean isBigEndian) {
        this.indexInput = indexInput;
        this.isBigEndian = isBigEndian;
    }

    public CoordinateSequenceFactory getDelegate() {
        return delegate;
    }

    @Override
    public CoordinateSequence create(Coordinate[] coordinates) {
        return delegate.create(coordinates);
    }

    @Override
    public CoordinateSequence create(CoordinateSequence coordSeq) {
        return delegate.create(coordSeq);
    }

    @Override
    public CoordinateSequence create(int size, int dimension) {
        return new RawCoordinateSequence(indexInput, size, dimension, isBigEndian);
    }

    /**
     * Keeps one sequence per factory and re-aims it on each later call, so a sequence returned
     * earlier changes under any caller still holding it.
     */
    public CoordinateSequence createReuse(int size, int dimension) {
        if (rawCoordinateSequence == null) {
            rawCoordinateSequence = new RawCoordinateSequence(indexInput, size, dimension,
                isBigEndian);
        } else {
            rawCoordinateSequence.reset(indexInput, size, dimension, isBigEndian);
        }
        return rawCoordinateSequence;
    }
}
