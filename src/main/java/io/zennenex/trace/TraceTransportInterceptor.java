/*
 * Wraps the transport's sender and every registered request handler so that each request is traced
 * at both ends. On send, the request is recorded in a fresh context and its response handler is
 * chained as TracingResponseHandler, then the restore of the caller's context, then the caller's
 * handler. On receipt, the arrival is recorded and the real handler gets a TracingChannel, which
 * records and forwards every successful response. Trace headers are set inside stored contexts
 * that are restored when the call returns, so nothing lingers on the thread.
 */
package io.zennenex.trace;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportResponseOptions;
import org.elasticsearch.transport.TransportService;

/**
 * Traces every transport request of a node through TraceUtils: the sender records the request and
 * the response's arrival, the receiver the request's arrival and the response, and the
 * TransportTraceInfo travels in the ThreadContext headers.
 */
public class TraceTransportInterceptor implements TransportInterceptor {

    /**
     * Shared by the sender and receiver wrappers and passed to every TraceUtils call.
     */
    private final ThreadContext threadContext;

    /**
     * The local node, or null while the node is not started.
     */
    private final Supplier<DiscoveryNode> localNode;

    public TraceTransportInterceptor(ThreadContext threadContext, Supplier<DiscoveryNode> localNode) {
        this.threadContext = threadContext;
        this.localNode = localNode;
    }

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action, TransportRequest request,
                                                                  TransportRequestOptions options, TransportResponseHandler<T> handler) {
                // The request header is set for this request only: the caller's context comes back
                // after sending, and for the response's handler.
                Supplier<ThreadContext.StoredContext> callerContext = threadContext.newRestorableContext(true);
                // Closing this stored context undoes both the stash below and the headers
                // TraceUtils adds, even when sendRequest throws.
                try (ThreadContext.StoredContext ignored = threadContext.newStoredContext(false)) {
                    // The context sends its response headers along and merges them into this
                    // response's: the trace info of an earlier response must not be taken for this one's.
                    if (threadContext.getResponseHeaders().containsKey(TransportTraceInfo.HEADER)) {
                        // Only request headers are copied. stashContext then empties the context,
                        // response headers included, and putHeader puts the request headers back;
                        // with the context empty, none of their keys can collide. The
                        // StoredContext that stashContext returns is not kept, because the outer
                        // one restores everything.
                        Map<String, String> headers = threadContext.getHeaders();
                        threadContext.stashContext();
                        threadContext.putHeader(headers);
                    }
                    // Recorded before sending, so that whatever it puts into the context goes out
                    // with the request; localNode.get() can be null before the node starts.
                    TraceUtils.onRequestSent(threadContext, localNode.get(), connection.getNode(), request, action);
                    // On a response, TracingResponseHandler records it first, still in the context
                    // it arrived in; ContextRestoreResponseHandler then brings back the caller's
                    // context, response headers included, before the caller's handler runs.
                    sender.sendRequest(connection, action, request, options,
                        new TracingResponseHandler<>(new TransportService.ContextRestoreResponseHandler<>(callerContext, handler)));
                }
            }
        };
    }

    /**
     * Every handler is wrapped, for all actions and executors alike. Both messageReceived
     * overloads run the real handler inside a stored context, so headers set while handling are
     * dropped from the pooled thread when it returns.
     */
    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor, boolean forceExecution,
                                                                                    TransportRequestHandler<T> actualHandler) {
        return new TransportRequestHandler<T>() {
            @Override
            public void messageReceived(T request, TransportChannel channel, Task task) throws Exception {
                try (ThreadContext.StoredContext ignored = threadContext.newStoredContext(false)) {
                    actualHandler.messageReceived(request, traced(request, channel), task);
                }
            }

            @Override
            public void messageReceived(T request, TransportChannel channel) throws Exception {
                try (ThreadContext.StoredContext ignored = threadContext.newStoredContext(false)) {
                    actualHandler.messageReceived(request, traced(request, channel));
                }
            }

            // The arrival is recorded before the channel exists, so any response the handler sends
            // is recorded after it.
            private TransportChannel traced(T request, TransportChannel channel) {
                TraceUtils.onRequestReceived(threadContext, action, request);
                TracingChannel tracingChannel = new TracingChannel(threadContext, channel);
                // The channel takes the request's trace ids before the real handler can use it to
                // respond.
                tracingChannel.initializeTraceInformation(request);
                return tracingChannel;
            }
        };
    }

    /**
     * Records the response's arrival, then hands it on.
     */
    private class TracingResponseHandler<T extends TransportResponse> implements TransportResponseHandler<T> {

        private final TransportResponseHandler<T> handler;

        TracingResponseHandler(TransportResponseHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public T newInstance() {
            return handler.newInstance();
        }

        @Override
        public void handleResponse(T response) {
            TraceUtils.onResponseReceived(threadContext, response);
            handler.handleResponse(response);
        }

        @Override
        public void handleException(TransportException exp) {
            // Failures are passed on without a trace record.
            handler.handleException(exp);
        }

        @Override
        public String executor() {
            return handler.executor();
        }
    }

    /**
     * The request's channel: a response carries the request's trace ids and is recorded before it
     * is sent.
     */
    static class TracingChannel extends TraceableTransportChannel {

        /**
         * The transport's own channel; every response and query ends up there.
         */
        private final TransportChannel channel;

        TracingChannel(ThreadContext threadContext, TransportChannel channel) {
            super(threadContext);
            this.channel = channel;
        }

        @Override
        public void sendResponse(TransportResponse response) throws IOException {
            // The superclass step comes first, then the record, then the real send; the record is
            // made even if the send then throws.
            super.sendResponse(response);
            TraceUtils.onResponseSent(threadContext, action(), response);
            channel.sendResponse(response);
        }

        @Override
        public void sendResponse(TransportResponse response, TransportResponseOptions options) throws IOException {
            super.sendResponse(response, options);
            TraceUtils.onResponseSent(threadContext, action(), response);
            channel.sendResponse(response, options);
        }

        @Override
        public void sendResponse(Exception exception) throws IOException {
            // Exception responses skip both the superclass step and the record.
            channel.sendResponse(exception);
        }

        @Override
        public String action() {
            return channel.action();
        }

        @Override
        public String getProfileName() {
            return channel.getProfileName();
        }

        @Override
        public long getRequestId() {
            return channel.getRequestId();
        }

        @Override
        public String getChannelType() {
            return channel.getChannelType();
        }

        @Override
        public Version getVersion() {
            return channel.getVersion();
        }
    }
}
