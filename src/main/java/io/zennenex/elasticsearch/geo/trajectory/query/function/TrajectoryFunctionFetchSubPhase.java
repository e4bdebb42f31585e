/*
 * Adds the results of trajectory function queries to search hits during the fetch phase.
 * hitsExecute gathers every TrajectoryFunctionQuery reachable from the parsed query through the
 * MUST and SHOULD clauses of boolean queries, and returns with hits untouched when there are none.
 * For each query it installs a loader for that query's time and path fields in a shared value
 * source context and picks a writer by the value source's declared return type. Then, for each
 * hit, it evaluates the value source on the hit's index segment and stores the value as a hit
 * field named by the query's return field.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;
import io.zennenex.lucene.geo.util.BinaryGeometry;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.fetch.FetchPhaseExecutionException;
import org.elasticsearch.search.fetch.FetchSubPhase;
import org.elasticsearch.search.internal.SearchContext;

/**
 * 数据收集sub phase
 */
public class TrajectoryFunctionFetchSubPhase implements FetchSubPhase {
    private static final Logger log = Loggers.getLogger(TrajectoryFunctionFetchSubPhase.class);

    @Override
    public void hitsExecute(SearchContext context, SearchHit[] hits) {
        Query query = context.parsedQuery().query();
        List<TrajectoryFunctionQuery> trajectoryFunctionQueryList = new LinkedList<>();
        extractTrajectoryFunctionQuery(query, trajectoryFunctionQueryList);

        if (trajectoryFunctionQueryList.isEmpty()) {
            return;
        }

        // One context serves all queries. The loader key is overwritten for each query, so each
        // query's values are read with its own loader in place, before the next query replaces it.
        Map<String, Object> valueSourceContext = ValueSource.newContext(context.searcher());
        // each hit's segment and its doc id there come from the hit's top-level doc id
        List<LeafReaderContext> leaves = context.searcher().getIndexReader().leaves();
        for (TrajectoryFunctionQuery trajectoryFunctionQuery : trajectoryFunctionQueryList) {
            // loader for collect underlying values
            valueSourceContext.put(BaseTrajectoryValueSource.TRAJECTORY_LOADER_KEY,
                    new BaseTrajectoryValueSource.MultiFieldsTrajectoryLoader(trajectoryFunctionQuery.getTimeField(),
                            trajectoryFunctionQuery.getPathField()));
            BaseTrajectoryValueSource valueSource = trajectoryFunctionQuery.getValueSource();
            TrajectoryValueSourceMeta meta = valueSource.getMeta();
            // writer for collected values
            TrajectoryFieldWriter trajectoryFieldWriter = createTrajectoryFieldWriter(meta);

            // Queries form the outer loop, so if two queries share a return field, the later
            // query's value replaces the earlier one in each hit.
            for (int i = 0; i < hits.length; i++) {
                SearchHit hit = hits[i];
                // Hits with no fields yet get a map sized for the number of trajectory queries.
                if (hit.fieldsOrNull() == null) {
                    hit.fields(new HashMap<>(trajectoryFunctionQueryList.size()));
                }
                // collect
                LeafReaderContext leafReaderContext = leaves.get(ReaderUtil.subIndex(hit.docId(), leaves));
                try {
                    // Values are fetched anew for each hit, even when consecutive hits lie in the
                    // same segment.
                    BaseTrajectoryValueSource.BaseTrajectoryFunctionValues functionValues =
                            valueSource.getValues(valueSourceContext, leafReaderContext);
                    // write collected value
                    trajectoryFieldWriter.writeField(trajectoryFunctionQuery.getReturnField(), hit,
                            hit.docId() - leafReaderContext.docBase, functionValues);
                } catch (IOException e) {
                    // IO failures are rethrown as a fetch phase exception instead of skipping the
                    // hit.
                    throw new FetchPhaseExecutionException(context, "execute trajectory sub phase exception", e);
                }
            }
        }
    }

    /**
     * Descends only into BooleanQuery clauses marked MUST or SHOULD, including nested boolean
     * queries. FILTER and MUST_NOT clauses and any other wrapping query type are not searched, so
     * a trajectory query inside them adds no field.
     */
    private void extractTrajectoryFunctionQuery(Query query, List<TrajectoryFunctionQuery> trajectoryFunctionQueryList) {
        if (query instanceof TrajectoryFunctionQuery) {
            trajectoryFunctionQueryList.add(((TrajectoryFunctionQuery) query));
        } else if (query instanceof BooleanQuery) {
            List<BooleanClause> clauses = ((BooleanQuery) query).clauses();
            for (BooleanClause clause : clauses) {
                BooleanClause.Occur occur = clause.getOccur();
                if (occur == BooleanClause.Occur.MUST || occur == BooleanClause.Occur.SHOULD) {
                    extractTrajectoryFunctionQuery(clause.getQuery(), trajectoryFunctionQueryList);
                }
            }
        }
    }

    /**
     * Every type writes objectVal as a single-element list, except String, which uses strVal, and
     * Geometry, which writes WKB bytes.
     */
    private TrajectoryFieldWriter createTrajectoryFieldWriter(TrajectoryValueSourceMeta meta) {
        Types.Type returnType = meta.getType();
        TrajectoryFieldWriter trajectoryFieldWriter;
        switch (returnType) {
            case Boolean:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
                break;
            case Double:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
                break;
            case Float:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
                break;
            case Integer:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
                break;
            case Long:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
                break;
            case String:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.strVal(subDocId))));
                break;
            case Geometry:
                // One encoder is created per writer and reused for every hit of that query; a null
                // geometry is written as a null element.
                BinaryGeometry binaryGeometry = BinaryGeometry.WKB.create();
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) -> {
                    Geometry geometry = (Geometry) geoValues.objectVal(subDocId);
                    searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                            Collections.singletonList(geometry == null ? null : binaryGeometry.toBytes(geometry))));
                };
                break;
            default:
                trajectoryFieldWriter = (fieldName, searchHit, subDocId, geoValues) ->
                        searchHit.getFields().put(fieldName, new SearchHitField(fieldName,
                                Collections.singletonList(geoValues.objectVal(subDocId))));
        }
        return trajectoryFieldWriter;
    }

    /**
     * subDocId is relative to the hit's segment, not the top-level doc id.
     */
    @FunctionalInterface
    private interface TrajectoryFieldWriter {
        void writeField(String fieldName, SearchHit searchHit, int subDocId, BaseTrajectoryValueSource.BaseTrajectoryFunctionValues geoValues);
    }

}
