/*
 * Stands in for the Guardian SASL server on the accepting side of a connection. It follows the
 * same script as the mock client. Each handshake logs its input and returns a one-byte token with
 * the number of earlier calls, and the exchange counts as complete after three calls. Wrap and
 * unwrap return an unchanged copy of the given slice. It always reports the fixed user "es", which
 * request handling can read back through the engine.
 */
package io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock;

import io.zennenex.guardian.sasl.server.GuardianSaslServer;

import java.io.UnsupportedEncodingException;

import javax.security.sasl.SaslException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockGuardianSaslServer implements GuardianSaslServer {

    private static Logger logger = LoggerFactory.getLogger(MockGuardianSaslServer.class);

    /**
     * Handshake call count; it feeds both the returned token and isComplete.
     */
    private byte times = 0;

    @Override
    public String getAuthUser() {
        // Fixed name whatever the handshake state, so tests can check for a known user even before
        // isComplete is true.
        return "es";
    }

    @Override
    public byte[] handshake(byte[] bytes, int offset, int length) throws SaslException {
        logger.info("handshake times: " + times);
        // Null or empty input is logged as "null"; otherwise only the byte at offset is logged.
        if (bytes != null && bytes.length != 0) {
            logger.info("handshake in: " + bytes[offset]);
        } else {
            logger.info("handshake in: null");
        }
        byte[] result = new byte[1];
        // Returns the count before the increment: 0 on the first call, 2 on the third.
        result[0] = times;
        times++;
        logger.info("handshake out: " + result[0]);
        return result;
    }

    @Override
    public boolean isComplete() {
        // Three handshake calls finish the exchange.
        return times >= 3;
    }

    @Override
    public byte[] wrap(byte[] bytes, int offset, int length) throws SaslException {
        // Copies length bytes starting at offset and returns them unchanged.
        byte[] bytesIn = new byte[length];
        for (int j = 0; j < length; j++) {
            bytesIn[j] = bytes[offset + j];
        }
        try {
            logger.info("wrap in: " + new String(bytesIn, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
        try {
            logger.info("wrap out: " + new String(bytesIn, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
        return bytesIn;
    }

    @Override
    public byte[] unwrap(byte[] bytes, int offset, int length) throws SaslException {
        // Mirror of wrap; the UTF-8 decoding below exists only for the log lines.
        byte[] bytesIn = new byte[length];
        for (int j = 0; j < length; j++) {
            bytesIn[j] = bytes[offset + j];
        }
        try {
            logger.info("unwrap in: " + new String(bytesIn, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
        try {
            logger.info("unwrap out: " + new String(bytesIn, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
        return bytesIn;
    }

    @Override
    public void dispose() throws SaslException {
    }

    /**
     * Accepts the address but stores nothing.
     */
    public void setRemoteAddress(String remoteAddress) {
    }

}
