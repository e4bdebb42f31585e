/*
 * Checks that the UpgradeIndexToGeo main, driven by system properties, rewrites a plain Lucene
 * index so a geometry field gains a spatial index. The first test writes three shapes as binary
 * doc values beside an id and a numeric doc value, committing after each document and then setting
 * commit user data. After the upgrade, the original directory sits beside the shard as index_old.
 * The rewritten index keeps the documents, the user data and the numeric values, and its geometry
 * field answers relation queries. The second test passes the shard path with a trailing separator
 * and expects the backup in the same place.
 */
package io.zennenex.lucene.geo.codec;

import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQuery;
import io.zennenex.elasticsearch.geo.query.relation.Relations;
import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import com.vividsolutions.jts.io.WKTReader;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.LuceneTestCase;
import org.elasticsearch.test.ESTestCase;

/**
 * "*" tells LuceneTestCase not to wrap the test file system in any mock file system.
 */
@LuceneTestCase.SuppressFileSystems("*")
public class UpgradeIndexToGeoTests extends ESTestCase {

    private static final String[] SHAPES = {"POINT(1 1)", "LINESTRING(0 0,5 5)", "POLYGON((2 2,8 2,8 8,2 8,2 2))"};

    public void testGeoFieldIsRewrittenWithItsSpatialIndex() throws Exception {
        Path shard = createTempDir().resolve("index");
        WKTReader wktReader = new WKTReader();
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(shard), new IndexWriterConfig())) {
            for (int i = 0; i < SHAPES.length; i++) {
                Document document = new Document();
                document.add(new StringField("id", String.valueOf(i), Field.Store.YES));
                document.add(new NumericDocValuesField("n", i));
                // Each WKT shape is stored as its binary geometry bytes in the location doc values
                // field.
                byte[] bytes = BinaryGeometry.DEFAULT.create().toBytes(wktReader.read(SHAPES[i]));
                document.add(new BinaryDocValuesField("location", new BytesRef(bytes)));
                writer.addDocument(document);
                // Committing after each document flushes it on its own, so the index starts with
                // more than one segment.
                writer.commit();
            }
            // The sync_id user data is set so the test can later check that the upgrade keeps
            // commit data.
            writer.setCommitData(Collections.singletonMap("sync_id", "s1"));
            writer.commit();
        }

        // The main reads the shard directory and the comma-free list of geometry fields from these
        // properties, which are cleared in finally.
        System.setProperty("shard.path", shard.toString());
        System.setProperty("geo.fields", "location");
        try {
            UpgradeIndexToGeo.main(new String[0]);
        } finally {
            System.clearProperty("shard.path");
            System.clearProperty("geo.fields");
        }

        // The original index is kept as a sibling directory named index_old next to the shard
        // path.
        assertTrue(Files.isDirectory(shard.resolveSibling("index_old")));
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(shard))) {
            assertEquals(SHAPES.length, reader.numDocs());
            assertEquals("s1", reader.getIndexCommit().getUserData().get("sync_id"));
            // Reading document 2 from leaf 0 with value 2 requires the upgraded index to hold all
            // three documents in one segment, in their original order.
            LeafReader leaf = reader.leaves().get(0).reader();
            assertEquals(2, leaf.getNumericDocValues("n").get(2));
            GeometryDocValues values = (GeometryDocValues) leaf.getBinaryDocValues("location");
            assertNotNull(values.loadSpatialIndex());
            GeoRelationQuery query = new GeoRelationQuery();
            query.setField("location");
            // The square 0..3 contains the point (1,1), is crossed by the line from (0,0) to (5,5)
            // and overlaps the polygon's corner at 2..3. That gives 3 intersecting shapes, of
            // which only the point lies within.
            query.setQueryGeometry(wktReader.read("POLYGON((0 0,3 0,3 3,0 3,0 0))"));
            query.setRelation(Relations.Intersect);
            assertEquals(3, new IndexSearcher(reader).count(query));
            query.setRelation(Relations.Within);
            assertEquals(1, new IndexSearcher(reader).count(query));
        }
    }

    public void testShardPathWithTrailingSeparatorKeepsBackupBesideIt() throws Exception {
        Path shard = createTempDir().resolve("index");
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(shard), new IndexWriterConfig())) {
            // One empty document is enough here, and geo.fields is not set, so the main runs with
            // only the shard path.
            writer.addDocument(new Document());
        }

        // Path.toString has no trailing separator, so one is appended; index_old must still be
        // created beside the shard, not inside it.
        System.setProperty("shard.path", shard.toString() + shard.getFileSystem().getSeparator());
        try {
            UpgradeIndexToGeo.main(new String[0]);
        } finally {
            System.clearProperty("shard.path");
        }

        assertTrue(Files.isDirectory(shard.resolveSibling("index_old")));
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(shard))) {
            assertEquals(1, reader.numDocs());
        }
    }
}
