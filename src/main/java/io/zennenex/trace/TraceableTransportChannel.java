/*
 * Base for transport channels that carry a request's trace info over to the response.
 * initializeTraceInformation must be called with the request before sendResponse: it copies trace
 * id, span id and node names from the context's request header. sendResponse then adds them as a
 * response header, where TraceUtils.onResponseSent finds them as the last value.
 */
package io.zennenex.trace;

import java.io.IOException;

import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseOptions;

/**
 * Abstract class, to add trace information into Channel
 */
public abstract class TraceableTransportChannel implements TransportChannel {

    private Long traceId;

    private Long spanId;

    protected String from;

    protected String to;

    /**
     * The node's context, whose headers carry the trace info.
     */
    protected final ThreadContext threadContext;

    protected TraceableTransportChannel(ThreadContext threadContext) {
        this.threadContext = threadContext;
    }

    /**
     * Leaves the fields unchanged when the request is null or carries no trace info, so a later
     * sendResponse adds no header.
     */
    public void initializeTraceInformation(TransportRequest request) {
        TransportTraceInfo traceInfo = TransportTraceInfo.fromRequestHeader(threadContext);
        if (null != request && null != traceInfo) {
            traceId = traceInfo.getTraceId();
            spanId = traceInfo.getSpanId();
            from = traceInfo.getFrom();
            to = traceInfo.getTo();
        }
    }

    @Override
    public void sendResponse(TransportResponse response) throws IOException {
        initializeTraceInformation(response);
    }

    @Override
    public void sendResponse(TransportResponse response, TransportResponseOptions options) throws IOException {
        initializeTraceInformation(response);
    }

    /**
     * Both ids must be set; if the request had no trace info, the response gets no trace header.
     */
    private void initializeTraceInformation(TransportResponse response) {
        if (null != response && null != traceId && null != spanId) {
            new TransportTraceInfo(traceId, spanId, from, to).addResponseHeader(threadContext);
        }
    }
}
