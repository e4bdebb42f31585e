/*
 * Benchmarks spatial queries against an existing Lucene index. main reads system properties, picks
 * a QueryRunner that turns a rectangle plus a relation into a Query, opens the index and hands the
 * runner to a Runner. For each area ratio the Runner draws one random rectangle. The QueryRunner
 * searches that rectangle once per requested relation, repeating each search queryTimes times and
 * logging per-run and average latency. The runner must be configured through its setters before
 * init opens the index, and close releases the reader and directory after all ratios finish.
 */
package io.zennenex.lucene.geo.benchmark;

import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQuery;
import io.zennenex.elasticsearch.geo.query.relation.Relations;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.LongStream;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.bbox.BBoxStrategy;
import org.apache.lucene.spatial.prefix.RecursivePrefixTreeStrategy;
import org.apache.lucene.spatial.prefix.tree.GeohashPrefixTree;
import org.apache.lucene.spatial.prefix.tree.QuadPrefixTree;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.spatial.query.SpatialArgs;
import org.apache.lucene.spatial.query.SpatialOperation;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.common.SuppressForbidden;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.unit.TimeValue;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.locationtech.spatial4j.shape.Rectangle;
import org.locationtech.spatial4j.shape.jts.JtsShapeFactory;

@SuppressForbidden(reason = "ignore this class")
public class LuceneQueryBenchmark {
    private static final Logger log = Loggers.getLogger(LuceneQueryBenchmark.class);
    // 360 x 180 degrees
    private static final double WORLD_TOTAL_AREA = 64800.0;

    @SuppressForbidden(reason = "ignore this class")
    private static class Runner {
        private List<Float> ratios;
        private QueryRunner queryRunner;

        Runner() {

        }

        public QueryRunner getQueryRunner() {
            return queryRunner;
        }

        public void setQueryRunner(QueryRunner queryRunner) {
            this.queryRunner = queryRunner;
        }

        public List<Float> getRatios() {
            return ratios;
        }

        public void setRatios(List<Float> ratios) {
            this.ratios = ratios;
        }

        // random rectangle covering the given fraction of the world area
        private Rectangle createQueryRect(double ratio, Random random) {
            double queryArea = WORLD_TOTAL_AREA * ratio;
            // Side of a square with the target area; width is drawn from half to one and a half
            // times it, and height is derived so width times height stays equal to queryArea.
            double minLength = Math.sqrt(queryArea);
            double width;
            double height;
            // Redraws until the rectangle fits the world. Example: ratio 0.9 gives area 58320 and
            // a side of about 241.5, so width falls in about 120.7 to 362.2, but height below 180
            // needs width above 324, so only widths between 324 and 360 are kept.
            do {
                width = minLength * (0.5 + random.nextDouble());
                height = queryArea / width;
            } while (!(width < 360.0 && height < 180.0));

            // The origin is placed so the rectangle lies entirely inside longitudes -180..180 and
            // latitudes -90..90 and never crosses the dateline.
            double x = -180.0 + random.nextDouble() * (360.0 - width);
            double y = -90.0 + random.nextDouble() * (180.0 - height);
            JtsShapeFactory shapeFactory = JtsSpatialContext.GEO.getShapeFactory();

            // Arguments are minX, maxX, minY, maxY.
            return shapeFactory.rect(x, x + width, y, y + height);
        }

        public void run() {
            // One unseeded generator is shared across all ratios, so each benchmark run queries
            // different rectangles.
            Random random = new Random();
            ratios.stream().forEach(ratio -> {
                queryRunner.query(createQueryRect(ratio, random), ratio);
            });
        }
    }

    @SuppressForbidden(reason = "ignore this class")
    private static abstract class QueryRunner implements Closeable {
        protected IndexSearcher indexSearcher;
        protected FSDirectory directory;
        protected int count;
        protected String indexPath = "";
        protected int queryTimes;
        protected List<Relations> queryRelations;

        QueryRunner() {

        }

