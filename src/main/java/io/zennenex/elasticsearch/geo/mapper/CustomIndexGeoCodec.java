/*
 * Builds a codec that is Lucene62 in everything except doc values, where a per-field format asks
 * CustomIndexGeoShapeFieldMapper for each field's custom-index settings and picks a Spatial62
 * format built from those settings, or Lucene54 when the field has none.
 */
package io.zennenex.elasticsearch.geo.mapper;

import io.zennenex.lucene.geo.codec.Spatial62DocValuesFormat;

import java.util.Map;

import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.lucene62.Lucene62Codec;
import org.apache.lucene.codecs.perfield.PerFieldDocValuesFormat;

/**
 * The codec of indices with custom-index geo fields, chosen with "index.codec": "CustomIndexGeo62".
 * Those fields get Spatial62 doc values with their field's settings; every other field keeps the
 * usual Lucene54 doc values and everything else is Lucene62's.
 */
public class CustomIndexGeoCodec extends FilterCodec {

    private final DocValuesFormat defaultDocValuesFormat = DocValuesFormat.forName("Lucene54");

    private final DocValuesFormat perField = new PerFieldDocValuesFormat() {
        @Override
        public DocValuesFormat getDocValuesFormatForField(String field) {
            Map<String, Object> settings = CustomIndexGeoShapeFieldMapper.customIndexSettings(field);
            // The settings come from a static map that each mapper fills when it is constructed,
            // so a field whose mapper has not yet been built on this node gets Lucene54 doc
            // values.
            return settings == null ? defaultDocValuesFormat : new Spatial62DocValuesFormat(settings);
        }
    };

    public CustomIndexGeoCodec() {
        super("CustomIndexGeo62", new Lucene62Codec());
    }

    @Override
    public DocValuesFormat docValuesFormat() {
        return perField;
    }
}
