/*
 * Runs the loading and query benchmark mains, which read their settings from system properties,
 * and compares the hit counts they log with counts computed directly. The sample is first loaded
 * into an R-tree index. GeoRelationQuery then counts the hits for every relation over a wide
 * polygon to give the expected counts. query runs the query benchmark, captures its log through a
 * temporary appender and parses one totalHits value per relation. The same sample as GeoJSON is
 * then loaded into a prefix-tree index, and only its Intersect and Within counts are compared. run
 * sets the properties in pairs and clears them afterwards.
 */
package io.zennenex.lucene.geo.benchmark;

import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQuery;
import io.zennenex.elasticsearch.geo.query.relation.Relations;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vividsolutions.jts.io.WKTReader;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.LuceneTestCase;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.test.ESTestCase;

/**
 * The benchmark mains on the sample input. With ratio 90 every query rectangle holds all of the
 * sample's shapes, so the logged hits do not depend on the random rectangle.
 */
@LuceneTestCase.SuppressFileSystems("*")
public class LuceneBenchmarkTests extends ESTestCase {

    /**
     * The group captures the relation name and its count from a log line logged at ratio 90.
     * matches() must match the whole line, so the trailing .* allows text after the count.
     */
    private static final Pattern HITS = Pattern.compile("query relation\\[(\\w+)\\] ratio\\[90\\] totalHits\\[(\\d+)\\].*");

    public void testRtreeAndGeohashLogTheHitsOfGeoRelationQuery() throws Exception {
        Path rtree = createTempDir().resolve("rtree");
        load("rtree", "sample.wkt.csv", rtree);
        Map<String, Integer> expected = new HashMap<>();
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(rtree))) {
            for (Relations relation : Relations.values()) {
                GeoRelationQuery query = new GeoRelationQuery();
                query.setField("location");
                // This polygon spans -150 to 150 in x and -80 to 80 in y.
                query.setQueryGeometry(new WKTReader().read("POLYGON((-150 -80,150 -80,150 80,-150 80,-150 -80))"));
                query.setRelation(relation);
                expected.put(relation.name(), new IndexSearcher(reader).count(query));
            }
        }
        // All six sample shapes count as Within this polygon.
        assertEquals(6, expected.get("Within").intValue());
        // The maps must be equal, so with an empty query.relations the benchmark must log exactly
        // one hit line for every Relations value.
        assertEquals(expected, query("rtree", rtree, ""));

        Path geohash = createTempDir().resolve("geohash");
        load("prefixtree", "sample.geojson.csv", geohash);
        // Only intersect and within are asked of the prefix-tree index, so only those two counts
        // are compared.
        Map<String, Integer> prefixTreeHits = query("prefixtree", geohash, "intersect,within");
        assertEquals(expected.get("Intersect"), prefixTreeHits.get("Intersect"));
        assertEquals(expected.get("Within"), prefixTreeHits.get("Within"));
    }

    private void load(String type, String input, Path index) throws IOException {
        // Reads the input and the R-tree settings file from the test data path, writing the index
        // at the given path.
        run(() -> LuceneLoadingBenchmark.main(new String[0]), "index.type", type, "index.path", index.toString(),
                "input.file", getDataPath("/benchmark/" + input).toString(),
                "rtree.settings.file", getDataPath("/benchmark/rtree-settings.json").toString());
    }

    /**
     * totalHits per relation, from the benchmark's log.
     */
    private Map<String, Integer> query(String type, Path index, String relations) throws IOException {
        List<String> lines = new ArrayList<>();
        // Collects each logged message's formatted text into lines, with no filter and no layout.
        AbstractAppender appender = new AbstractAppender("benchmark", null, null) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = Loggers.getLogger(LuceneQueryBenchmark.class);
        Loggers.addAppender(logger, appender);
        // The hit lines are logged at INFO, so the level is set here to let them through to the
        // appender.
        Loggers.setLevel(logger, Level.INFO);
        try {
            // count 10 and query.times 1 are passed, with ratio 90 matching the ratio the HITS
            // pattern expects.
            run(() -> LuceneQueryBenchmark.main(new String[0]), "index.type", type, "index.path", index.toString(),
                    "count", "10", "query.times", "1", "ratio", "90", "query.relations", relations);
        } finally {
            // The appender is removed even if the benchmark throws, so it does not keep collecting
            // from later tests.
            Loggers.removeAppender(logger, appender);
        }
        Map<String, Integer> hits = new HashMap<>();
        for (String line : lines) {
            Matcher matcher = HITS.matcher(line);
            // Lines that do not match are ignored; if a relation were logged twice, the later
            // count would replace the earlier one.
            if (matcher.matches()) {
                hits.put(matcher.group(1), Integer.valueOf(matcher.group(2)));
            }
        }
        return hits;
    }

    /**
     * A lambda that can throw IOException, which Runnable does not allow.
     */
    interface Main {
        void run() throws IOException;
    }

    /**
     * Runs a main with the given system properties (name, value pairs), then clears them.
     */
    static void run(Main main, String... properties) throws IOException {
        // Properties come as name, value pairs; an odd count would throw on the missing value at i
        // + 1.
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        try {
            main.run();
        } finally {
            // The properties are cleared, not restored to any earlier value, even when main
            // throws.
            for (int i = 0; i < properties.length; i += 2) {
                System.clearProperty(properties[i]);
            }
        }
    }
}
