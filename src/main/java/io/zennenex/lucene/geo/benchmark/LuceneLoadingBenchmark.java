/*
 * Command-line benchmark that reads a text file of id,location lines, indexes each line into an
 * on-disk Lucene index with one of several spatial encodings, then force-merges and logs timings.
 * main chooses an IndexLoadingRunner subclass from system properties, sets its directory path and
 * calls init, then hands it to Runner. Runner streams the file, calls insert for each line,
 * commits once and force-merges. The bbox and prefix-tree runners parse each location as a JSON
 * shape and add their strategy's fields. The rtree runner parses WKT, stores the encoded bytes in
 * a binary doc value and installs a codec built from a JSON settings file.
 */
package io.zennenex.lucene.geo.benchmark;

import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.bbox.BBoxStrategy;
import org.apache.lucene.spatial.prefix.RecursivePrefixTreeStrategy;
import org.apache.lucene.spatial.prefix.tree.GeohashPrefixTree;
import org.apache.lucene.spatial.prefix.tree.QuadPrefixTree;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.common.SuppressForbidden;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.shape.Shape;

@SuppressForbidden(reason = "ignore this class")
public class LuceneLoadingBenchmark {

	private static final Logger log = Loggers.getLogger(LuceneLoadingBenchmark.class);

	@SuppressForbidden(reason = "ignore this class")
	private static class Runner {

		private String inputFile;
		private IndexLoadingRunner indexLoadingRunner;

		Runner() {

		}

		public String getInputFile() {
			return inputFile;
		}

		public void setInputFile(String inputFile) {
			this.inputFile = inputFile;
		}

		public IndexLoadingRunner getIndexLoadingRunner() {
			return indexLoadingRunner;
		}

		public void setIndexLoadingRunner(IndexLoadingRunner indexLoadingRunner) {
			this.indexLoadingRunner = indexLoadingRunner;
		}

