/*
 * Replaces real request handling in integration tests. For each received message it finds the
 * channel's SASL handler and passes the user authenticated by that handler's engine to the
 * security context. The message stream and the other arguments are never read.
 */
package io.zennenex.plugin.doorkeeper.integration.framework.transport.netty3;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.SaslHandler;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.request.NettyRequestHandler;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.StreamInput;

public class MockNettyRequestHandler implements NettyRequestHandler {
    @Override
    public void messageReceived(
            SecurityContext securityContext,
            Channel channel, String profileName, StreamInput stream, long requestId, int messageLengthBytes, Version version, InetSocketAddress remoteAddress, byte status) {
        // The SASL handler must be registered in the pipeline under the name "guard"; if no
        // SaslHandler is found there, the call fails with IllegalStateException.
        ChannelHandler channelHandler = channel.getPipeline().get("guard");
        if (channelHandler != null && channelHandler instanceof SaslHandler) {
            SaslHandler saslHandler = (SaslHandler) channelHandler;
            // For a server-side MockSaslEngine this is "es"; a client-side one returns null.
            String authUser = saslHandler.getEngine().getAuthUser();
            securityContext.putAuthUserIfNonExist(authUser);
        } else {
            throw new IllegalStateException("ChannelHandler name [guard] does not exist!");
        }

    }
}
