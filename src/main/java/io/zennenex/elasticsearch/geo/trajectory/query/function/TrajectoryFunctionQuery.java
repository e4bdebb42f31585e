/*
 * Builds a constant-score match for documents that have both a path value and a time value in the
 * segment. Matching never evaluates the value source; it and the three field names only travel in
 * the query, exposed through getters. Two queries are equal only when the value source and all
 * three field names are equal.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

/**
 * Carries a trajectory function into a search: it matches the documents that have both the path
 * and the time field, and TrajectoryFunctionFetchSubPhase writes the function's value of each hit
 * into the hit field returnField.
 */
public class TrajectoryFunctionQuery extends Query {

    private final BaseTrajectoryValueSource valueSource;
    private final String timeField;
    private final String pathField;
    private final String returnField;

    public TrajectoryFunctionQuery(BaseTrajectoryValueSource valueSource, String timeField, String pathField,
                                   String returnField) {
        // All four are required to be non-null, so equals, hashCode and toString call methods on
        // them without null checks.
        this.valueSource = Objects.requireNonNull(valueSource);
        this.timeField = Objects.requireNonNull(timeField);
        this.pathField = Objects.requireNonNull(pathField);
        this.returnField = Objects.requireNonNull(returnField);
    }

    public BaseTrajectoryValueSource getValueSource() {
        return valueSource;
    }

    public String getTimeField() {
        return timeField;
    }

    public String getPathField() {
        return pathField;
    }

    public String getReturnField() {
        return returnField;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
        return new ConstantScoreWeight(this) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                // getDocsWithField gives null when the segment has no doc values for that field.
                // Then no document here can have both fields, and the segment is skipped.
                Bits paths = context.reader().getDocsWithField(pathField);
                Bits times = context.reader().getDocsWithField(timeField);
                if (paths == null || times == null) {
                    return null;
                }
                // Every doc id up to maxDoc is a candidate, so matching costs one pair of bit
                // lookups per document in the segment.
                DocIdSetIterator all = DocIdSetIterator.all(context.reader().maxDoc());
                return new ConstantScoreScorer(this, score(), new TwoPhaseIterator(all) {
                    @Override
                    public boolean matches() throws IOException {
                        // Example: a document with a path value but no time value gets true from
                        // paths and false from times, so it does not match.
                        return paths.get(approximation.docID()) && times.get(approximation.docID());
                    }

                    @Override
                    public float matchCost() {
                        // Kept low because matches only reads two bit sets and decodes nothing.
                        return 2;
                    }
                });
            }
        };
    }

    @Override
    public String toString(String field) {
        return "TrajectoryFunctionQuery[" + valueSource.description() + ", timeField=" + timeField + ", pathField="
                + pathField + ", returnField=" + returnField + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!sameClassAs(o)) return false;
        TrajectoryFunctionQuery that = (TrajectoryFunctionQuery) o;
        // valueSource is compared with its own equals, so queries over the same three fields still
        // differ when their value sources are not equal by that method.
        return valueSource.equals(that.valueSource) && timeField.equals(that.timeField)
                && pathField.equals(that.pathField) && returnField.equals(that.returnField);
    }

    @Override
    public int hashCode() {
        // classHash() keeps this query's hash apart from other Query classes that hold equal
        // values.
        return Objects.hash(classHash(), valueSource, timeField, pathField, returnField);
    }
}
