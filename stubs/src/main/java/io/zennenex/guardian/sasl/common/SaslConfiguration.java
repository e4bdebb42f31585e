/*
 * Stand-in for the Guardian SASL library's endpoint configuration (Guardian is the vendor's
 * sign-in service, whose Kerberos SASL library cannot be had).
 */
package io.zennenex.guardian.sasl.common;

import java.util.List;

public class SaslConfiguration {

    private final List<AuthMethod> authMethods;
    private final String servicePrincipal;
    private final ProxyUserPolicy proxyUserPolicy;

    private SaslConfiguration(Builder builder) {
        this.authMethods = builder.authMethods;
        this.servicePrincipal = builder.servicePrincipal;
        this.proxyUserPolicy = builder.proxyUserPolicy;
    }

    public List<AuthMethod> getAuthMethods() {
        return authMethods;
    }

    public String getServicePrincipal() {
        return servicePrincipal;
    }

    public static class Builder {
        private List<AuthMethod> authMethods;
        private String servicePrincipal;
        private ProxyUserPolicy proxyUserPolicy;

        public Builder authMethods(List<AuthMethod> authMethods) {
            this.authMethods = authMethods;
            return this;
        }

        public Builder servicePrincipal(String servicePrincipal) {
            this.servicePrincipal = servicePrincipal;
            return this;
        }

        public Builder proxyUserPolicy(ProxyUserPolicy proxyUserPolicy) {
            this.proxyUserPolicy = proxyUserPolicy;
            return this;
        }

        public SaslConfiguration build() {
            return new SaslConfiguration(this);
        }
    }
}
