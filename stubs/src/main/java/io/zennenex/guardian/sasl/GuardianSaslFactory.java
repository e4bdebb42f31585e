/*
 * Stand-in for the Guardian SASL library's factory (Guardian is the vendor's sign-in service,
 * whose Kerberos SASL library cannot be had). In place of the Kerberos exchange its endpoints run
 * a challenge-response handshake on the server's configured principal, with no KDC and no keytab:
 *   1. client -> server: a client nonce
 *   2. server -> client: a server nonce and the service principal
 *   3. client -> server: HMAC-SHA256(principal, client nonce | server nonce)
 *   4. server -> client: HMAC-SHA256(principal, server nonce | client nonce), after checking 3
 * The client authenticates as the service itself (the primary of the principal, e.g. "es"), the
 * way every node of a cluster runs under the same service principal. It proves knowledge of the
 * principal only, which is no protection; wrap and unwrap pass the data through unchanged.
 */
package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.sasl.SaslException;

public class GuardianSaslFactory {

    private static final int NONCE_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static GuardianSaslClient createSaslClient(SaslConfiguration configuration) {
        checkKerberos(configuration);
        return new Client();
    }

    public static GuardianSaslServer createSaslServer(SaslConfiguration configuration) {
        checkKerberos(configuration);
        return new Server(configuration.getServicePrincipal());
    }

    private static void checkKerberos(SaslConfiguration configuration) {
        if (configuration.getAuthMethods() == null || !configuration.getAuthMethods().contains(AuthMethod.KERBEROS)) {
            throw new IllegalArgumentException("only KERBEROS authentication is supported");
        }
    }

    private static byte[] nonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    private static byte[] proof(String principal, byte[] first, byte[] second) throws SaslException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(principal.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(first);
            return mac.doFinal(second);
        } catch (GeneralSecurityException e) {
            throw new SaslException("cannot compute the handshake proof", e);
        }
    }

    private abstract static class Endpoint {
        final byte[] ownNonce = nonce();
        byte[] peerNonce;
        String principal;
        boolean complete;

        public boolean isComplete() {
            return complete;
        }

        public byte[] wrap(byte[] plain, int offset, int len) throws SaslException {
            checkComplete();
            return Arrays.copyOfRange(plain, offset, offset + len);
        }

        public byte[] unwrap(byte[] wrapped, int offset, int len) throws SaslException {
            checkComplete();
            return Arrays.copyOfRange(wrapped, offset, offset + len);
        }

        public void dispose() {
            complete = false;
        }

        void checkComplete() throws SaslException {
            if (!complete) {
                throw new SaslException("the handshake is not complete");
            }
        }
    }

    private static class Client extends Endpoint implements GuardianSaslClient {
        private int round;

        @Override
        public byte[] handshake(byte[] token, int offset, int len) throws SaslException {
            ByteBuffer in = ByteBuffer.wrap(token == null ? new byte[0] : token, offset, len);
            switch (round++) {
                case 0:
                    return ownNonce;
                case 1:
                    peerNonce = new byte[NONCE_LENGTH];
                    in.get(peerNonce);
                    byte[] name = new byte[in.remaining()];
                    in.get(name);
                    principal = new String(name, StandardCharsets.UTF_8);
                    return proof(principal, ownNonce, peerNonce);
                case 2:
                    byte[] answer = new byte[in.remaining()];
                    in.get(answer);
                    if (!MessageDigest.isEqual(answer, proof(principal, peerNonce, ownNonce))) {
                        throw new SaslException("the server failed to prove principal [" + principal + "]");
                    }
                    complete = true;
                    return new byte[0];
                default:
                    throw new SaslException("the handshake is already complete");
            }
        }
    }

    private static class Server extends Endpoint implements GuardianSaslServer {
        private int round;

        Server(String principal) {
            this.principal = principal;
        }

        @Override
        public byte[] handshake(byte[] token, int offset, int len) throws SaslException {
            switch (round++) {
                case 0:
                    if (len != NONCE_LENGTH) {
                        throw new SaslException("malformed client nonce");
                    }
                    peerNonce = Arrays.copyOfRange(token, offset, offset + len);
                    byte[] name = principal.getBytes(StandardCharsets.UTF_8);
                    return ByteBuffer.allocate(NONCE_LENGTH + name.length).put(ownNonce).put(name).array();
                case 1:
                    if (!MessageDigest.isEqual(Arrays.copyOfRange(token, offset, offset + len),
                            proof(principal, peerNonce, ownNonce))) {
                        throw new SaslException("the client failed to prove principal [" + principal + "]");
                    }
                    complete = true;
                    return proof(principal, ownNonce, peerNonce);
                default:
                    throw new SaslException("the handshake is already complete");
            }
        }

        @Override
        public String getAuthUser() {
            return complete ? principal.split("[/@]")[0] : null;
        }
    }
}
