/*
 * Shared matching logic for trajectory relation queries; subclasses supply only the index lookup
 * and the per-document check. For each segment, queryByTrajectoryIndex yields candidate document
 * ids, which are gathered into a bit set. That set drives a two-phase iterator whose matches step
 * calls check on each candidate. Every match gets the same constant score. Field, time window and
 * polygon are fixed at construction and form the query's equality together with its class.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.relation;

import io.zennenex.lucene.geo.codec.GeometryDocValues;
import io.zennenex.lucene.geo.index.Cursor;
import io.zennenex.lucene.geo.index.TrajectoryIndex;

import java.io.IOException;
import java.util.Objects;

import com.vividsolutions.jts.geom.Polygon;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;

/**
 * A relation query over a trajectory field: per segment the field's trajectory index gives the
 * candidates, and check decides each of them on the document's own trajectory. A segment without
 * a trajectory index matches nothing.
 */
public abstract class AbstractTrajectoryRelationQuery extends Query {

  protected final String field;
  protected final long startTime;
  protected final long endTime;
  protected final Polygon polygon;

  public AbstractTrajectoryRelationQuery(String field, long startTime, long endTime, Polygon polygon) {
    this.field = field;
    this.startTime = startTime;
    this.endTime = endTime;
    this.polygon = polygon;
  }

  protected abstract Cursor queryByTrajectoryIndex(TrajectoryIndex trajectoryIndex);

  protected abstract boolean check(int docId, GeometryDocValues geometryDocValues);

  @Override
  public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
    return new ConstantScoreWeight(this) {
      @Override
      public Scorer scorer(LeafReaderContext context) throws IOException {
        BinaryDocValues docValues = context.reader().getBinaryDocValues(field);
        // This test is also false when the segment has no doc values for the field, so such
        // segments get no scorer.
        if (!(docValues instanceof GeometryDocValues)) {
          return null;
        }
        GeometryDocValues geometryDocValues = (GeometryDocValues) docValues;
        TrajectoryIndex trajectoryIndex = geometryDocValues.loadTrajectoryIndex();
        if (trajectoryIndex == null) {
          return null;
        }
        // the cursor's ids come unsorted and repeated: the bit set sorts them and drops repeats
        FixedBitSet candidates = new FixedBitSet(context.reader().maxDoc());
        // try-with-resources closes the cursor even if reading it fails.
        try (Cursor cursor = queryByTrajectoryIndex(trajectoryIndex)) {
          while (cursor.hasNext()) {
            candidates.set(cursor.next());
          }
        }
        // The candidate count from cardinality serves as the approximation's cost.
        TwoPhaseIterator twoPhaseIterator = new TwoPhaseIterator(new BitSetIterator(candidates, candidates.cardinality())) {
          @Override
          public boolean matches() throws IOException {
            // check runs only on documents that the approximation yields.
            return check(approximation.docID(), geometryDocValues);
          }

          @Override
          public float matchCost() {
            // The fixed cost of 100 marks the trajectory check as costly next to the bit-set
            // approximation.
            return 100;
          }
        };
        return new ConstantScoreScorer(this, score(), twoPhaseIterator);
      }
    };
  }

  @Override
  public String toString(String field) {
    return getClass().getSimpleName() + "[field=" + this.field + ", startTime=" + startTime + ", endTime=" + endTime
        + ", polygon=" + polygon + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!sameClassAs(o)) return false;
    AbstractTrajectoryRelationQuery that = (AbstractTrajectoryRelationQuery) o;
    // sameClassAs above keeps subclasses apart, so an enter and a leave query with the same
    // arguments are not equal.
    return Objects.equals(field, that.field) && startTime == that.startTime && endTime == that.endTime
        && Objects.equals(polygon, that.polygon);
  }

  @Override
  public int hashCode() {
    return Objects.hash(classHash(), field, startTime, endTime, polygon);
  }
}
