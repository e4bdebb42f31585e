/*
 * Holds the spatial index metadata message together with two optional configuration maps, one for
 * the index and one for similarity. The constructor sets only the message, so both maps stay null
 * until their setters run. Whether similarity is on is read from a bit in the message's flags, not
 * from the maps.
 */
package io.zennenex.lucene.geo.index.meta;

import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * A wrapper class for both static index properties and user configuration.
 *
 */
public class IndexMetaWrapper {

    private static final Logger log = Loggers.getLogger(IndexMetaWrapper.class);

    /**
     * Replaced whole by setSpatialIndexMeta. isSimilarityEnabled reads its flags on each call, so
     * the answer follows the current message.
     */
    private MetaProtos.SpatialIndexMeta spatialIndexMeta;

    private Map<String, Object> indexConfiguration;

    private Map<String, Object> similarityConfiguration;

    public IndexMetaWrapper(MetaProtos.SpatialIndexMeta spatialIndexMeta) {
        this.spatialIndexMeta = spatialIndexMeta;
    }

    /**
     * True only when the Similarity bit is set in flags; other bits are masked off, so extra flags
     * don't change the result.
     */
    public boolean isSimilarityEnabled() {
        return (this.spatialIndexMeta.getFlags() & MetaProtos.SpatialIndexMeta.Flags.Similarity.getNumber())
                == MetaProtos.SpatialIndexMeta.Flags.Similarity.getNumber();
    }

    public MetaProtos.SpatialIndexMeta getSpatialIndexMeta() {
        return spatialIndexMeta;
    }

    public void setSpatialIndexMeta(MetaProtos.SpatialIndexMeta spatialIndexMeta) {
        this.spatialIndexMeta = spatialIndexMeta;
    }

    public Map<String, Object> getIndexConfiguration() {
        return indexConfiguration;
    }

    public void setIndexConfiguration(Map<String, Object> indexConfiguration) {
        this.indexConfiguration = indexConfiguration;
    }

    public Map<String, Object> getSimilarityConfiguration() {
        return similarityConfiguration;
    }

    public void setSimilarityConfiguration(Map<String, Object> similarityConfiguration) {
        this.similarityConfiguration = similarityConfiguration;
    }
}
