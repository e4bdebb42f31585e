/*
 * Lucene doc values format named "Spatial62" that links the spatial binary doc values writer and
 * reader to a data and a metadata file. Writing passes every consumer the index metadata that
 * MetaFactory read from the settings map; reading gets only the segment state, codec names and
 * extensions. The constants fix header names, version and the codes written into the metadata
 * stream.
 */
package io.zennenex.lucene.geo.codec;

import io.zennenex.lucene.geo.index.meta.IndexMetaWrapper;
import io.zennenex.lucene.geo.index.meta.MetaFactory;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.DocValuesConsumer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.DocValuesProducer;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;
import org.elasticsearch.common.logging.Loggers;

//        .spd -> DocValues data
//        .spi -> DocValues metadata

public class Spatial62DocValuesFormat extends DocValuesFormat {

    private static final Logger log = Loggers.getLogger(Spatial62DocValuesFormat.class);

    private static final String NAME = "Spatial62";

    /**
     * Codec names go into the index headers; fieldsConsumer and fieldsProducer pass the same ones.
     */
    static final String DATA_CODEC = "Spatial62DocValuesData";
    static final String DATA_EXTENSION = "spd";
    static final String META_CODEC = "Spatial62DocValuesMetadata";
    static final String META_EXTENSION = "spi";

    static final int VERSION_START = 0;
    /**
     * The only version so far, written into both headers.
     */
    static final int VERSION_CURRENT = VERSION_START;

    static final byte BINARY = 1;

    static final int BINARY_FIXED_UNCOMPRESSED = 0;
    static final int BINARY_VARIABLE_UNCOMPRESSED = 1;

    /**
     * Negative so they cannot be confused with the data file pointer that the same slot holds when
     * only some values are missing.
     */
    static final int ALL_LIVE = -1;
    static final int ALL_MISSING = -2;

    static final int MONOTONIC_BLOCK_SIZE = 16 * 1024;
    /**
     * Address tables are written in blocks of 2^16 = 65536 entries.
     */
    static final int DIRECT_MONOTONIC_BLOCK_SHIFT = 16;

    private IndexMetaWrapper indexMetaWrapper;

    public Spatial62DocValuesFormat() {
        // Passes null settings to MetaFactory.readFrom.
        this(null);
    }

    public Spatial62DocValuesFormat(Map<String, Object> settings) {
        super(NAME);
        // Read once here and shared by every consumer this format creates.
        indexMetaWrapper = MetaFactory.readFrom(settings);
    }

    @Override
    public DocValuesConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        return new Spatial62DocValuesConsumer(state, DATA_CODEC, DATA_EXTENSION, META_CODEC, META_EXTENSION, indexMetaWrapper);
    }

    @Override
    public DocValuesProducer fieldsProducer(SegmentReadState state) throws IOException {
        return new Spatial62DocValuesProducer(state, DATA_CODEC, DATA_EXTENSION, META_CODEC, META_EXTENSION);
    }

}
