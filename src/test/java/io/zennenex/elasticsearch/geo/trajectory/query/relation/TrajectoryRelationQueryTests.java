/*
 * Indexes six trajectories with a Seti-configured doc values format in an in-memory Lucene index
 * spread over three segments. For every TrajectoryRelations value and three time windows,
 * TrajectoryRelationQuery must return exactly the tracks that TrajectoryRelationProcessor.check
 * accepts for the same polygon. TRACKS, POLYGON and trajectory() are public because
 * TrajectoryFunctionQueryTests reuses them.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.lucene.geo.codec.Spatial62DocValuesFormat;
import io.zennenex.lucene.geo.temporal.BinaryTrajectory;
import io.zennenex.lucene.geo.temporal.SimpleTrajectory;
import io.zennenex.lucene.geo.temporal.Trajectory;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.lucene62.Lucene62Codec;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.elasticsearch.test.ESTestCase;

/**
 * TrajectoryRelationQuery over a Seti-indexed trajectory field gives, for every relation and
 * window, exactly the documents whose trajectory TrajectoryRelationProcessor accepts.
 */
public class TrajectoryRelationQueryTests extends ESTestCase {

    /** Tracks as x, y, time triples: through, inside, entering, leaving, far away, through in one segment. */
    public static final double[][] TRACKS = {
        {100.0, 30.4, 1000, 100.3, 30.4, 2000, 100.5, 30.4, 3000, 100.8, 30.4, 4000},
        {100.3, 30.3, 1000, 100.4, 30.4, 2000, 100.5, 30.5, 3000},
        {100.0, 30.3, 1000, 100.1, 30.3, 2000, 100.3, 30.3, 3000, 100.4, 30.35, 4000},
        {100.4, 30.5, 1000, 100.5, 30.5, 2000, 100.9, 30.5, 3000},
        {101.0, 31.0, 1000, 101.1, 31.0, 2000, 101.2, 31.1, 3000},
        {100.0, 30.25, 1000, 100.9, 30.25, 2000}};
    /**
     * A square from 100.2 to 100.6 in x and 30.2 to 30.6 in y; each track crosses, stays in,
     * enters, leaves or misses it.
     */
    public static final String POLYGON = "POLYGON((100.2 30.2,100.6 30.2,100.6 30.6,100.2 30.6,100.2 30.2))";

    public static Trajectory trajectory(double[] track) {
        // Any trailing values short of a full x, y, time triple are dropped by the integer
        // division.
        TrajectoryPoint[] points = new TrajectoryPoint[track.length / 3];
        for (int i = 0; i < points.length; i++) {
            points[i] = new TrajectoryPoint(track[3 * i], track[3 * i + 1], (long) track[3 * i + 2]);
        }
        return new SimpleTrajectory(points);
    }

    public void testEachRelationMatchesTheProcessor() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("category", "trajectory");
        settings.put("type", "seti");
        // A tiling depth of 5 goes to the trajectory format through index.conf; category and type
        // select the Seti trajectory index.
        settings.put("index.conf", Collections.singletonMap("seti.tiling.depth", 5));
        DocValuesFormat trajectoryFormat = new Spatial62DocValuesFormat(settings);
        IndexWriterConfig config = new IndexWriterConfig().setCodec(new Lucene62Codec() {
            @Override
            public DocValuesFormat getDocValuesFormatForField(String field) {
                // Only the track field uses the custom format; every other field keeps the codec's
                // default.
                return "track".equals(field) ? trajectoryFormat : super.getDocValuesFormatForField(field);
            }
        });
        Polygon polygon = (Polygon) new WKTReader().read(POLYGON);
        BinaryTrajectory binaryTrajectory = new BinaryTrajectory();
        try (Directory directory = new RAMDirectory()) {
            try (IndexWriter writer = new IndexWriter(directory, config)) {
                for (int i = 0; i < TRACKS.length; i++) {
                    Document document = new Document();
                    document.add(new StoredField("id", i));
                    document.add(new BinaryDocValuesField("track", binaryTrajectory.toBytesAsBytesRef(trajectory(TRACKS[i]))));
                    writer.addDocument(document);
                    // The commit after track 2 splits tracks 0..2 and 3..5 into separate segments.
                    if (i == 2) {
                        writer.commit(); // a second segment
                    }
                }
                writer.commit();
                // Added after the last commit, this document is written when the writer closes and
                // forms a third segment with no track values at all. Its id of -1 never appears in
                // the expected set, so the query must skip it.
                Document withoutTrack = new Document();
                withoutTrack.add(new StoredField("id", -1));
                writer.addDocument(withoutTrack); // a segment without the field
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                // Three leaves confirm the segment layout described above.
                assertEquals(3, reader.leaves().size());
                IndexSearcher searcher = new IndexSearcher(reader);
                TrajectoryRelationProcessor processor = new TrajectoryRelationProcessor();
                processor.refreshProcessor(polygon);
                // 0..5000 covers every time in TRACKS, the latest being 4000; the other two
                // windows cut tracks partway.
                long[][] windows = {{0, 5000}, {1500, 2500}, {2000, 3000}};
                for (TrajectoryRelations relation : TrajectoryRelations.values()) {
                    for (long[] window : windows) {
                        Set<Integer> expected = new HashSet<>();
                        for (int i = 0; i < TRACKS.length; i++) {
                            if (processor.check(trajectory(TRACKS[i]), window[0], window[1], relation)) {
                                expected.add(i);
                            }
                        }
                        TrajectoryRelationQuery query = new TrajectoryRelationQuery();
                        query.setField("track");
                        query.setRelation(relation);
                        query.setStartTime(window[0]);
                        query.setEndTime(window[1]);
                        query.setPolygon(polygon);
                        Set<Integer> found = new HashSet<>();
                        for (ScoreDoc scoreDoc : searcher.search(query, 100).scoreDocs) {
                            found.add(searcher.doc(scoreDoc.doc).getField("id").numericValue().intValue());
                        }
                        assertEquals(relation + " " + window[0] + ".." + window[1], expected, found);
                        // Over the full window every relation must accept at least one track, so
                        // no relation passes vacuously.
                        if (window[0] == 0) {
                            assertFalse(relation.toString(), expected.isEmpty());
                        }
                    }
                }
            }
        }
    }
}
