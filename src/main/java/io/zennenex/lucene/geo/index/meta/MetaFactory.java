/*
 * Converts between a loose configuration map and an IndexMetaWrapper. readFrom renders the map as
 * JSON and loads it into Elasticsearch Settings to read the scalar keys category, type and
 * similarity.enable, each with a default. It takes the nested similarity.conf and index.conf maps
 * straight from the original map. toMap writes a wrapper back under the same keys, with the
 * category as its enum name, which the case-insensitive parse accepts on a later readFrom.
 */
package io.zennenex.lucene.geo.index.meta;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;

public class MetaFactory {

    private static final Logger log = Loggers.getLogger(MetaFactory.class);

    enum CategoryWrapper {
        Geometry("geometry", MetaProtos.SpatialIndexMeta.Category.Geometry),
        Trajectory("trajectory", MetaProtos.SpatialIndexMeta.Category.Trajectory);

        private final String value;

        private final MetaProtos.SpatialIndexMeta.Category category;

        CategoryWrapper(String value, MetaProtos.SpatialIndexMeta.Category category) {
            this.value = value;
            this.category = category;
        }

        public String getValue() {
            return value;
        }

        public MetaProtos.SpatialIndexMeta.Category getCategory() {
            return category;
        }

        /**
         * Matches case-insensitively against each wrapper's lower-case value, e.g. "Trajectory"
         * becomes "trajectory" and maps to Trajectory. Null falls back to Geometry silently, and
         * an unmatched value falls back to Geometry with a warning.
         */
        static MetaProtos.SpatialIndexMeta.Category parse(String value) {
            CategoryWrapper defaultCategoryWrapper = Geometry;
            if (value == null) {
                return defaultCategoryWrapper.getCategory();
            } else {
                String lowerCase = value.toLowerCase(Locale.ENGLISH);
                for (CategoryWrapper categoryWrapper : CategoryWrapper.values()) {
                    if (categoryWrapper.getValue().equals(lowerCase)) {
                        return categoryWrapper.getCategory();
                    }
                }
                log.warn("unknown category value[{}]; use default: [{}]", value, defaultCategoryWrapper.getValue());
                return defaultCategoryWrapper.getCategory();
            }
        }
    }

    /**
     * Used by readFrom when it is given null, and handed out as is by defaultIndexConfiguration;
     * its only entry turns similarity off.
     */
    private static final Map<String, Object> DEFAULT_INDEX_CONFIGURATION;

    static {
        DEFAULT_INDEX_CONFIGURATION = new HashMap<>();
        DEFAULT_INDEX_CONFIGURATION.put("similarity.enable", "false");
    }

    private MetaFactory() {

    }

    public static Map<String, Object> defaultIndexConfiguration() {
        return DEFAULT_INDEX_CONFIGURATION;
    }

    public static IndexMetaWrapper readFrom(Map<String, Object> configuration) {
        if (configuration == null) {
            configuration = DEFAULT_INDEX_CONFIGURATION;
        }

        // Going through JSON lets Settings read string and boolean values alike, e.g. the
        // default's string "false" and toMap's Boolean true both work with getAsBoolean. An
        // IOException here surfaces as an unchecked RuntimeException.
        Settings settings = null;
        try {
            settings = Settings.builder()
                    .loadFromSource(XContentFactory.jsonBuilder().map(configuration).string(), XContentType.JSON)
                    .build();
        } catch (IOException e) {
            log.error("failed to create settings from configuration", e);
            throw new RuntimeException(e);
        }

        MetaProtos.SpatialIndexMeta.Category category = CategoryWrapper.parse(settings.get("category",
                CategoryWrapper.Geometry.getValue()));
        String type = settings.get("type", "rtree");

        int flags = 0;
        MetaProtos.SpatialIndexMeta.Builder indexMetaBuilder = MetaProtos.SpatialIndexMeta.newBuilder();
        Map<String, Object> similarityConf = null;
        // similarity.conf is read from the raw map rather than from Settings, which flattens
        // nested objects into dotted keys. A value that isn't a Map fails the cast with
        // ClassCastException, and a missing one leaves the similarity configuration null.
        if (settings.getAsBoolean("similarity.enable", false)) {
            flags |= MetaProtos.SpatialIndexMeta.Flags.Similarity.getNumber();

            similarityConf = (Map<String, Object>) configuration.get("similarity.conf");

            indexMetaBuilder.setSimilarityType("vptree");
        }

        Map<String, Object> indexConf = null;
        // index.conf is kept only when the key is present; it is not tied to any flag bit.
        if (configuration.containsKey("index.conf")) {
            indexConf = (Map<String, Object>) configuration.get("index.conf");
        }

        indexMetaBuilder.setCategory(category.getNumber()).setType(type).setFlags(flags);
        IndexMetaWrapper indexMetaWrapper = new IndexMetaWrapper(indexMetaBuilder.build());
        indexMetaWrapper.setSimilarityConfiguration(similarityConf);
        indexMetaWrapper.setIndexConfiguration(indexConf);

        return indexMetaWrapper;
    }

    /**
     * Always writes category, type and index.conf, the last possibly null. The three similarity
     * keys are written only when the flag bit is set, and the similarity type is always the fixed
     * "vptree" that readFrom also sets.
     */
    public static Map<String, Object> toMap(IndexMetaWrapper indexMetaWrapper) {
        Map<String, Object> map = new HashMap<>();

        MetaProtos.SpatialIndexMeta spatialIndexMeta = indexMetaWrapper.getSpatialIndexMeta();
        map.put("category", MetaProtos.SpatialIndexMeta.Category.valueOf(spatialIndexMeta.getCategory()).name());
        map.put("type", spatialIndexMeta.getType());

        if (indexMetaWrapper.isSimilarityEnabled()) {
            map.put("similarity.enable", true);
            map.put("similarity.type", "vptree");
            map.put("similarity.conf", indexMetaWrapper.getSimilarityConfiguration());
        }

        // index configuration
        map.put("index.conf", indexMetaWrapper.getIndexConfiguration());

        return map;
    }
}