		/**
		 * Each line is split at its first comma, so the location may itself contain commas; for
		 * example "a1,POINT (1 2)" gives id "a1" and location "POINT (1 2)". Lines without a comma
		 * are logged and skipped. An IOException from reading or from insert stops the loop and
		 * skips the commit and the timing log.
		 */
		public void run() {
			log.info("starts to load");
			try (BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(inputFile))) {
				long startMillis = System.currentTimeMillis();
				String line = null;
				int commaIndex;
				String id;
				String location;
				while ((line = bufferedReader.readLine()) != null) {
					// Trimming keeps surrounding whitespace out of both the id and the location.
					line = line.trim();
					commaIndex = line.indexOf(",");
					if (commaIndex < 0) {
						log.warn("invalid data: {}", line);
						continue;
					}
					id = line.substring(0, commaIndex);
					location = line.substring(commaIndex + 1);
					indexLoadingRunner.insert(id, location);
				}
				// One commit after all lines, not one per document.
				indexLoadingRunner.commit();
				long millis = System.currentTimeMillis() - startMillis;
				log.info("insert cost: {} {}ms", new TimeValue(millis), millis);
			} catch (IOException e) {
				log.error("read input file exception: " + inputFile, e);
			}
			// The force merge is tried even if reading failed; its own errors are logged, not
			// rethrown.
			try {
				indexLoadingRunner.forceMerge();
			} catch (IOException e) {
				log.error("force merge exception", e);
			}
		}
	}

	@SuppressForbidden(reason = "ignore this class")
	private static abstract class IndexLoadingRunner implements Closeable {

		/**
		 * Must be set before init opens the directory.
		 */
		private String directoryPath;

		/**
		 * Null until init runs.
		 */
		protected IndexWriter indexWriter;
		/**
		 * A single field object reused by every insert, which sets its value before adding the
		 * document.
		 */
		protected StringField idField;
		private FSDirectory directory;

		/**
		 * Builds JTS geometries with the geometry factory of the geo spatial context; used by the
		 * rtree runner to read WKT.
		 */
		protected WKTReader wktReader =
				new WKTReader(JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory());

		IndexLoadingRunner() {

		}

		public String getDirectoryPath() {
			return directoryPath;
		}

		public void setDirectoryPath(String directoryPath) {
			this.directoryPath = directoryPath;
		}

		/**
		 * Must run before insert, forceMerge, commit or close, which all use the writer and
		 * idField created here.
		 */
		public void init() throws IOException {
			directory = FSDirectory.open(Paths.get(directoryPath));
			IndexWriterConfig indexWriterConfig = new IndexWriterConfig();
			indexWriterConfig.setUseCompoundFile(false);
			indexWriterConfig.setRAMBufferSizeMB(512);
			// The hook runs before the IndexWriter is built, because the writer takes its codec
			// and settings from this config at construction.
			updateIndexWriterConfig(indexWriterConfig);
			indexWriter = new IndexWriter(directory, indexWriterConfig);
			idField = new StringField("id", "", Field.Store.YES);
		}

		/**
		 * No-op by default; RTreeLoadingRunner overrides it to install its codec.
		 */
		protected void updateIndexWriterConfig(IndexWriterConfig indexWriterConfig) {
			// do nothing here
		}

		public abstract void insert(String id, String location) throws IOException;

		/**
		 * Merges the index down to one segment and blocks until done, logging the time taken.
		 */
		public void forceMerge() throws IOException {
			long startMillis = System.currentTimeMillis();
			log.info("starts to force merge");
			indexWriter.forceMerge(1);
			long millis = System.currentTimeMillis() - startMillis;
			log.info("force merge cost: {} {}ms", new TimeValue(millis), millis);
		}

		public void commit() throws IOException {
			indexWriter.commit();
		}

		/**
		 * The writer is closed before its directory, each in its own try, so a failure closing the
		 * writer still lets the directory close. IOUtils.close skips null arguments, so this also
		 * runs when init never finished.
		 */
		@Override
		public void close()  {
			try {
				IOUtils.close(indexWriter);
			} catch (IOException e) {
				log.warn("close index writer exception", e);
			}
			try {
				IOUtils.close(directory);
			} catch (IOException e) {
				log.warn("close directory exception", e);
			}
		}
	}

	/**
	 * Turns each JSON shape into index fields through a SpatialStrategy that the subclass
	 * constructor assigns.
	 */
	private static class StrategyLoadingRunner extends IndexLoadingRunner {

		protected SpatialStrategy spatialStrategy;

		StrategyLoadingRunner() {

		}

		/**
		 * The location must be a JSON geo shape. The parser is first moved onto the opening token,
		 * which ShapeBuilder.parse reads from. Unlike the rtree runner, a parse failure is not
		 * caught here, so it ends the load.
		 */
		@Override
		public void insert(String id, String location) throws IOException {
			Document document = new Document();
			idField.setStringValue(id);
			Shape shape;
			try (XContentParser parser = XContentHelper.createParser(
					NamedXContentRegistry.EMPTY, new BytesArray(location), XContentType.JSON)) {
				parser.nextToken();
				shape = ShapeBuilder.parse(parser).build();
			}
			// A strategy may produce several fields for one shape, and all of them are added.
			for (Field eachShapeField : spatialStrategy.createIndexableFields(shape)) {
				document.add(eachShapeField);
			}
			document.add(idField);
			indexWriter.addDocument(document);
		}
	}

	private static class BBoxLoadingRunner extends StrategyLoadingRunner {

		/**
		 * Indexes the shape's bounding box, using "location" as the base field name.
		 */
		BBoxLoadingRunner() {
			spatialStrategy = BBoxStrategy.newInstance(JtsSpatialContext.GEO, "location");
		}
	}

	private static class PrefixTreeLoadingRunner extends StrategyLoadingRunner {

		/**
		 * Indexes the grid cells that the given prefix tree produces for each shape, under field
		 * "location".
		 */
		PrefixTreeLoadingRunner(SpatialPrefixTree spatialPrefixTree) {
			spatialStrategy = new RecursivePrefixTreeStrategy(spatialPrefixTree, "location");
		}

	}

	@SuppressForbidden(reason = "ignore this class")
	private static class RTreeLoadingRunner extends IndexLoadingRunner {

		private BinaryGeometry binaryGeometry = BinaryGeometry.DEFAULT.create();
		/**
		 * One doc-values field reused for every document; insert replaces its bytes before each
		 * add.
		 */
		private BinaryDocValuesField locationField = new BinaryDocValuesField("location", new BytesRef());
		/**
		 * Parsed from the JSON settings file and passed to the codec.
		 */
		private Map<String, Object> spatialSettings;

		/**
		 * The settings load in the constructor because init calls updateIndexWriterConfig, which
		 * needs them, after construction.
		 */
		RTreeLoadingRunner(String settingsFile) {
			loadRtreeSettings(Paths.get(settingsFile));
		}

		private void loadRtreeSettings(Path path) {
			try {
				// All lines are joined with no separators and parsed as JSON into an unordered
				// map; v2 is the map part of the returned pair.
				spatialSettings = XContentHelper.convertToMap(
						new BytesArray(Files.readAllLines(path).stream().reduce("", String::concat)),
						false, XContentType.JSON).v2();
			} catch (IOException e) {
				// An unreadable settings file aborts construction with an unchecked exception, so
				// main fails before any index is opened.
				throw new RuntimeException("read rtree settings from file[" + path + "] exception", e);
			}
		}

		@Override
		protected void updateIndexWriterConfig(IndexWriterConfig indexWriterConfig) {
			indexWriterConfig.setCodec(new Spatial62BenchmarkCodec(spatialSettings));
		}

		@Override
		public void insert(String id, String location) throws IOException {
			Document document = new Document();
			idField.setStringValue(id);
			try {
				// Here the location is WKT rather than JSON, encoded as the format reads it.
				// Invalid geometry skips only that line instead of ending the load.
				locationField.setBytesValue(binaryGeometry.toBytes(wktReader.read(location)));
			} catch (ParseException e) {
				// Only this line is skipped: nothing is added for it and loading continues.
				log.warn("invalid geometry: " + location, e);
				return;
			}
			document.add(idField);
			document.add(locationField);
			indexWriter.addDocument(document);
		}
	}

	/**
	 * Reads its inputs from system properties. input.file and index.path are required. index.type
	 * defaults to rtree, which also requires rtree.settings.file. An unknown type throws
	 * IllegalArgumentException before any index is opened.
	 */
	public static void main(String[] args) throws IOException {
		String inputFile = Objects.requireNonNull(
				System.getProperty("input.file"), "input.file is null");
		String indexPath = Objects.requireNonNull(
				System.getProperty("index.path"), "index.path is null");
		String indexType = System.getProperty("index.type", "rtree");

		IndexLoadingRunner indexLoadingRunner = null;

		if (indexType.equals("rtree")) {
			indexLoadingRunner = new RTreeLoadingRunner(Objects.requireNonNull(
					System.getProperty("rtree.settings.file"), "rtree.settings.file is null"));
		} else if (indexType.equals("prefixtree")) {
			String prefixTreeType = System.getProperty("prefixtree.type", "geohash");
			// The precision is a distance string that GeoUtils turns into a tree level count for
			// the chosen tree type.
			String precision = System.getProperty("prefixtree.precision", "500m");
			log.info("prefix tree params: type=[{}] precision=[{}]", prefixTreeType, precision);
			SpatialPrefixTree spatialPrefixTree = null;
			if (prefixTreeType.equals("geohash")) {
				spatialPrefixTree = new GeohashPrefixTree(JtsSpatialContext.GEO,
						GeoUtils.geoHashLevelsForPrecision(precision));
			} else if (prefixTreeType.equals("quadtree")) {
				spatialPrefixTree = new QuadPrefixTree(JtsSpatialContext.GEO,
						GeoUtils.quadTreeLevelsForPrecision(precision));
			} else {
				throw new IllegalArgumentException("unknown prefix tree type: " + prefixTreeType);
			}
			indexLoadingRunner = new PrefixTreeLoadingRunner(spatialPrefixTree);
		} else if (indexType.equals("bbox")) {
			indexLoadingRunner = new BBoxLoadingRunner();
		} else {
			throw new IllegalArgumentException("unknown index type: " + indexType);
		}

		// The path must be set before init, and init must run before the runner inserts anything.
		indexLoadingRunner.setDirectoryPath(indexPath);
		indexLoadingRunner.init();

		Runner runner = new Runner();
		runner.setInputFile(inputFile);
		runner.setIndexLoadingRunner(indexLoadingRunner);
		// The total time covers loading, commit, force merge and close.
		long start = System.currentTimeMillis();
		runner.run();
		// Closing commits the force merge and releases the index.
		indexLoadingRunner.close();
		long cost = System.currentTimeMillis() - start;
		log.info("loading test finished: total cost[{}, {}ms]", new TimeValue(cost), cost);
	}
}
