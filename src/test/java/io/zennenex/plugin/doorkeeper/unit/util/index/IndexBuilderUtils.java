/*
 * Starts an IndexMetaData builder for the given index name, through IndexMetaData.builder, with
 * nothing else set.
 */
package io.zennenex.plugin.doorkeeper.unit.util.index;

import org.elasticsearch.cluster.metadata.IndexMetaData;

/**
 * Builds index metadata for a mocked cluster state; the caller supplies the settings.
 */
public class IndexBuilderUtils {

    public static IndexMetaData.Builder indexBuilder(String index) {
        return IndexMetaData.builder(index);
    }
}