        public void init() throws IOException {
            directory = FSDirectory.open(Paths.get(indexPath));
            indexSearcher = new IndexSearcher(DirectoryReader.open(directory));
            // Disables the query cache so each repeat of the same query executes the search
            // instead of reusing cached matches, which keeps the timings comparable.
            indexSearcher.setQueryCache(null);
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getIndexPath() {
            return indexPath;
        }

        public void setIndexPath(String indexPath) {
            this.indexPath = indexPath;
        }

        public int getQueryTimes() {
            return queryTimes;
        }

        public void setQueryTimes(int queryTimes) {
            this.queryTimes = queryTimes;
        }

        public List<Relations> getQueryRelations() {
            return queryRelations;
        }

        public void setQueryRelations(List<Relations> queryRelations) {
            this.queryRelations = queryRelations;
        }

        /**
         * For each relation, builds the query once and times queryTimes searches of it. A relation
         * whose query cannot be built is logged and skipped. A search failure logs the error and
         * returns, so the remaining relations for this rectangle are not run.
         */
        public void query(Rectangle rectangle, float ratio) {
            for (Relations relation : queryRelations) {
                Query query = null;
                try {
                    query = buildQuery(rectangle, relation);
                } catch (Exception e) {
                    log.error("query relation[" + relation + "] unsupported", e);
                    continue;
                }

                int totalHits = 0;
                // queryTimes must be positive: with zero runs the average computed below is empty
                // and getAsDouble throws.
                long[] queryCosts = new long[queryTimes];
                for (int i = 0; i < queryTimes; ++i) {
                    try {
                        long start = System.currentTimeMillis();
                        // Collects up to count times ratio top hits; for example, count 1000000
                        // and ratio 0.2 ask for 200000. Wall-clock milliseconds are measured
                        // around the search only.
                        TopDocs topDocs = indexSearcher.search(query, (int) (count * ratio));
                        queryCosts[i] = System.currentTimeMillis() - start;
                        // Overwritten on every repeat, so the logged hit count is the one from the
                        // last run.
                        totalHits = topDocs.totalHits;
                    } catch (Exception e) {
                        log.error("query failed: ratio[" + ratio + "]"
                            + " geometry[" + rectangle + "]"
                            + " relation[" + relation + "]", e);
                        return;
                    }
                }

                // Average in milliseconds, truncated to a whole number, logged both as a TimeValue
                // and raw, alongside each run's cost.
                long avg = (long) LongStream.of(queryCosts).average().getAsDouble();
                log.info("query relation[{}] ratio[{}] totalHits[{}] cost: avg[{}, {}ms] detail{}",
                    relation, (int) (ratio * 100), totalHits,
                    new TimeValue(avg), avg, Arrays.toString(queryCosts));
            }
        }

        protected abstract Query buildQuery(Rectangle rectangle, Relations relation);

        @Override
        public void close() {
            try {
                // Closes the reader opened in init before the directory it reads from; calling
                // this before init fails because indexSearcher is still null.
                IOUtils.close(indexSearcher.getIndexReader(), directory);
            } catch (IOException e) {
                log.error("close directory exception", e);
            }
        }
    }

    /**
     * Builds the custom relation query on field location, converting the spatial4j rectangle to a
     * JTS geometry first.
     */
    private static class RTreeQueryRunner extends QueryRunner {

        RTreeQueryRunner() {

        }

        @Override
        protected GeoRelationQuery buildQuery(Rectangle rectangle, Relations relation) {
            GeoRelationQuery geoRelationQuery = new GeoRelationQuery();
            geoRelationQuery.setField("location");
            geoRelationQuery.setQueryGeometry(JtsSpatialContext.GEO.getShapeFactory().getGeometryFrom(rectangle));
            geoRelationQuery.setRelation(relation);
            return geoRelationQuery;
        }
    }

    private static class StrategyQueryRunner extends QueryRunner {
        protected SpatialStrategy spatialStrategy;

        StrategyQueryRunner() {

        }

        /**
         * Maps each relation to a Lucene spatial operation. Cover and CoveredBy reuse Contains and
         * IsWithin, while Touch and Cross get no operation and return null.
         */
        protected SpatialOperation fromRelations(Relations relations) {
            SpatialOperation spatialOperation = null;
            switch (relations) {
                case Equal:
                    spatialOperation = SpatialOperation.IsEqualTo;
                    break;
                case Disjoint:
                    spatialOperation = SpatialOperation.IsDisjointTo;
                    break;
                case Intersect:
                    spatialOperation = SpatialOperation.Intersects;
                    break;
                case Touch:
                    break;
                case Cross:
                    break;
                case Within:
                    spatialOperation = SpatialOperation.IsWithin;
                    break;
                case Contain:
                    spatialOperation = SpatialOperation.Contains;
                    break;
                case Overlap:
                    spatialOperation = SpatialOperation.Overlaps;
                    break;
                case Cover:
                    spatialOperation = SpatialOperation.Contains;
                    break;
                case CoveredBy:
                    spatialOperation = SpatialOperation.IsWithin;
                    break;
                default:
                    throw new IllegalArgumentException("unknown relation: " + relations);
            }

            return spatialOperation;
        }

        @Override
        protected Query buildQuery(Rectangle rectangle, Relations relation) {
            // Any exception from fromRelations or makeQuery here is caught by query, which logs
            // the relation and skips it.
            SpatialArgs spatialArgs = new SpatialArgs(fromRelations(relation), rectangle);
            return spatialStrategy.makeQuery(spatialArgs);
        }
    }

    private static class BBoxQueryRunner extends StrategyQueryRunner {
        BBoxQueryRunner() {
            // Bounding-box strategy on field location; subclasses only choose spatialStrategy,
            // which the parent's buildQuery relies on being set.
            spatialStrategy = BBoxStrategy.newInstance(JtsSpatialContext.GEO, "location");
        }
    }

