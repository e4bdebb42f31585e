/*
 * Command-line tool that rewrites an index directory so that chosen fields get Spatial62 doc
 * values. It reads the directory from the shard.path property, copies every segment with
 * addIndexes into a new sibling directory named after it with a _geo_upgrade suffix, using a
 * Lucene62 codec that swaps the doc-values format for the fields listed in geo.fields, and carries
 * the source commit's user data over. When the commit succeeds it moves the source directory aside
 * with an _old suffix and moves the new directory into its place.
 */
package io.zennenex.lucene.geo.codec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.lucene62.Lucene62Codec;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.FSDirectory;
import org.elasticsearch.common.SuppressForbidden;

public class UpgradeIndexToGeo {

    @SuppressForbidden(reason = "System.out.*")
    public static void main(String[] args) throws IOException {

        final String shardPath = System.getProperty("shard.path");

        // A missing or blank property stops the tool before anything is touched.
        if (shardPath == null || shardPath.trim().isEmpty()) {
            throw new IllegalArgumentException("shard.path is empty");
        } else {
            final Path shardDirectory = Paths.get(shardPath);

            // The path must exist, be a directory and be readable before any output is created.
            if (!Files.exists(shardDirectory)) {
                throw new IllegalArgumentException("shard path[" + shardPath + "] does not exist");
            } else if (!Files.isDirectory(shardDirectory)) {
                throw new IllegalArgumentException("shard path[" + shardPath + "] is not a directory");
            } else if (!Files.isReadable(shardDirectory)) {
                throw new IllegalArgumentException("shard path[" + shardPath + "] is not readable");
            }

            // A sibling of the shard directory, e.g. /data/shard0 gives /data/shard0_geo_upgrade.
            final Path geoUpgradeDirectory = shardDirectory.resolveSibling(shardDirectory.getFileName() + "_geo_upgrade");
            // Refusing an existing directory keeps a previous run's output from being overwritten.
            if (Files.exists(geoUpgradeDirectory)) {
                throw new IllegalArgumentException("upgrading directory[" + geoUpgradeDirectory + "] already exists");
            }

            try {
                // Owner-only read, write and execute; on a file system without POSIX attributes
                // the call throws and the error is rethrown as IllegalArgumentException.
                Files.createDirectory(geoUpgradeDirectory,
                    PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE)));
            } catch (Exception e) {
                throw new IllegalArgumentException("failed to create upgrading directory: " + geoUpgradeDirectory, e);
            }

            System.out.println("upgrading index from src[" + shardDirectory + "] to target[" + geoUpgradeDirectory + "]");

            FSDirectory srcDirectory = FSDirectory.open(shardDirectory);
            FSDirectory targetDirectory = FSDirectory.open(geoUpgradeDirectory);

            // addIndexes copies segments that are already indexed, so the analyzer is not applied
            // to their content.
            IndexWriterConfig conf = new IndexWriterConfig(new StandardAnalyzer());
            conf.setUseCompoundFile(false);
            // CREATE starts the target as a new, empty index.
            conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            // The geo fields (geo.fields, comma-separated) get Spatial62 doc values with the
            // format's default index; every other field keeps Lucene62's formats.
            final Set<String> geoFields = new HashSet<>(Arrays.asList(System.getProperty("geo.fields", "").split(",")));
            final DocValuesFormat spatialFormat = new Spatial62DocValuesFormat();
            conf.setCodec(new Lucene62Codec() {
                @Override
                public DocValuesFormat getDocValuesFormatForField(String field) {
                    return geoFields.contains(field) ? spatialFormat : super.getDocValuesFormatForField(field);
                }
            });

            IndexWriter indexWriter = new IndexWriter(targetDirectory, conf);

            System.out.println("starts to upgrading...");

            DirectoryReader srcDirectoryReader = DirectoryReader.open(srcDirectory);

            List<LeafReaderContext> leaves = srcDirectoryReader.leaves();
            List<CodecReader> allReaders = new ArrayList<>(leaves.size());
            for (LeafReaderContext leaf : leaves) {
                // Leaves of a reader opened on a directory are segment readers, which are
                // CodecReaders, so the cast holds.
                allReaders.add((CodecReader) leaf.reader());
            }

            // The segments are merged into the target with the writer's codec, so the listed
            // fields are written in the spatial format.
            indexWriter.addIndexes(allReaders.toArray(new CodecReader[allReaders.size()]));

            IndexCommit indexCommit = srcDirectoryReader.getIndexCommit();
            Map<String, String> userData = indexCommit.getUserData();
            System.out.println("source commit data: " + userData);

            // The source commit's user data is copied as is into the new commit.
            indexWriter.setCommitData(userData);
            indexWriter.commit();
            indexWriter.close();
            srcDirectoryReader.close();
            srcDirectory.close();
            targetDirectory.close();

            System.out.println("upgrading finished; now backup source directory");

            // Backup sibling, e.g. /data/shard0_old; ATOMIC_MOVE throws instead of copying when
            // the move cannot be done atomically.
            Path backupPath = shardDirectory.resolveSibling(shardDirectory.getFileName() + "_old");
            Files.move(shardDirectory, backupPath, StandardCopyOption.ATOMIC_MOVE);
            System.out.println("move [" + shardPath + "] to [" + backupPath + "]");

            // Runs only after the source was moved away, so the shard path is free for the new
            // directory.
            Files.move(geoUpgradeDirectory, shardDirectory, StandardCopyOption.ATOMIC_MOVE);
            System.out.println("move [" + geoUpgradeDirectory + "] to [" + shardPath + "]");

        }
    }
}
