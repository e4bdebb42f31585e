package io.zennenex.trace;

import java.io.IOException;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;

/**
 * trace info for transportRequest and transportResponse
 */

public class TransportTraceInfo implements Streamable {

    private Long traceId;

    private Long spanId;

    private String from;

    private String to;

    /**
     * Null endpoints become empty strings because writeTo writes them as plain, non-optional
     * strings. The ids may stay null.
     */
    public TransportTraceInfo(Long traceId, Long spanId, String from, String to) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.from = Strings.coalesceToEmpty(from);
        this.to = Strings.coalesceToEmpty(to);
    }

    public Long getTraceId() {
        return traceId;
    }

    public Long getSpanId() {
        return spanId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * The read order must match writeTo exactly: two optional longs, then two strings. Otherwise
     * every later field on the stream is misread.
     */
    @Override
    public void readFrom(StreamInput in) throws IOException {
        traceId = in.readOptionalLong();
        spanId = in.readOptionalLong();
        from = in.readString();
        to = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalLong(traceId);
        out.writeOptionalLong(spanId);
        out.writeString(from);
        out.writeString(to);
    }
}
