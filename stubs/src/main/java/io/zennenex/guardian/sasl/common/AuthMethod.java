/*
 * Stand-in for the Guardian SASL library's authentication methods (Guardian is the vendor's
 * sign-in service, whose Kerberos SASL library cannot be had).
 */
package io.zennenex.guardian.sasl.common;

public enum AuthMethod {
    KERBEROS
}
