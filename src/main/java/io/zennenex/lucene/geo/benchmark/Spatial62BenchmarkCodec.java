/*
 * Codec registered under the name Spatial62 that delegates everything to Lucene62Codec except doc
 * values, which it routes per field. Fields in the exclusion set get the format named Lucene54,
 * and every other field gets a Spatial62DocValuesFormat built from the optional settings map. Each
 * constructor fills in its settings or exclusions before init builds the per-field wrapper.
 */
package io.zennenex.lucene.geo.benchmark;

import io.zennenex.lucene.geo.codec.Spatial62DocValuesFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.lucene62.Lucene62Codec;
import org.apache.lucene.codecs.perfield.PerFieldDocValuesFormat;
import org.elasticsearch.common.logging.Loggers;

public class Spatial62BenchmarkCodec extends FilterCodec {
    private static final Logger log = Loggers.getLogger(Spatial62BenchmarkCodec.class);
    private Map<String, Object> spatialSettings = new HashMap<>();
    private Set<String> excludeFieldsSet = new HashSet<>();
    private DocValuesFormat perField;

    public Spatial62BenchmarkCodec() {
        super("Spatial62", new Lucene62Codec());
        init();
    }

    public Spatial62BenchmarkCodec(Map<String, Object> spatialSettings) {
        super("Spatial62", new Lucene62Codec());
        // With this constructor no field is excluded, so every field uses the spatial format with
        // these settings.
        this.spatialSettings = spatialSettings;
        init();
    }

    public Spatial62BenchmarkCodec(String[] excludeFields) {
        super("Spatial62", new Lucene62Codec());
        // Duplicate names collapse in the set; with this constructor the settings stay empty, so
        // included fields use the default spatial format.
        for (String excludeField : excludeFields) {
            excludeFieldsSet.add(excludeField);
        }
        init();
    }

    // excluded fields keep the default doc values format, all others use the spatial one
    private void init() {
        perField = new PerFieldDocValuesFormat() {
            @Override
            public DocValuesFormat getDocValuesFormatForField(String field) {
                if (excludeFieldsSet.contains(field)) {
                    return forName("Lucene54");
                } else {
                    return createSpatialDocValuesFormat();
                }
            }
        };
    }

    private DocValuesFormat createSpatialDocValuesFormat() {
        // A new format instance is created on each lookup; null or empty settings select the
        // no-argument constructor.
        if (spatialSettings == null || spatialSettings.isEmpty()) {
            return new Spatial62DocValuesFormat();
        } else {
            return new Spatial62DocValuesFormat(spatialSettings);
        }
    }

    @Override
    public DocValuesFormat docValuesFormat() {
        return perField;
    }
}
