/*
 * Elasticsearch exception raised when a license check fails. It can be rebuilt from a stream and
 * written back through the parent's serialization.
 */
package io.zennenex.license.es;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchWrapperException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class LicenseException extends ElasticsearchException implements ElasticsearchWrapperException {
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }

    public LicenseException(StreamInput in) throws IOException{
        super(in);
    }

    /**
     * Always null, even when a cause was passed to the constructor, so walks along the cause chain
     * stop here.
     */
    @Override
    public Throwable getCause() {
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException{
        super.writeTo(out);
    }
}
