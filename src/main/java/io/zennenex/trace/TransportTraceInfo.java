package io.zennenex.trace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.common.util.concurrent.ThreadContext;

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

    /**
     * The ThreadContext header that carries the info, encoded as writeTo writes it, with requests
     * (a request header) and responses (a response header) between nodes.
     */
    public static final String HEADER = "zennenex_trace_info";

    /**
     * The info that the current request carries, or null.
     */
    public static TransportTraceInfo fromRequestHeader(ThreadContext threadContext) {
        return decode(threadContext.getHeader(HEADER));
    }

    /**
     * Response headers accumulate in the context, so the last value is the current one.
     */
    public static TransportTraceInfo fromResponseHeader(ThreadContext threadContext) {
        List<String> values = threadContext.getResponseHeaders().get(HEADER);
        return null == values || values.isEmpty() ? null : decode(values.get(values.size() - 1));
    }

    /**
     * Sets the request header. A context cannot drop a header, so an existing value is replaced by
     * stashing the context and putting its request headers back: the caller restores the context.
     */
    public void putRequestHeader(ThreadContext threadContext) {
        if (null != threadContext.getHeader(HEADER)) {
            Map<String, String> headers = new HashMap<>(threadContext.getHeaders());
            headers.remove(HEADER);
            threadContext.stashContext();
            threadContext.putHeader(headers);
        }
        threadContext.putHeader(HEADER, encode());
    }

    public void addResponseHeader(ThreadContext threadContext) {
        threadContext.addResponseHeader(HEADER, encode());
    }

    private String encode() {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            writeTo(out);
            return Base64.getEncoder().encodeToString(BytesReference.toBytes(out.bytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static TransportTraceInfo decode(String value) {
        if (null == value) {
            return null;
        }
        TransportTraceInfo info = new TransportTraceInfo(null, null, null, null);
        try {
            info.readFrom(StreamInput.wrap(Base64.getDecoder().decode(value)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return info;
    }
}
