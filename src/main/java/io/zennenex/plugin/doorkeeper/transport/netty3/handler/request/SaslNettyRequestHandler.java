/*
 * Reads the user that the SaslHandler registered as "guard" authenticated on the request's
 * channel, and reconciles it with any user the SecurityContext already carries. On a mismatch,
 * when the channel user is not the system user, it audits and throws; otherwise it puts the
 * channel user into the context.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3.handler.request;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.SaslHandler;

import java.net.InetSocketAddress;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.rest.RestStatus;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

/**
 * Runs each request as the user the channel authenticated with SASL. A request that carries
 * another user is trusted only from the system user (a node acting for a user); from anyone else
 * it is refused and audited as tampered.
 */
public class SaslNettyRequestHandler implements NettyRequestHandler {

    private final AuditTrailService auditTrailService;

    public SaslNettyRequestHandler(AuditTrailService auditTrailService) {
        this.auditTrailService = auditTrailService;
    }

    @Override
    public void messageReceived(SecurityContext securityContext, Channel channel, String profileName, StreamInput stream,
                                long requestId, int messageLengthBytes, Version version, InetSocketAddress remoteAddress,
                                byte status) {
        // The pipeline must hold the SaslHandler under the name "guard"; a missing handler and a
        // handler of another type both end in IllegalStateException.
        ChannelHandler guard = channel.getPipeline().get("guard");
        if (!(guard instanceof SaslHandler)) {
            throw new IllegalStateException("ChannelHandler name [guard] does not exist!");
        }
        String saslUser = ((SaslHandler) guard).getEngine().getAuthUser();
        String carriedUser = securityContext.getAuthUser();
        // Example: a channel user "alice" carrying "bob" is refused unless alice is the system
        // user; carrying "alice", or no user at all, passes.
        if (carriedUser != null && !carriedUser.equals(saslUser) && !securityContext.isSystemUser(saslUser)) {
            auditTrailService.tamperedRequest(saslUser, "act as [" + carriedUser + "]", String.valueOf(remoteAddress));
            throw new ElasticsearchSecurityException("user [{}] cannot act as user [{}]", RestStatus.FORBIDDEN,
                    saslUser, carriedUser);
        }
        // With no SASL user the context is left unchanged.
        if (saslUser != null) {
            securityContext.putAuthUserIfNonExist(saslUser);
        }
    }
}
