/*
 * Records htrace spans at the four points where a transport request or response is sent or
 * received, and passes trace id, span id and node names from one point to the next through
 * ThreadContext headers managed by TransportTraceInfo. A trace begins only when a request is sent
 * with no trace info in the context, and only if the probability sampler picks it. Each later step
 * starts a span whose parent is the span id found in the header, then writes its own span id back
 * for the next step. Spans are closed at once and carry from, to and action as annotations;
 * formatSpan turns them into the text the log receiver writes.
 */
package io.zennenex.trace;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.htrace.HTraceConfiguration;
import org.apache.htrace.Sampler;
import org.apache.htrace.Span;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceInfo;
import org.apache.htrace.TraceScope;
import org.apache.htrace.impl.ProbabilitySampler;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportResponse;

/**
 * Tool class, provide related functions in distributed trace
 */

public class TraceUtils {

    private static Map<String, String> CONF = new HashMap<>();
    static {
        // A fraction of 0.001 means roughly one new trace in a thousand is sampled; requests that
        // already carry trace info are not sampled again.
        CONF.put("sampler.fraction", "0.001");
    }

    private static Sampler SAMPLER = new ProbabilitySampler(HTraceConfiguration.fromMap(CONF));

    /**
     * All four span description prefixes below begin with this, and formatSpan returns empty text
     * for any span whose description does not.
     */
    private static final String DESC_START = "ES";

    private static final String REQUEST_SEND = "ESRequestSend ";

    private static final String REQUEST_RECEIVED = "ESRequestReceived ";

    private static final String RESPONSE_SEND = "ESResponseSend ";

    private static final String RESPONSE_RECEIVED = "ESResponseReceived ";

    private static final String UTF8_ENCODING = "UTF-8";

    private final static Charset UTF8_CHARSET = Charset.forName(UTF8_ENCODING);

    private static final String TRACE_ID = "TraceId";

    private static final String SPAN_ID = "SpanId";

    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final String LEFT_BRACE = "{";

    private static final String RIGHT_BRACE = "}";

    private static final String COLON = ":";

    private static final String COMMA = ",";

    private static final String QUOTATION = "\"";

    private static final String EMPTY_STRING = "";

    private static final String DESC = "Desc";

    private static final String PARENT_SPAN_ID = "ParentSpanId";

    private static final String START_TIME = "StartTime";

    private static final String STOP_TIME = "StopTime";

    private static final String DURATION = "Duration";

    /**
     * htrace key-value annotations take byte arrays, so the keys are encoded once here as UTF-8.
     */
    private static final byte[] FROM = TraceUtils.toBytes("From");

    private static final byte[] TO = TraceUtils.toBytes("To");

    private static final byte[] ACTION = TraceUtils.toBytes("Action");

    private static final String SLOCAL_HOST = "localhost";

    private static final byte[] LOCAL_HOST = TraceUtils.toBytes(SLOCAL_HOST);

    /**
     * Does nothing unless the request is non-null and at least one node is known; a missing node
     * is recorded as localhost in both the annotation and the header.
     */
    public static void onRequestSent(ThreadContext threadContext, DiscoveryNode fromNode, DiscoveryNode toNode, TransportRequest request, String action) {
        if (null != request && (null != fromNode || null != toNode)) {
            TransportTraceInfo traceInfo = TransportTraceInfo.fromRequestHeader(threadContext);
            Long traceId = null;
            Long spanId = null;
            if (traceInfo != null) {
                traceId = traceInfo.getTraceId();
                spanId = traceInfo.getSpanId();
            }
            TraceScope scope;


            // Continues an existing trace. spanId is replaced with the new span's id so the header
            // names this span as the parent of the receiver's span.
            if (traceId != null && spanId != null) {
                scope = Trace.startSpan(REQUEST_SEND + request.getClass().getSimpleName(), new TraceInfo(traceId, spanId));
                spanId = scope.getSpan().getSpanId();
            } else {
                // With no incoming trace info, the sampler decides. A null span means the trace
                // was not sampled, so no span is recorded and no header is set, and every later
                // step skips this request.
                scope = Trace.startSpan(REQUEST_SEND + request.getClass().getSimpleName(), SAMPLER);
                if (null == scope.getSpan()) {
                    return ;
                }
                traceId = scope.getSpan().getTraceId();
                spanId = scope.getSpan().getSpanId();
            }

            String from;
            if (null != fromNode) {
                from = fromNode.getName();
                scope.getSpan().addKVAnnotation(FROM, TraceUtils.toBytes(fromNode.getName()));
            } else {
                from = SLOCAL_HOST;
                scope.getSpan().addKVAnnotation(FROM, LOCAL_HOST);
            }

            String to;
            if (null != toNode) {
                to = toNode.getName();
                scope.getSpan().addKVAnnotation(TO, TraceUtils.toBytes(toNode.getName()));
            } else {
                to = SLOCAL_HOST;
                scope.getSpan().addKVAnnotation(TO, LOCAL_HOST);
            }


            scope.getSpan().addKVAnnotation(ACTION, TraceUtils.toBytes(action));
            // The span is closed before the header is written; the header still gets this span's
            // id, taken above.
            scope.close();
            new TransportTraceInfo(traceId, spanId, from, to).putRequestHeader(threadContext);
        }
    }

