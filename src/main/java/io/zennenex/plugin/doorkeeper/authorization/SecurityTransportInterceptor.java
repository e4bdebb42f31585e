/*
 * Wraps both ends of the transport layer. On the receiving side, every handler is preceded by an
 * asynchronous AuthorizationService check, and a refusal is sent back on the channel instead of
 * running the handler. On the sending side, requests for internal actions leave without the user
 * header, so the receiving node sees no user. The caller's own context, user included, comes back
 * for the response handler and for the sending thread.
 */
package io.zennenex.plugin.doorkeeper.authorization;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportActionProxy;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * Authorizes every request a transport handler receives, so shard-level and internal actions are
 * checked on the node that runs them. Internal actions are the node's own work: they are sent
 * without the user of the request that caused them, and so run as the system user.
 */
public class SecurityTransportInterceptor implements TransportInterceptor {

    private final AuthorizationService authorizationService;
    private final ThreadContext threadContext;

    public SecurityTransportInterceptor(AuthorizationService authorizationService, ThreadContext threadContext) {
        this.authorizationService = authorizationService;
        this.threadContext = threadContext;
    }

    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            // Requests pass unchanged when the action name does not start with "internal:", when
            // it is a proxied action, or when the context holds no user to strip. Only an
            // internal, non-proxied send made while a user header is set takes the stripping path
            // below.
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action,
                    TransportRequest request, TransportRequestOptions options, TransportResponseHandler<T> handler) {
                // a proxied request is the user's own, checked where it arrives
                if (!action.startsWith("internal:") || TransportActionProxy.isProxyAction(action)
                        || threadContext.getHeader(SecurityContext.AUTH_USER_HEADER) == null) {
                    sender.sendRequest(connection, action, request, options, handler);
                    return;
                }
                // The headers are copied minus the user before stashing, because stashContext
                // leaves an empty context and the copy would otherwise be gone.
                Map<String, String> headers = new HashMap<>(threadContext.getHeaders());
                headers.remove(SecurityContext.AUTH_USER_HEADER);
                // This is captured before the stash so the response handler runs in the caller's
                // original context, user included. The false argument means response headers added
                // while the request is handled are not kept.
                Supplier<ThreadContext.StoredContext> restore = threadContext.newRestorableContext(false);
                // Closing the stash after the send puts the original context back on this thread,
                // so the stripped headers apply to this one send only.
                try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
                    threadContext.putHeader(headers);
                    sender.sendRequest(connection, action, request, options,
                            new TransportService.ContextRestoreResponseHandler<>(restore, handler));
                }
            }
        };
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
            boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        return new TransportRequestHandler<T>() {
            @Override
            public void messageReceived(T request, TransportChannel channel, Task task) {
                // The real handler runs only after a grant. Any failure from the check goes back
                // to the requesting node as the response, not as a thrown exception.
                authorizationService.authorize(action, request, ActionListener.wrap(
                        granted -> actualHandler.messageReceived(request, channel, task), e -> sendFailure(channel, e)));
            }

            @Override
            public void messageReceived(T request, TransportChannel channel) {
                // This variant runs the same check, passing no task.
                messageReceived(request, channel, null);
            }
        };
    }

    private static void sendFailure(TransportChannel channel, Exception e) {
        try {
            channel.sendResponse(e);
        } catch (IOException inner) {
            // If even the error response cannot be written, the IOException is rethrown unchecked
            // with the authorization failure attached as suppressed, so neither cause is lost.
            inner.addSuppressed(e);
            throw new UncheckedIOException(inner);
        }
    }
}
