/*
 * Runs SaslHandler end to end over Netty 3's in-VM local transport. setUp binds a server whose
 * pipeline puts a SaslHandler in front of a collector, which records each message it is handed as
 * UTF-8 text and writes back "re: " plus that text. Each test sets its own client pipeline and
 * connects to that address. Both sides use MockSaslEngine subclasses that count their handshake
 * calls, and the mocked AuditTrailService lets a test verify what was reported.
 */
package io.zennenex.plugin.doorkeeper.unit.transport;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock.MockSaslEngine;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.SaslHandler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.sasl.SaslException;

import org.elasticsearch.test.ESTestCase;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.DefaultLocalServerChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;

import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.contains;
import static org.mockito.Matchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * SaslHandler between a client and a server channel over Netty's in-VM transport.
 */
public class SaslHandlerTests extends ESTestCase {

    private final AuditTrailService auditTrailService = mock(AuditTrailService.class);
    /**
     * Filled on Netty I/O threads and drained by the test thread with a timed poll, hence blocking
     * queues.
     */
    private final BlockingQueue<String> serverReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientReceived = new LinkedBlockingQueue<>();
    /**
     * Handshake calls happen on I/O threads, so the counters are atomic. The server counter is
     * shared by every connection the server accepts.
     */
    private final AtomicInteger serverRounds = new AtomicInteger();
    private final AtomicInteger clientRounds = new AtomicInteger();
    private ServerBootstrap server;
    private ClientBootstrap client;
    private LocalAddress address;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Named after the running test, so each test binds its own in-VM endpoint.
        address = new LocalAddress(getTestName());
        server = new ServerBootstrap(new DefaultLocalServerChannelFactory());
        // The factory runs once per accepted channel, so every connection gets a fresh server
        // engine and handler.
        server.setPipelineFactory(() -> Channels.pipeline(
                new SaslHandler(countingEngine(false, serverRounds), auditTrailService, "default"), collect(serverReceived, true)));
        server.bind(address);
        client = new ClientBootstrap(new DefaultLocalClientChannelFactory());
    }

    @Override
    public void tearDown() throws Exception {
        client.releaseExternalResources();
        server.releaseExternalResources();
        super.tearDown();
    }

    /**
     * Counts before delegating, so a handshake call that throws is still counted.
     */
    private static MockSaslEngine countingEngine(boolean isClient, AtomicInteger rounds) {
        return new MockSaslEngine(isClient) {
            @Override
            public byte[] handshake(byte[] bytes, int offset, int length) throws SaslException {
                rounds.incrementAndGet();
                return super.handshake(bytes, offset, length);
            }
        };
    }

    /**
     * Only the server side replies; if the client echoed too, every "re: ..." would bounce back
     * and forth without end.
     */
    private static ChannelHandler collect(BlockingQueue<String> received, boolean reply) {
        return new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                String message = ((ChannelBuffer) e.getMessage()).toString(StandardCharsets.UTF_8);
                received.add(message);
                if (reply) {
                    e.getChannel().write(ChannelBuffers.copiedBuffer("re: " + message, StandardCharsets.UTF_8));
                }
            }
        };
    }

    /**
     * The write is issued right after connect, before any handshake. The test expects it to be
     * held back, delivered intact once each engine has run three handshake calls, and answered.
     */
    public void testWritesWaitForTheHandshakeOfThreeRounds() throws Exception {
        SaslHandler clientGuard = new SaslHandler(countingEngine(true, clientRounds), auditTrailService, "client");
        client.setPipelineFactory(() -> Channels.pipeline(clientGuard, collect(clientReceived, false)));
        Channel channel = client.connect(address).awaitUninterruptibly().getChannel();
        // written at once, sent only after the handshake
        channel.write(ChannelBuffers.copiedBuffer("hello", StandardCharsets.UTF_8));

        // poll returns null after 10 seconds, so a stalled handshake fails the assertion instead
        // of hanging the test.
        assertEquals("hello", serverReceived.poll(10, TimeUnit.SECONDS));
        assertEquals("re: hello", clientReceived.poll(10, TimeUnit.SECONDS));
        assertTrue(clientGuard.getEngine().isComplete());
        assertEquals(3, clientRounds.get());
        assertEquals(3, serverRounds.get());
        channel.close().awaitUninterruptibly();
    }

    /**
     * There is no SaslHandler on the client, so the frame below reaches the server with no
     * handshake at all.
     */
    public void testDataBeforeTheHandshakeIsRefusedAndAudited() throws Exception {
        client.setPipelineFactory(() -> Channels.pipeline(collect(clientReceived, false)));
        Channel channel = client.connect(address).awaitUninterruptibly().getChannel();
        // 10 bytes: a 4-byte length, then the type byte and the 5 bytes of "hello", which make up
        // the 6 that the length field holds.
        ChannelBuffer frame = ChannelBuffers.buffer(10);
        frame.writeInt(6);
        frame.writeByte(1); // DATA
        frame.writeBytes("hello".getBytes(StandardCharsets.UTF_8));
        channel.write(frame);

        // The connection is expected to be closed; await returns false if that takes over 10
        // seconds.
        assertTrue(channel.getCloseFuture().await(10, TimeUnit.SECONDS));
        // The audit call may come from an I/O thread after the close is seen, so verify waits up
        // to 10 s; the user is expected to be null.
        verify(auditTrailService, timeout(10000)).authenticationFailed(isNull(String.class), contains("data before"), anyString());
        assertTrue(serverReceived.isEmpty());
        // The refused frame must not reach the server engine at all.
        assertEquals(0, serverRounds.get());
    }
}
