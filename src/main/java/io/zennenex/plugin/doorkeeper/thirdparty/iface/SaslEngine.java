package io.zennenex.plugin.doorkeeper.thirdparty.iface;

import javax.security.sasl.SaslException;

/**
 * SaslEngine interface defines a generic API  that all SASL client or server
 * implementations need to support.  It is client/server version of {@link
 * javax.security.sasl.SaslClient} and {@link javax.security.sasl.SaslServer}.
 **/
public interface SaslEngine {
    /** True if this engine is for client, otherwise it is for server. */
    boolean isClient();

    /**
     * Do handshake to promote the engine to be ready for
     * future data exchange.
     *
     * @param challenge a source array contain challenge text.
     * @param offset specify the offset where handshake data in the challenge array starts.
     * @param len specify the length of handshake data in the challenge array.
     * @return the challenge bytes replied to the peer, may be empty but should not be {@code null}.
     */
    byte[] handshake(byte[] challenge, int offset, int len) throws SaslException;

    /** True if engine is ready and handshaking is complete. */
    boolean isComplete();

    /**
     * Wraps the given outgoing plain bytes into SASL bytes.  SASL bytes resulting
     * from wrapping are returned in a new byte array.
     *
     * @param plain the original message to be wrapped
     * @param offset the starting position at the plain buffer
     * @param len the number of bytes from the plain buffer to be wrapped
     * @return The byte array of wrapped SASL bytes
     * @throws SaslException on error in wrapping.
     */
    byte[] wrap(byte[] plain, int offset, int len) throws SaslException;

    /**
     * Unwraps the given incoming SASL bytes back into plain bytes.  Plain bytes
     * resulting from unwrapping are returned in a new byte array.
     *
     * @param sasl the buffer of bytes to unwrap
     * @param offset the starting position at the SASL buffer
     * @param len the number of bytes from the SASL buffer to unwrap
     * @return The byte array of unwrapped plain bytes
     * @throws SaslException on error in unwrapping.
     */
    byte[] unwrap(byte[] sasl, int offset, int len) throws SaslException;

    /**
     * Disposes of any SaslEngine information such as underlying SaslClient or SaslServer.
     * @throws SaslException on error.
     */
    void dispose() throws SaslException;

    /** Get the username of the authenticated user. */
    String getAuthUser();
}
