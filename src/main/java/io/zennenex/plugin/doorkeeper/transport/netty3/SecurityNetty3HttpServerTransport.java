/*
 * Authenticates each HTTP request before dispatch. Credentials come from a Basic Authorization
 * header and are checked by SecurityClient; on success the user is written into a freshly stashed
 * thread context for the dispatcher. On failure the attempt is audited and a 401 with a Basic
 * challenge is returned. The IP filter for the http profile is also placed at the head of every
 * HTTP channel pipeline.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.IpFilter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.netty3.Netty3HttpServerTransport;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.threadpool.ThreadPool;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The "security-netty3" HTTP transport: each request must carry Basic credentials that
 * SecurityClient.authenticate accepts, and then runs as that user; others get 401 and are audited.
 */
public class SecurityNetty3HttpServerTransport extends Netty3HttpServerTransport {

    /**
     * The prefix match is case-sensitive and includes the space, so a header starting "basic "
     * counts as carrying no credentials.
     */
    private static final String BASIC = "Basic ";

    private final Dispatcher dispatcher;
    private final SecurityContext securityContext;
    private final SecurityClient securityClient;
    private final AuditTrailService auditTrailService;
    private final IpFilter ipFilter;

    public SecurityNetty3HttpServerTransport(Settings settings, NetworkService networkService, BigArrays bigArrays,
                                             ThreadPool threadPool, NamedXContentRegistry xContentRegistry, Dispatcher dispatcher,
                                             SecurityContext securityContext, SecurityClient securityClient,
                                             AuditTrailService auditTrailService, IpFilter ipFilter) {
        super(settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher);
        this.dispatcher = dispatcher;
        this.securityContext = securityContext;
        this.securityClient = securityClient;
        this.auditTrailService = auditTrailService;
        this.ipFilter = ipFilter;
    }

    @Override
    protected void dispatchRequest(RestRequest request, RestChannel channel) {
        ThreadContext threadContext = threadPool.getThreadContext();
        // Stashing starts from an empty context, so a user from an earlier request on this thread
        // cannot carry over and putAuthUser cannot hit an existing header. The original context
        // returns when the block closes, after dispatch.
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            String authorization = request.header("Authorization");
            String credentials = "";
            if (authorization != null && authorization.startsWith(BASIC)) {
                try {
                    // Only the text after the prefix is decoded, trimmed first. Malformed Base64
                    // leaves credentials empty, which then fails the user check below.
                    credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()),
                            StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // not Base64: no credentials
                }
            }
            // Splits at the first colon, so passwords may contain colons: "alice:pa:ss" gives
            // colon 5, user "alice" and password "pa:ss". A missing colon (-1) or an empty name
            // (colon 0) leaves user null.
            int colon = credentials.indexOf(':');
            String user = colon > 0 ? credentials.substring(0, colon) : null;
            // A null user is rejected without calling SecurityClient, and the audit entry then
            // records a null name alongside the method, path and remote address.
            if (user == null || !securityClient.authenticate(user, credentials.substring(colon + 1))) {
                auditTrailService.authenticationFailed(user, request.method() + " " + request.path(),
                        String.valueOf(request.getRemoteAddress()));
                BytesRestResponse response = new BytesRestResponse(RestStatus.UNAUTHORIZED, "authentication required");
                // The challenge header tells clients such as browsers to retry with Basic
                // credentials.
                response.addHeader("WWW-Authenticate", "Basic realm=\"security\"");
                channel.sendResponse(response);
                return;
            }
            securityContext.putAuthUser(user);
            // Dispatch happens inside the stash, so the action code sees this user in its context.
            dispatcher.dispatchRequest(request, channel, threadContext);
        }
    }

    @Override
    public ChannelPipelineFactory configureServerChannelPipelineFactory() {
        ChannelPipelineFactory factory = super.configureServerChannelPipelineFactory();
        return () -> {
            ChannelPipeline pipeline = factory.getPipeline();
            // The filter is added for each new channel and put first, so refused connections stop
            // before any HTTP decoding.
            pipeline.addFirst("ipfilter", ipFilter.handler(IpFilter.HTTP_PROFILE));
            return pipeline;
        };
    }
}
