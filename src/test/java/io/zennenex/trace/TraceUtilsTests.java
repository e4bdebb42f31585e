/*
 * Unit tests for the tracing helpers. They cover the stream round trip of TransportTraceInfo, the
 * one-line span text that TraceUtils.formatSpan writes, and how onRequestReceived and
 * onRequestSent carry a trace through the ThreadContext request header.
 */
package io.zennenex.trace;

import java.util.Collections;

import org.apache.htrace.impl.MilliSpan;
import org.elasticsearch.Version;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.LocalTransportAddress;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.transport.TransportRequest;

public class TraceUtilsTests extends ESTestCase {

    public void testTraceInfoStreamRoundTrip() throws Exception {
        // One value has every field set, including a negative span id; the other has all but the
        // target null, so the wire form must carry nulls.
        for (TransportTraceInfo info : new TransportTraceInfo[] {
            new TransportTraceInfo(7L, -9L, "node_a", "node_b"), new TransportTraceInfo(null, null, null, "node_b")}) {
            BytesStreamOutput out = new BytesStreamOutput();
            info.writeTo(out);
            // Starts from other non-null values, so the assertions show that readFrom overwrites
            // every field, nulls included.
            TransportTraceInfo read = new TransportTraceInfo(1L, 2L, "x", "y");
            read.readFrom(out.bytes().streamInput());
            assertEquals(info.getTraceId(), read.getTraceId());
            assertEquals(info.getSpanId(), read.getSpanId());
            assertEquals(info.getFrom(), read.getFrom());
            assertEquals(info.getTo(), read.getTo());
        }
    }

    public void testFormatSpan() {
        // The expected text below fixes the argument order: 7 is the trace id, 8 the parent span
        // id and 9 the span id.
        MilliSpan span = new MilliSpan("ESRequestSend GetRequest", 7, 8, 9, "p");
        // Annotations go in as To, Action, From but come out as Action, From, To, so formatSpan
        // sets the order itself.
        span.addKVAnnotation(TraceUtils.toBytes("To"), TraceUtils.toBytes("n2"));
        span.addKVAnnotation(TraceUtils.toBytes("Action"), TraceUtils.toBytes("get"));
        span.addKVAnnotation(TraceUtils.toBytes("From"), TraceUtils.toBytes("n1"));
        assertEquals("{\"Desc\":\"ESRequestSend GetRequest\",\"TraceId\":7,\"SpanId\":9,\"ParentSpanId\":8,\"StartTime\":"
            + span.getStartTimeMillis() + ",\"Action\":\"get\",\"From\":\"n1\",\"To\":\"n2\"}END", TraceUtils.formatSpan(span));
        MilliSpan bare = new MilliSpan("ESResponseSend R", 1, 2, 3, "p");
        assertEquals("{\"Desc\":\"ESResponseSend R\",\"TraceId\":1,\"SpanId\":3,\"ParentSpanId\":2,\"StartTime\":"
            + bare.getStartTimeMillis() + "}END", TraceUtils.formatSpan(bare));
        // A description that is not of a recognized kind, or a null span, yields the empty string.
        assertEquals("", TraceUtils.formatSpan(new MilliSpan("other", 1, 2, 3, "p")));
        assertEquals("", TraceUtils.formatSpan(null));
    }

    /**
     * New root traces are sampled at 0.001, but a request that carries ids always continues its
     * trace, on the receiving and on the sending side.
     */
    public void testRequestCarryingIdsIsAlwaysTraced() {
        ThreadContext threadContext = new ThreadContext(Settings.EMPTY);
        new TransportTraceInfo(7L, 9L, "n1", "n2").putRequestHeader(threadContext);
        TraceUtils.onRequestReceived(threadContext, "action", new TransportRequest.Empty());
        TransportTraceInfo received = TransportTraceInfo.fromRequestHeader(threadContext);
        assertEquals(Long.valueOf(7L), received.getTraceId());
        // Receiving keeps the trace id and both node names but starts a new span.
        assertNotEquals(Long.valueOf(9L), received.getSpanId());
        assertEquals("n1", received.getFrom());
        assertEquals("n2", received.getTo());

        DiscoveryNode toNode = new DiscoveryNode("n3", "id3", LocalTransportAddress.buildUnique(), Collections.emptyMap(),
            Collections.emptySet(), Version.CURRENT);
        // Sending stamps the target node's name, not its id, as the destination and "localhost" as
        // the source, under the same trace with a fresh span.
        TraceUtils.onRequestSent(threadContext, null, toNode, new TransportRequest.Empty(), "action");
        TransportTraceInfo sent = TransportTraceInfo.fromRequestHeader(threadContext);
        assertEquals(Long.valueOf(7L), sent.getTraceId());
        assertNotEquals(received.getSpanId(), sent.getSpanId());
        assertEquals("localhost", sent.getFrom());
        assertEquals("n3", sent.getTo());
    }
}