    /**
     * Runs on the receiving node. It needs both ids in the request header, and it rewrites that
     * header with the received span's id so the channel later reads it as the parent for the
     * response.
     */
    public static void onRequestReceived(ThreadContext threadContext, String action, TransportRequest request) {
        TransportTraceInfo traceInfo = TransportTraceInfo.fromRequestHeader(threadContext);
        if (null != request && null != traceInfo) {
            Long traceId = traceInfo.getTraceId();
            Long spanId = traceInfo.getSpanId();
            String from = traceInfo.getFrom();
            String to = traceInfo.getTo();

            if (traceId != null && spanId != null) {
                TraceScope scope = Trace.startSpan(REQUEST_RECEIVED + request.getClass().getSimpleName(), new TraceInfo(traceId, spanId));
                scope.getSpan().addKVAnnotation(ACTION, TraceUtils.toBytes(action));
                scope.getSpan().addKVAnnotation(FROM, TraceUtils.toBytes(from));
                scope.getSpan().addKVAnnotation(TO, TraceUtils.toBytes(to));

                new TransportTraceInfo(traceId, scope.getSpan().getSpanId(), from, to).putRequestHeader(threadContext);
                scope.close();
            }
        }
    }

    /**
     * Reads the last response header, which the channel added from the request's trace info. To
     * and From are annotated swapped, the stored from as To and the stored to as From, because the
     * response travels back toward the requester. A new response header with this span's id is
     * then added and becomes the last value.
     */
    public static void onResponseSent(ThreadContext threadContext, String action, TransportResponse response) {
        TransportTraceInfo traceInfo = TransportTraceInfo.fromResponseHeader(threadContext);
        if (null != response && null != traceInfo) {
            Long traceId = traceInfo.getTraceId();
            Long spanId = traceInfo.getSpanId();
            String from = traceInfo.getFrom();
            String to = traceInfo.getTo();

            if (traceId != null && spanId != null) {
                TraceScope scope = Trace.startSpan(RESPONSE_SEND + response.getClass().getSimpleName(), new TraceInfo(traceId, spanId));
                scope.getSpan().addKVAnnotation(ACTION, TraceUtils.toBytes(action));
                scope.getSpan().addKVAnnotation(TO, TraceUtils.toBytes(from));
                scope.getSpan().addKVAnnotation(FROM, TraceUtils.toBytes(to));

                new TransportTraceInfo(traceId, scope.getSpan().getSpanId(), from, to).addResponseHeader(threadContext);
                scope.close();
            }
        }
    }

    /**
     * Uses the same swap of from and to as onResponseSent but records no action, and again adds a
     * response header carrying this span's id.
     */
    public static void onResponseReceived(ThreadContext threadContext, TransportResponse response) {
        TransportTraceInfo traceInfo = TransportTraceInfo.fromResponseHeader(threadContext);
        if (null != response && null != traceInfo) {
            Long traceId = traceInfo.getTraceId();
            Long spanId = traceInfo.getSpanId();
            String from = traceInfo.getFrom();
            String to = traceInfo.getTo();

            if (traceId != null && spanId != null) {
                TraceScope scope = Trace.startSpan(RESPONSE_RECEIVED + response.getClass().getSimpleName(), new TraceInfo(traceId, spanId));
                scope.getSpan().addKVAnnotation(FROM, TraceUtils.toBytes(to));
                scope.getSpan().addKVAnnotation(TO, TraceUtils.toBytes(from));

                new TransportTraceInfo(traceId, scope.getSpan().getSpanId(), from, to).addResponseHeader(threadContext);
                scope.close();
            }
        }
    }

