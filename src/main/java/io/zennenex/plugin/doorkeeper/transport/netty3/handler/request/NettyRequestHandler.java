/*
 * Declares the single callback through which the security transport passes each received request's
 * security context, channel, profile, input stream and header values to an authentication step;
 * SaslNettyRequestHandler implements it using the channel's SASL handler.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3.handler.request;

import io.zennenex.plugin.doorkeeper.context.SecurityContext;

import java.net.InetSocketAddress;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.StreamInput;
import org.jboss.netty.channel.Channel;

/**
 * Called by the security transport for each request it receives, before the request is handled,
 * to set the user the request runs as.
 */
public interface NettyRequestHandler {

    void messageReceived(SecurityContext securityContext, Channel channel, String profileName, StreamInput stream,
                         long requestId, int messageLengthBytes, Version version, InetSocketAddress remoteAddress,
                         byte status);
}
