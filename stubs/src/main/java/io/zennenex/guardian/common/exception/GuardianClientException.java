/*
 * Stand-in for the Guardian client library's checked exception (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had).
 */
package io.zennenex.guardian.common.exception;

public class GuardianClientException extends Exception {

    public GuardianClientException(String message) {
        super(message);
    }

    public GuardianClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
