package io.zennenex.plugin.doorkeeper.authorization;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;

/**
 * Authorizes every request a transport handler receives, so shard-level and internal actions are
 * checked on the node that runs them.
 */
public class SecurityTransportInterceptor implements TransportInterceptor {

    private final AuthorizationService authorizationService;

    public SecurityTransportInterceptor(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
            boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        return new TransportRequestHandler<T>() {
            @Override
            public void messageReceived(T request, TransportChannel channel, Task task) {
                authorizationService.authorize(action, request, ActionListener.wrap(
                        granted -> actualHandler.messageReceived(request, channel, task), e -> sendFailure(channel, e)));
            }

            @Override
            public void messageReceived(T request, TransportChannel channel) {
                messageReceived(request, channel, null);
            }
        };
    }

    private static void sendFailure(TransportChannel channel, Exception e) {
        try {
            channel.sendResponse(e);
        } catch (IOException inner) {
            inner.addSuppressed(e);
            throw new UncheckedIOException(inner);
        }
    }
}
