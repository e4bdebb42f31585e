/*
 * Writes each finished htrace span as one info log line in the text made by TraceUtils.formatSpan,
 * skipping spans whose text is empty. After close, incoming spans are ignored.
 */
package io.zennenex.trace;

import java.io.IOException;

import org.apache.htrace.Span;
import org.apache.htrace.SpanReceiver;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.logging.Loggers;

class ESLog4jSpanReceiver implements SpanReceiver {

    private static final Logger LOG = Loggers.getLogger(ESLog4jSpanReceiver.class);

    private boolean is_alive = true;

    @Override
    public void receiveSpan(Span span) {
        // The info check comes first so that spans are not formatted when the line would not be
        // logged anyway.
        if (is_alive && LOG.isInfoEnabled()) {
            String logValue = TraceUtils.formatSpan(span);
            if (Strings.hasLength(logValue)) {
                LOG.info(logValue);
            }
        }
    }

    @Override
    public void close() throws IOException {
        is_alive = false;
    }
}