    /**
     * Returns empty text for a null span or one without the "ES" prefix. For a span described
     * "ESRequestSend SearchRequest" with trace 5, span 7, parent 3, start 1000 and annotations
     * To=b, Action=x, From=a, the result is {"Desc":"ESRequestSend
     * SearchRequest","TraceId":5,"SpanId":7,"ParentSpanId":3,"StartTime":1000,"Action":"x","From":"a","To":"b"}END.
     */
    static String formatSpan(Span span) {
        if (null == span) {
            return EMPTY_STRING;
        }
        String desc = span.getDescription();
        if (null == desc || !desc.startsWith(DESC_START)) {
            return EMPTY_STRING;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(LEFT_BRACE);
        combineKVString(DESC, span.getDescription(), builder).append(COMMA);
        combineKVNoString(TRACE_ID, Long.toString(span.getTraceId()), builder).append(COMMA);
        combineKVNoString(SPAN_ID, Long.toString(span.getSpanId()), builder).append(COMMA);
        combineKVNoString(PARENT_SPAN_ID, Long.toString(span.getParentId()), builder).append(COMMA);
        combineKVNoString(START_TIME, Long.toString(span.getStartTimeMillis()), builder);
        // The comma after StartTime is written only when annotations follow, so a span without
        // annotations ends right after the start time.
        if (null == span.getKVAnnotations() || span.getKVAnnotations().isEmpty()) {
            //append nothing
        } else {
            builder.append(COMMA);
            // A TreeMap sorts the annotations by their decoded key, so the output order does not
            // depend on the order in which they were added.
            Map<String, String> sortMap = new TreeMap<String, String>();
            for (Iterator<Map.Entry<byte[], byte[]>> iter = span.getKVAnnotations().entrySet().iterator(); iter.hasNext();){
                Map.Entry<byte[], byte[]> entry = iter.next();
                sortMap.put(toString(entry.getKey()), toString(entry.getValue()));
            }
            // kvs has at least one entry here because the map was checked non-empty, so kvs.length
            // - 1 is a valid index; the last pair is written outside the loop so that no comma
            // follows it.
            String[] kvs = sortMap.keySet().toArray(new String[0]);
            for (int i = 0; i < kvs.length - 1; ++i) {
                combineKVString(kvs[i], sortMap.get(kvs[i]), builder).append(COMMA);
            }
            combineKVString(kvs[kvs.length - 1], sortMap.get(kvs[kvs.length - 1]), builder);
        }
        builder.append(RIGHT_BRACE);
        builder.append("END");
        return builder.toString();
    }

    /**
     * A null string becomes an empty array, so a node name or action that is null is annotated
     * with an empty value rather than failing.
     */
    public static byte[] toBytes(String s) {
        if (null == s) {
            return EMPTY_BYTES;
        }
        return s.getBytes(UTF8_CHARSET);
    }

    public static String toString(byte[] b) {
        if (b == null) {
            return null;
        }
        return toString(b, 0, b.length);
    }

    /**
     * A null array gives null and a zero length gives an empty string; otherwise off and len must
     * lie within b, and the bytes are decoded as UTF-8.
     */
    public static String toString(byte[] b, int off, int len) {
        if (b == null) {
            return null;
        }
        if (len == 0) {
            return EMPTY_STRING;
        }
        return new String(b, off, len, UTF8_CHARSET);
    }


    private static StringBuilder combineKVString(String key, String value, StringBuilder sb) {
        sb.append(QUOTATION).append(key).append(QUOTATION)
          .append(COLON).append(QUOTATION).append(value).append(QUOTATION);
        return sb;
    }

    /**
     * Used for the numeric fields, whose values are written without quotes.
     */
    private static StringBuilder combineKVNoString(String key, String value, StringBuilder sb) {
        sb.append(QUOTATION).append(key).append(QUOTATION)
          .append(COLON).append(value);
        return sb;
    }
}
