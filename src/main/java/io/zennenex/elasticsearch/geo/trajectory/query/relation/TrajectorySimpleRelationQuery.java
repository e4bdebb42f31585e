/*
 * Narrows the documents matched by a primary filter query to those whose trajectory has a given
 * relation to a polygon within a time window. For each candidate, the path field supplies a
 * LineString and the time field supplies one timestamp per vertex. These are loaded together into
 * a RawTrajectoryPool and tested by a TrajectoryRelationProcessor prepared with the polygon. With
 * useBulk the test runs on batches through BulkTrajectoryDISI; otherwise it runs per document as
 * the second phase of SingleTrajectoryDISI. All segment scorers of one weight share that weight's
 * processor and pool.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.elasticsearch.geo.query.relation.GeoRelationQuery;
import io.zennenex.elasticsearch.geo.query.relation.Relations;
import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.query.BulkDocIdSetIterator;
import io.zennenex.lucene.geo.temporal.RawTrajectoryPool;
import io.zennenex.lucene.geo.temporal.TrajectoryPoint;

import java.io.IOException;
import java.util.Objects;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;

public class TrajectorySimpleRelationQuery extends Query {

  private static final Logger log = Loggers.getLogger(TrajectorySimpleRelationQuery.class);

  private String timeField;
  private String pathField;
  private TrajectoryRelations relation;
  private long startTime;
  private long endTime;
  private Polygon polygon;

  /**
   * Supplies the candidate documents. It must be set before rewrite or createWeight, since both
   * call it directly.
   */
  private Query primaryFilterQuery;

  /**
   * Chooses batch checking through BulkTrajectoryDISI over per-document checking through
   * SingleTrajectoryDISI.
   */
  private boolean useBulk = false;

  public TrajectorySimpleRelationQuery() {
  }

  /**
   * Copies every field by reference, so rewrite can swap in a new primary filter without changing
   * the original query.
   */
  TrajectorySimpleRelationQuery(TrajectorySimpleRelationQuery other) {
    this.timeField = other.timeField;
    this.pathField = other.pathField;
    this.relation = other.relation;
    this.startTime = other.startTime;
    this.endTime = other.endTime;
    this.polygon = other.polygon;
    this.primaryFilterQuery = other.primaryFilterQuery;
    this.useBulk = other.useBulk;
  }

  public TrajectoryRelations getRelation() {
    return relation;
  }

  public void setRelation(TrajectoryRelations relation) {
    this.relation = relation;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public Polygon getPolygon() {
    return polygon;
  }

  public void setPolygon(Polygon polygon) {
    this.polygon = polygon;
  }

  public String getTimeField() {
    return timeField;
  }

  public void setTimeField(String timeField) {
    this.timeField = timeField;
  }

  public String getPathField() {
    return pathField;
  }

  public void setPathField(String pathField) {
    this.pathField = pathField;
  }

  public void setPrimaryFilterQuery(Query primaryFilterQuery) {
    this.primaryFilterQuery = primaryFilterQuery;
  }

  public boolean isUseBulk() {
    return useBulk;
  }

  public void setUseBulk(boolean useBulk) {
    this.useBulk = useBulk;
  }

  @Override
  public String toString(String field) {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!sameClassAs(o)) return false;
    TrajectorySimpleRelationQuery that = (TrajectorySimpleRelationQuery) o;
    // Compares every field, including the primary filter and the bulk flag, so a rewritten copy
    // with a different filter is not equal to the original.
    return startTime == that.startTime &&
            endTime == that.endTime &&
            Objects.equals(pathField, that.pathField) &&
            Objects.equals(timeField, that.timeField) &&
            relation == that.relation &&
            Objects.equals(polygon, that.polygon) &&
            Objects.equals(primaryFilterQuery, that.primaryFilterQuery) &&
            useBulk == that.useBulk;
  }

  @Override
  public int hashCode() {
    return Objects.hash(pathField, timeField, relation, startTime, endTime, polygon, primaryFilterQuery, useBulk);
  }

  /**
   * Checks the delegate's candidates batch by batch. The buffer, filtered, pos and limit state it
   * uses comes from BulkDocIdSetIterator.
   */
  private class BulkTrajectoryDISI extends BulkDocIdSetIterator {
    private final GeometryDocValues geometryDocValues;
    private final SortedNumericDocValues sortedNumericDocValues;
    private final RawTrajectoryPool trajectoryPool;
    private final TrajectoryRelationProcessor trajectoryRelationProcessor;

    BulkTrajectoryDISI(DocIdSetIterator delegate, LeafReader reader, TrajectoryRelationProcessor trajectoryRelationProcessor, RawTrajectoryPool trajectoryPool) throws IOException {
      super(delegate);
      this.trajectoryRelationProcessor = trajectoryRelationProcessor;
      this.trajectoryPool = trajectoryPool;

      // The cast requires the path field's binary doc values to be GeometryDocValues and throws
      // ClassCastException otherwise.
      this.geometryDocValues = (GeometryDocValues) DocValues.getBinary(reader, pathField);
      this.sortedNumericDocValues = DocValues.getSortedNumeric(reader, timeField);
    }

    /**
     * Loads the batch's trajectories into the pool, then keeps the slots whose trajectory passes
     * the relation check.
     */
    @Override
    protected void filterDocs() throws IOException {
      // Clearing first makes the trajectory for buffer[i] land at pool index i - pos, which the
      // second loop relies on. For example, with pos 3 and limit 7 the four trajectories sit at
      // indexes 0 to 3.
      trajectoryPool.clear();
      RawTrajectoryPool.Loader loader = trajectoryPool.getLoader();
      // One TrajectoryPoint is reused for every vertex, with its fields overwritten before each
      // appendPoint.
      TrajectoryPoint trajectoryPoint = new TrajectoryPoint();
      for (int i = pos; i < limit; ++i) {
        LineString lineString = (LineString) geometryDocValues.getGeometry(buffer[i]);
        // setDocument must come before valueAt. The j-th timestamp is paired with the j-th vertex,
        // so the times must be stored in vertex order.
        sortedNumericDocValues.setDocument(buffer[i]);
        loader.start();
        for (int j = 0; j < lineString.getNumPoints(); j++) {
          trajectoryPoint.coordinate = lineString.getCoordinateN(j);
          trajectoryPoint.time = sortedNumericDocValues.valueAt(j);
          loader.appendPoint(trajectoryPoint);
        }
        loader.finish();
      }
      int kept = 0;
      for (int i = pos; i < limit; ++i) {
        if (trajectoryRelationProcessor.check(trajectoryPool.get(i - pos), startTime, endTime, relation)) {
          // filtered records buffer slots, not doc ids. Continuing the example, if slots 4 and 6
          // pass, filtered holds 4 and 6, pos becomes 0 and limit becomes 2.
          filtered[kept++] = i;
        }
      }
      pos = 0;
      limit = kept;
    }
  }

  /**
   * Uses the primary filter's iterator as the approximation and runs the relation check only when
   * matches is called for the document it is on.
   */
  private class SingleTrajectoryDISI extends TwoPhaseIterator {
    private final GeometryDocValues geometryDocValues;
    private final SortedNumericDocValues sortedNumericDocValues;
    private final TrajectoryRelationProcessor trajectoryRelationProcessor;
    private RawTrajectoryPool trajectoryPool;
    private TrajectoryPoint trajectoryPoint = new TrajectoryPoint();

    SingleTrajectoryDISI(DocIdSetIterator approximation, LeafReader reader, TrajectoryRelationProcessor trajectoryRelationProcessor, RawTrajectoryPool trajectoryPool) throws IOException {
      super(approximation);
      this.trajectoryRelationProcessor = trajectoryRelationProcessor;
      this.trajectoryPool = trajectoryPool;

      this.geometryDocValues = (GeometryDocValues) DocValues.getBinary(reader, pathField);
      this.sortedNumericDocValues = DocValues.getSortedNumeric(reader, timeField);
    }

    @Override
    public boolean matches() throws IOException {
      int docId = approximation.docID();
      LineString lineString = (LineString) geometryDocValues.getGeometry(docId);
      sortedNumericDocValues.setDocument(docId);

      int numPoints = lineString.getNumPoints();
      // Expects exactly one timestamp per vertex; this is verified only when assertions are
      // enabled.
      assert sortedNumericDocValues.count() == numPoints;

      RawTrajectoryPool.Loader loader = trajectoryPool.getLoader();

      // Clearing before start leaves the pool holding only this document's trajectory, whose index
      // finish then returns.
      trajectoryPool.clear();
      loader.start();

      for (int i = 0; i < numPoints; i++) {
        trajectoryPoint.coordinate = lineString.getCoordinateN(i);
        trajectoryPoint.time = sortedNumericDocValues.valueAt(i);

        loader.appendPoint(trajectoryPoint);
      }

      int positionInPool = loader.finish();

      return trajectoryRelationProcessor.check(trajectoryPool.get(positionInPool), startTime, endTime, relation);
    }

    @Override
    public float matchCost() {
      // 匹配代价设得较高
      return 100;
    }
  }

  @Override
  public Query rewrite(IndexReader reader) throws IOException {

    // 重写查询，对primaryFilterQuery进行处理。
    Query rewritePrimaryFilter = primaryFilterQuery.rewrite(reader);
    // When the primary filter rewrites to a new instance, a copy of this query holding it is
    // returned and this instance stays unchanged. Returning a different query tells the searcher
    // to rewrite again.
    if (rewritePrimaryFilter != primaryFilterQuery) {
      TrajectorySimpleRelationQuery trajectorySimpleRelationQuery = new TrajectorySimpleRelationQuery(this);
      trajectorySimpleRelationQuery.setPrimaryFilterQuery(rewritePrimaryFilter);
      return trajectorySimpleRelationQuery;
    }
    // 当前primaryFilterQuery的处理没有导致新查询的产生。
    return super.rewrite(reader);
  }

  @Override
  public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
    // Built once per weight and prepared with the polygon, so every segment scorer created below
    // shares this processor.
    TrajectoryRelationProcessor trajectoryRelationProcessor = new TrajectoryRelationProcessor();
    trajectoryRelationProcessor.refreshProcessor(polygon);

    // 注意这里不是线程安全的
    RawTrajectoryPool trajectoryPool = new RawTrajectoryPool();
    Weight primaryFilterWeight = primaryFilterQuery.createWeight(searcher, needsScores);
    return new ConstantScoreWeight(this) {
      @Override
      public Scorer scorer(LeafReaderContext context) throws IOException {
        Scorer scorer = primaryFilterWeight.scorer(context);

        // A null scorer means the primary filter matches nothing in this segment, so this query
        // matches nothing there either.
        if (scorer == null) {
          return null;
        }

        LeafReader reader = context.reader();
        DocIdSetIterator primaryFilterDISI = scorer.iterator();

        // The pool is reset whenever a segment scorer is created, and again for each document or
        // batch it checks.
        trajectoryPool.clear();

        // Both iterators read doc values from this segment's reader, and every match gets the
        // constant score().
        return useBulk ?
                new ConstantScoreScorer(this, score(),
                        new BulkTrajectoryDISI(primaryFilterDISI, reader, trajectoryRelationProcessor, trajectoryPool)) :
                new ConstantScoreScorer(this, score(),
                        new SingleTrajectoryDISI(primaryFilterDISI, reader, trajectoryRelationProcessor, trajectoryPool));
      }
    };
  }

  /**
   * Builds a candidate filter: the path must have the given geometric relation to the polygon, and
   * the document's stored start and end times must overlap the query window.
   */
  static Query createPrimaryFilter(String pathField, Polygon polygon, Relations relations,
                                   String startTimeField, String endTimeField,
                                   long start, long end) {
    GeoRelationQuery geoRelationQuery = new GeoRelationQuery();
    geoRelationQuery.setRelation(relations);
    geoRelationQuery.setField(pathField);
    geoRelationQuery.setQueryGeometry(polygon);

    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    builder.add(geoRelationQuery, BooleanClause.Occur.MUST);
    // The two inclusive ranges encode overlap: the stored start is at most end and the stored end
    // is at least start. With a window of 100 to 200, a document spanning 150 to 300 passes, while
    // one starting at 250 is excluded.
    builder.add(LongPoint.newRangeQuery(startTimeField, Long.MIN_VALUE, end), BooleanClause.Occur.FILTER);
    builder.add(LongPoint.newRangeQuery(endTimeField, start, Long.MAX_VALUE), BooleanClause.Occur.FILTER);

    return builder.build();
  }
}