    private static class PrefixTreeQueryRunner extends StrategyQueryRunner {
        PrefixTreeQueryRunner(SpatialPrefixTree spatialPrefixTree) {
            // Recursive prefix tree strategy over the given geohash or quad tree, on field
            // location.
            spatialStrategy = new RecursivePrefixTreeStrategy(spatialPrefixTree, "location");
        }
    }

    public static void main(String[] args) {
        List<Float> ratios = new LinkedList<>();
        // Ratios are given as percentages and stored as fractions; for example, the default 10
        // becomes 0.1.
        for (String value : System.getProperty("ratio", "10,20,50,70,90").split(",")) {
            ratios.add((float) (Float.parseFloat(value.trim()) * 0.01));
        }

        QueryRunner queryRunner = null;
        // index.type selects the runner; any value other than rtree, bbox or prefixtree throws.
        String indexType = Objects.requireNonNull(System.getProperty("index.type"), "index.type is null");
        if (indexType.equals("rtree")) {
            queryRunner = new RTreeQueryRunner();
        } else if (indexType.equals("bbox")) {
            queryRunner = new BBoxQueryRunner();
        } else if (indexType.equals("prefixtree")) {
            String prefixTreeType = System.getProperty("prefixtree.type", "geohash");
            String precision = System.getProperty("prefixtree.precision", "500m");
            log.info("prefix tree params: type=[{}] precision=[{}]", prefixTreeType, precision);

            SpatialPrefixTree spatialPrefixTree = null;
            if (prefixTreeType.equals("geohash")) {
                // A precision such as 500m is converted to a number of tree levels for the chosen
                // tree type.
                spatialPrefixTree = new GeohashPrefixTree(JtsSpatialContext.GEO, GeoUtils.geoHashLevelsForPrecision(precision));
            } else if (prefixTreeType.equals("quadtree")) {
                spatialPrefixTree = new QuadPrefixTree(JtsSpatialContext.GEO, GeoUtils.quadTreeLevelsForPrecision(precision));
            } else {
                throw new IllegalArgumentException("unknown prefix tree type: " + prefixTreeType);
            }

            queryRunner = new PrefixTreeQueryRunner(spatialPrefixTree);
        } else {
            throw new IllegalArgumentException("unknown index type: " + indexType);
        }

        // All settings are applied before init, since init opens the index at indexPath. count,
        // index.path and query.times are required, and a missing one throws from requireNonNull.
        queryRunner.setCount(getCountValue());
        queryRunner.setIndexPath(Objects.requireNonNull(System.getProperty("index.path"), "index.path is null"));
        // Integer.getInteger yields null when query.times is absent or not an integer, which
        // requireNonNull turns into an exception.
        queryRunner.setQueryTimes(Objects.requireNonNull(Integer.getInteger("query.times"), "query.times is null"));
        queryRunner.setQueryRelations(getRelations());
        try {
            queryRunner.init();
        } catch (IOException e) {
            log.error("create query runner exception", e);
            return;
        }

        Runner runner = new Runner();
        runner.setRatios(ratios);
        runner.setQueryRunner(queryRunner);
        // Total time spans all ratios and relations plus closing the index.
        long start = System.currentTimeMillis();
        runner.run();
        queryRunner.close();
        long cost = System.currentTimeMillis() - start;
        log.info("query test finished: total cost[{}, {}ms]", new TimeValue(cost), cost);
    }

    // parses the "count" property, which may end with a k, m or b multiplier
    private static int getCountValue() {
        String count = Objects.requireNonNull(System.getProperty("count"), "count is null");
        int countValue = 1;
        // Example: 5k has unit k, parses the 5 before it and returns 5000. 300 ends in a digit, so
        // lastPos moves back to the end and the whole string parses as 300. An empty value throws
        // at charAt, and only lowercase k, m and b are recognised.
        int lastPos = count.length() - 1;
        char unit = count.charAt(count.length() - 1);
        if (unit == 'k') {
            countValue = 1000;
        } else if (unit == 'm') {
            countValue = 1000000;
        } else if (unit == 'b') {
            countValue = 1000000000;
        } else {
            ++lastPos;
        }
        countValue *= Integer.parseInt(count.substring(0, lastPos));
        return countValue;
    }

    private static List<Relations> getRelations() {
        List<Relations> queryRelations = null;
        // An empty or absent query.relations means every Relations value in declaration order, in
        // a fixed-size list; otherwise each comma-separated name goes through Relations.parse in
        // the given order.
        String value = System.getProperty("query.relations", "");
        if (value.isEmpty()) {
            queryRelations = Arrays.asList(Relations.values());
        } else {
            queryRelations = new LinkedList<>();
            for (String eachRelations: value.split(",")) {
                queryRelations.add(Relations.parse(eachRelations));
            }
        }
        return queryRelations;
    }
}
