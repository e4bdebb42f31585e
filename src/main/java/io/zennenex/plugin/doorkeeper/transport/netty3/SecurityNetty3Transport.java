/*
 * Builds the node-to-node channel pipelines and hooks request handling. Every server and client
 * channel gets its own SaslHandler with a new engine, placed just before the base transport's
 * "size" handler so it sees inbound data ahead of frame decoding. Server channels also get the
 * profile's IP filter at the very front. Each incoming request is first passed to
 * NettyRequestHandler with the SecurityContext, and only then handed to the base class for normal
 * dispatch.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngineFactory;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.IpFilter;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.SaslHandler;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.request.NettyRequestHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.netty3.Netty3Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The "security-netty3" transport: Netty 3 with a SASL handler ("guard") before the size decoder
 * in server and client pipelines, the IP filter first in server pipelines, and each received
 * request run as the user the NettyRequestHandler sets.
 */
public class SecurityNetty3Transport extends Netty3Transport {

    private final SaslEngineFactory saslEngineFactory;
    private final NettyRequestHandler nettyRequestHandler;
    private final SecurityContext securityContext;
    private final AuditTrailService auditTrailService;
    private final IpFilter ipFilter;

    public SecurityNetty3Transport(Settings settings, ThreadPool threadPool, NetworkService networkService, BigArrays bigArrays,
                                   NamedWriteableRegistry namedWriteableRegistry, CircuitBreakerService circuitBreakerService,
                                   SaslEngineFactory saslEngineFactory, NettyRequestHandler nettyRequestHandler,
                                   SecurityContext securityContext, AuditTrailService auditTrailService, IpFilter ipFilter) {
        super(settings, threadPool, networkService, bigArrays, namedWriteableRegistry, circuitBreakerService);
        this.saslEngineFactory = saslEngineFactory;
        this.nettyRequestHandler = nettyRequestHandler;
        this.securityContext = securityContext;
        this.auditTrailService = auditTrailService;
        this.ipFilter = ipFilter;
    }

    @Override
    public ChannelPipelineFactory configureServerChannelPipelineFactory(String name, Settings settings) {
        // The name is the transport profile: it selects that profile's IP rules and is also passed
        // to the SaslHandler.
        return new ServerChannelPipelineFactory(this, name, settings) {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = super.getPipeline();
                // addFirst runs after super has built the pipeline, so the filter ends up ahead of
                // every handler, the guard included, and refused peers never reach SASL.
                pipeline.addFirst("ipfilter", ipFilter.handler(name));
                // Passing false selects a server-side engine; because getPipeline runs per
                // accepted channel, each channel gets its own engine.
                pipeline.addBefore("size", "guard", new SaslHandler(saslEngineFactory.getNewSaslEngine(false), auditTrailService, name));
                return pipeline;
            }
        };
    }

    @Override
    public ChannelPipelineFactory configureClientChannelPipelineFactory() {
        // Outgoing connections get no IP filter, only the SASL guard with a client-side engine,
        // labelled "client" rather than with a profile name.
        return new ClientChannelPipelineFactory(this) {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = super.getPipeline();
                pipeline.addBefore("size", "guard", new SaslHandler(saslEngineFactory.getNewSaslEngine(true), auditTrailService, "client"));
                return pipeline;
            }
        };
    }

    @Override
    protected String handleRequest(Channel channel, String profileName, StreamInput stream, long requestId, int messageLengthBytes,
                                   Version version, InetSocketAddress remoteAddress, byte status) throws IOException {
        // This must run before super.handleRequest, so that whatever it puts into the
        // SecurityContext is already in place when the base class dispatches the request to its
        // handler.
        nettyRequestHandler.messageReceived(securityContext, channel, profileName, stream, requestId, messageLengthBytes, version,
                remoteAddress, status);
        return super.handleRequest(channel, profileName, stream, requestId, messageLengthBytes, version, remoteAddress, status);
    }
}
