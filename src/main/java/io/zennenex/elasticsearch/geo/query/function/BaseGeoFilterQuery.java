/*
 * Base for Lucene filter queries that accept a document by testing a per-document geo function
 * value, giving every hit the same constant score. For each segment, the weight fetches the value
 * source's function values, initializes them for that segment and then asks the subclass for a
 * predicate bound to those values. The scorer hands every match decision to that predicate.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.query.function.BaseGeoValueSource.BaseGeoFunctionValues;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionQuery;
import org.apache.lucene.queries.function.ValueSourceScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.elasticsearch.common.logging.Loggers;

public abstract class BaseGeoFilterQuery extends FunctionQuery {

  private static final Logger log = Loggers.getLogger(BaseGeoFilterQuery.class);

  @FunctionalInterface
  public static interface MatchPredicate {

    /**
     * Decides, for a document id local to the current segment, whether the document passes the
     * filter.
     */
    boolean match(int doc);
  }

  public static class GeoValueSourceScorer extends ValueSourceScorer {

    private final float score;
    private final MatchPredicate matchPredicate;

    public GeoValueSourceScorer(LeafReaderContext readerContext,
                                BaseGeoFunctionValues values,
                                float score,
                                MatchPredicate matchPredicate) {
      super(readerContext, values);
      this.score = score;
      this.matchPredicate = matchPredicate;
    }

    @Override
    public boolean matches(int doc) {
      // Called by ValueSourceScorer's iteration for each candidate document of the segment, so the
      // predicate's cost is paid once per document.
      return matchPredicate.match(doc);
    }

    @Override
    public final float score() throws IOException {
      return score;
    }
  }

  public BaseGeoFilterQuery(BaseGeoValueSource geoValueSource) {
    super(geoValueSource);
  }

  protected abstract MatchPredicate createMatchPredicate(BaseGeoFunctionValues geoFunctionValues);

  @Override
  public BaseGeoValueSource getValueSource() {
    return (BaseGeoValueSource) super.getValueSource();
  }

  @Override
  public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
    return new ConstantScoreWeight(this) {

      @Override
      public Scorer scorer(LeafReaderContext context) throws IOException {
        // A null context map is passed. The cast holds because BaseGeoValueSource.getValues
        // returns its BaseGeoFunctionValues, and the init that follows does nothing when getValues
        // has already initialized the values for this same reader.
        BaseGeoFunctionValues geoFunctionValues =
            (BaseGeoFunctionValues) getValueSource().getValues(null, context);
        geoFunctionValues.init(context);
        // score() is ConstantScoreWeight's constant, so every matching document gets the same
        // score whatever its function value.
        return new GeoValueSourceScorer(context, geoFunctionValues, score(),
            createMatchPredicate(geoFunctionValues));
      }
    };
  }
}
