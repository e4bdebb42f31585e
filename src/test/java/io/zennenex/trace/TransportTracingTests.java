/*
 * Integration test on two data nodes, each loading the test plugin, that captures what the
 * ESLog4jSpanReceiver logger writes through an in-memory appender. From node A it sends nodes-info
 * requests aimed at node B. The first request carries a trace id in its request header; the second
 * has another id present only as a response header. The test expects all four span lines of the
 * first trace and none for the second id.
 */
package io.zennenex.trace;

import io.zennenex.plugin.ZennenexTestPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * A fresh cluster per test, with no dedicated masters and no transport clients, so both nodes hold
 * data and client(nodeA) is node A's own client.
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.TEST, numDataNodes = 2, numClientNodes = 0,
    supportsDedicatedMasters = false, transportClientRatio = 0.0)
public class TransportTracingTests extends ESIntegTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    /**
     * A request from node A to node B that continues a trace: A logs the request sent and the
     * response received, B the request received and the response sent, all under one trace id.
     */
    public void testRequestAcrossNodesLogsSpansOnBothSides() throws Exception {
        String nodeA = internalCluster().getNodeNames()[0];
        String nodeB = internalCluster().getNodeNames()[1];
        // The request targets node B by id, while span lines name nodes by name.
        String nodeBId = internalCluster().getInstance(ClusterService.class, nodeB).localNode().getId();
        long traceId = randomNonNegativeLong();

        // Appended to from node threads while assertBusy reads it, hence a copy-on-write list.
        List<String> lines = new CopyOnWriteArrayList<>();
        Appender appender = new AbstractAppender("spans", null, null) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = Loggers.getLogger(ESLog4jSpanReceiver.class);
        Loggers.addAppender(logger, appender);
        try {
            ThreadContext threadContext = internalCluster().getInstance(ThreadPool.class, nodeA).getThreadContext();
            // stashContext hands out a clean context and restores the old one on close, so neither
            // block's headers reach the other.
            try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
                new TransportTraceInfo(traceId, randomLong(), "", "").putRequestHeader(threadContext);
                client(nodeA).admin().cluster().prepareNodesInfo(nodeBId).get();
            }
            try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
                // what the response of an earlier traced request leaves in the context: a new request does not take it on
                new TransportTraceInfo(traceId + 1, randomLong(), nodeB, nodeA).addResponseHeader(threadContext);
                client(nodeA).admin().cluster().prepareNodesInfo(nodeBId).get();
            }
            // Spans are logged asynchronously across nodes, so the checks are retried until they
            // pass or assertBusy times out.
            assertBusy(() -> {
                assertSpan(lines, "ESRequestSend", traceId, nodeA, nodeB);
                assertSpan(lines, "ESRequestReceived", traceId, nodeA, nodeB);
                assertSpan(lines, "ESResponseSend", traceId, nodeB, nodeA);
                assertSpan(lines, "ESResponseReceived", traceId, nodeB, nodeA);
            });
            // The trailing comma keeps an id that merely starts with traceId + 1 from matching, as
            // 12 would otherwise match inside 123.
            assertFalse(lines.toString(), lines.stream().anyMatch(line -> line.contains("\"TraceId\":" + (traceId + 1) + ",")));
        } finally {
            Loggers.removeAppender(logger, appender);
            appender.stop();
        }
    }

    private static void assertSpan(List<String> lines, String desc, long traceId, String from, String to) {
        // In Regex.simpleMatch, "*" matches any run of characters. After the description it allows
        // the rest of the span name, and after the trace id it skips span ids, start time and
        // other annotations, leaving From and To last before "}END".
        String pattern = "{\"Desc\":\"" + desc + " *\",\"TraceId\":" + traceId + ",*\"From\":\"" + from + "\",\"To\":\"" + to + "\"}END";
        assertTrue(desc + " in " + lines, lines.stream().anyMatch(line -> Regex.simpleMatch(pattern, line)));
    }
}
