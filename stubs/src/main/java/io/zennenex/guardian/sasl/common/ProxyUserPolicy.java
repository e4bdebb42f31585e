/*
 * Stand-in for the Guardian SASL library's proxy-user policy (Guardian is the vendor's sign-in
 * service, whose Kerberos SASL library cannot be had): which user may act for which users from
 * which hosts. The stand-in keeps the policies; its handshake has no proxy users to check.
 */
package io.zennenex.guardian.sasl.common;

import java.util.ArrayList;
import java.util.List;

public class ProxyUserPolicy {

    private final List<String[]> policies = new ArrayList<>();

    public ProxyUserPolicy addPolicy(String proxyUser, String users, String hosts) {
        policies.add(new String[] {proxyUser, users, hosts});
        return this;
    }
}
