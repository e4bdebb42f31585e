/*
 * Runs a single-node cluster with the test plugin, indexes random points into a one-shard index
 * whose shape field has a similarity index enabled, and checks each of the two resulting segments.
 * For each segment, the geometries are read from its doc values into a map by doc id, and the
 * VP-tree loaded from those doc values must answer neighbour queries like
 * VpTreeTests.assertLikeBruteForce's scan of that map. Four threads then query one segment at
 * once, each through doc values of its own, and the first failure any of them hits fails the test.
 */
package io.zennenex.lucene.geo.index.vptree;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.GeometryNNIndex;
import io.zennenex.plugin.ZennenexTestPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.Bits;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class SimilarityIndexTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * Enables the similarity index on shape, with VP-tree entry size 4 and sample ratio 0.2 passed
     * in as its configuration.
     */
    private static final String MAPPING = "{\"doc\":{\"properties\":{\"shape\":{\"type\":\"custom_geo_shape\","
            + "\"custom_index\":{\"similarity.enable\":true,"
            + "\"similarity.conf\":{\"vptree.entry.size\":4,\"vptree.sample.ratio\":0.2}}},"
            + "\"name\":{\"type\":\"keyword\"}}}}";

    public void testSegmentsAnswerNeighbourQueriesLikeABruteForceScan() throws Exception {
        // A single shard keeps every document in shard 0, the only shard searched below.
        client().admin().indices().prepareCreate("test")
                .setSettings(Settings.builder().put("index.codec", "CustomIndexGeo62").put("index.number_of_shards", 1))
                .addMapping("doc", MAPPING, XContentType.JSON).get();
        int count = randomIntBetween(40, 80);
        for (int i = 0; i < count; i++) {
            // every fifth document lacks the field
            String source = i % 5 == 0 ? "{\"name\":\"none\"}"
                    : "{\"shape\":{\"type\":\"point\",\"coordinates\":[" + randomIntBetween(-60, 60) + "."
                    + randomIntBetween(0, 9) + "," + randomIntBetween(-60, 60) + "]}}";
            // Each point has a one-decimal x from -60.9 to 60.9 and an integer y from -60 to 60,
            // for example "[-12.7,33]"; documents without the field are skipped by the scan below.
            client().prepareIndex("test", "doc", Integer.toString(i)).setSource(source, XContentType.JSON).get();
            // The flush after document count / 2 and the final flush leave two segments, which the
            // searcher check below expects.
            if (i == count / 2) {
                client().admin().indices().prepareFlush("test").get();
            }
        }
        client().admin().indices().prepareFlush("test").get();

        GeometryFactory factory = new GeometryFactory();
        try (Engine.Searcher searcher = getInstanceFromNode(IndicesService.class).indexServiceSafe(resolveIndex("test"))
                .getShard(0).acquireSearcher("test")) {
            assertEquals(2, searcher.reader().leaves().size());
            for (LeafReaderContext leaf : searcher.reader().leaves()) {
                LeafReader reader = leaf.reader();
                // The codec's binary doc values for the field are cast to GeometryDocValues to
                // reach its geometries and its VP-tree.
                GeometryDocValues values = (GeometryDocValues) reader.getBinaryDocValues("shape");
                Bits docsWithField = reader.getDocsWithField("shape");
                Map<Integer, Geometry> docs = new HashMap<>();
                // Doc ids here are local to the segment, matching the ids the segment's tree
                // returns.
                for (int doc = 0; doc < reader.maxDoc(); doc++) {
                    if (docsWithField.get(doc)) {
                        docs.put(doc, values.getGeometry(doc));
                    }
                }
                for (int i = 0; i < 5; i++) {
                    Geometry query = factory.createPoint(new Coordinate(randomIntBetween(-60, 60), randomIntBetween(-60, 60)));
                    // k runs up to five more than the segment's document count, so asking for more
                    // neighbours than exist is covered.
                    VpTreeTests.assertLikeBruteForce(values.loadGeometryNNIndex(), docs, query, randomIntBetween(0, 50),
                            randomIntBetween(1, docs.size() + 5));
                }

                // searches of one segment at once, each with its own doc values, share its VP-tree
                AtomicReference<Throwable> failure = new AtomicReference<>();
                List<Thread> threads = new ArrayList<>();
                for (int t = 0; t < 4; t++) {
                    threads.add(new Thread(() -> {
                        try {
                            // Every thread takes its own doc values from the same reader, so only
                            // the segment's tree is shared between threads.
                            GeometryDocValues own = (GeometryDocValues) reader.getBinaryDocValues("shape");
                            GeometryNNIndex index = own.loadGeometryNNIndex();
                            for (int i = 0; i < 50; i++) {
                                VpTreeTests.assertLikeBruteForce(index, docs,
                                        factory.createPoint(new Coordinate(i - 25, 25 - i)), 20, 7);
                            }
                        } catch (Throwable e) {
                            // Only the first failure is kept; later ones are dropped.
                            failure.compareAndSet(null, e);
                        }
                    }));
                }
                threads.forEach(Thread::start);
                for (Thread thread : threads) {
                    // All threads finish before failure is read, so no failure can arrive after
                    // the check.
                    thread.join();
                }
                if (failure.get() != null) {
                    // Rethrowing on the test thread fails the test; a throw inside a worker thread
                    // alone would not.
                    throw new AssertionError(failure.get());
                }
            }
        }
    }
}
