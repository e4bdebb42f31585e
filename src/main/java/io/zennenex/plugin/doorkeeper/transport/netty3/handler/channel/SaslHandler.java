/*
 * Frames, authenticates and then encrypts or decodes a Netty 3 channel's traffic through a
 * SaslEngine. Incoming bytes enter decode, which answers handshake frames and unwraps data frames
 * into buffers for the next upstream handler. Outgoing ChannelBuffer writes enter
 * handleDownstream, which queues them until flush marks the handshake done and then wraps each one
 * into a DATA frame. The I/O thread and writing threads share the pending list and the complete
 * flag, so every access to them holds the handler's lock. channelClosed fails whatever is still
 * queued and disposes the engine.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

import javax.security.sasl.SaslException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Authenticates a channel with its own SASL engine before any transport message passes. Each
 * frame is a length (int), a type byte (HANDSHAKE or DATA) and the payload. The client starts the
 * handshake when it connects and holds back its writes until the handshake completes; each side
 * answers handshake tokens while its engine is not complete. After that outgoing messages are
 * wrapped and incoming ones unwrapped and handed on to the next decoder. Data that arrives before
 * the handshake completes, or a failed handshake, closes the channel and is audited.
 */
public class SaslHandler extends FrameDecoder implements ChannelDownstreamHandler {

    /**
     * Type byte values sent right after each frame's length field.
     */
    private static final byte HANDSHAKE = 0;
    private static final byte DATA = 1;

    private final SaslEngine engine;
    private final AuditTrailService auditTrailService;
    private final String profile;
    /**
     * Writes held back until the handshake completes; guarded by this.
     */
    private final List<MessageEvent> pending = new ArrayList<>();
    /**
     * Gates outgoing writes only and is set once, by flush; incoming data is gated by
     * engine.isComplete() instead. It is read and written only under this handler's lock.
     */
    private boolean complete;

    public SaslHandler(SaslEngine engine, AuditTrailService auditTrailService, String profile) {
        this.engine = engine;
        this.auditTrailService = auditTrailService;
        this.profile = profile;
    }

    public SaslEngine getEngine() {
        return engine;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if (engine.isClient()) {
            // A client sends the engine's first token, produced from empty input, as soon as the
            // connection is up; the server answers it in decode.
            writeFrame(ctx, HANDSHAKE, engine.handshake(new byte[0], 0, 0), Channels.future(ctx.getChannel()));
        }
        super.channelConnected(ctx, e);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Frames can arrive split; returning null without moving the reader index lets
        // FrameDecoder wait for more bytes.
        if (buffer.readableBytes() < 4) {
            return null;
        }
        int length = buffer.getInt(buffer.readerIndex());
        // The length counts the type byte, so zero or a negative value cannot be a frame.
        if (length < 1) {
            refuse(ctx, "malformed frame");
            return null;
        }
        // Example: a length of 11 needs 15 readable bytes: the 4-byte length, the type byte and a
        // 10-byte payload.
        if (buffer.readableBytes() < 4 + length) {
            return null;
        }
        buffer.skipBytes(4);
        byte type = buffer.readByte();
        byte[] payload = new byte[length - 1];
        buffer.readBytes(payload);
        try {
            if (type == HANDSHAKE) {
                // Handshake frames that arrive after completion are consumed and ignored.
                if (!engine.isComplete()) {
                    byte[] reply = engine.handshake(payload, 0, payload.length);
                    if (reply != null && reply.length > 0) {
                        writeFrame(ctx, HANDSHAKE, reply, Channels.future(channel));
                    }
                    // The engine can complete on this token; only then are queued writes released,
                    // in the order they were queued.
                    if (engine.isComplete()) {
                        flush(ctx);
                    }
                }
                return null;
            }
            if (!engine.isComplete()) {
                refuse(ctx, "data before the handshake completed");
                return null;
            }
            // The unwrapped plain bytes become this decoder's result, which FrameDecoder passes to
            // the next upstream handler.
            return ChannelBuffers.wrappedBuffer(engine.unwrap(payload, 0, payload.length));
        } catch (SaslException e) {
            refuse(ctx, e.getMessage());
            return null;
        }
    }

    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Only ChannelBuffer messages are wrapped; other downstream events pass through unchanged.
        if (e instanceof MessageEvent && ((MessageEvent) e).getMessage() instanceof ChannelBuffer) {
            // The check and the queueing share flush's lock, so no write can be queued after flush
            // has drained the list, and queued writes go out before later ones.
            synchronized (this) {
                if (complete) {
                    writeData(ctx, (MessageEvent) e);
                } else {
                    pending.add((MessageEvent) e);
                }
            }
        } else {
            ctx.sendDownstream(e);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        synchronized (this) {
            // Failing the queued futures tells writers their data was never sent, instead of
            // leaving them waiting.
            for (MessageEvent write : pending) {
                write.getFuture().setFailure(new ClosedChannelException());
            }
            pending.clear();
        }
        engine.dispose();
        super.channelClosed(ctx, e);
    }

    private synchronized void flush(ChannelHandlerContext ctx) throws SaslException {
        complete = true;
        for (MessageEvent write : pending) {
            writeData(ctx, write);
        }
        pending.clear();
    }

    private void writeData(ChannelHandlerContext ctx, MessageEvent e) throws SaslException {
        ChannelBuffer plain = (ChannelBuffer) e.getMessage();
        byte[] bytes = new byte[plain.readableBytes()];
        // getBytes copies without moving the reader index, so the caller's buffer is left as it
        // was.
        plain.getBytes(plain.readerIndex(), bytes);
        // The caller's future is attached to the framed write, so it reports the outcome of the
        // encrypted frame.
        writeFrame(ctx, DATA, engine.wrap(bytes, 0, bytes.length), e.getFuture());
    }

    private static void writeFrame(ChannelHandlerContext ctx, byte type, byte[] payload, ChannelFuture future) {
        // Channels.write from this context sends the frame to the handlers below this one, so
        // frames never come back through handleDownstream to be queued or wrapped again. Example:
        // a 10-byte payload gives a 15-byte frame whose length field is 11.
        ChannelBuffer frame = ChannelBuffers.buffer(5 + payload.length);
        frame.writeInt(1 + payload.length);
        frame.writeByte(type);
        frame.writeBytes(payload);
        Channels.write(ctx, future, frame);
    }

    private void refuse(ChannelHandlerContext ctx, String reason) {
        // No user is known when authentication fails, so the audit gets null and a reason prefixed
        // with the profile; closing the channel then fires channelClosed.
        auditTrailService.authenticationFailed(null, profile + ": " + reason, String.valueOf(ctx.getChannel().getRemoteAddress()));
        ctx.getChannel().close();
    }
}
