/*
 * Adapts a Guardian SASL endpoint, either client or server, to the plugin's SaslEngine interface.
 * The role is fixed at construction: a client always uses Kerberos, and a server also needs a
 * service principal taken from the SecurityContext extras. Each endpoint call either goes straight
 * through, which the constructor allows only for clients, or first checks the caller for
 * SpecialPermission and then runs inside AccessController.doPrivileged. Handshake, wrap and unwrap
 * are timed, and a warning is logged when one exceeds its configured threshold.
 */
package io.zennenex.plugin.doorkeeper.thirdparty.guardian;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;
import io.zennenex.guardian.sasl.GuardianSaslFactory;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.sasl.SaslException;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;

public class GuardianSaslEngine extends AbstractComponent implements SaslEngine {
    
    // KEYWORD for SecurityContext
    public static final String SERVICE_PRINCIPAL = "principal";
    /**
     * Fixed at construction; it decides which endpoint type is built and whether getAuthUser
     * returns a value.
     */
    private boolean isClient;
    private final SecurityContext securityContext;
    /**
     * Assigned only by initGuardianSaslEndpoint during construction and used by every later call.
     */
    private GuardianSaslEndpoint guardianSaslEndpoint;
    private final TimeValue handshakeThreshold;
    private final TimeValue wrapUnwrapThreshold;
    // When false, endpoint calls run without doPrivileged.
    private boolean enableSecurityCheck;
    
    /**
     * Enables the security check, which the constructor accepts for both client and server.
     */
    public GuardianSaslEngine(final Settings settings, boolean isClient, final SecurityContext securityContext) {
        this(settings, isClient, securityContext, true);
    }
    
    /**
     * isClient and securityContext must be assigned before initGuardianSaslEndpoint runs, because
     * it reads both. On the server side, missing principal causes a throw before the thresholds
     * are read.
     */
    public GuardianSaslEngine(final Settings settings, boolean isClient, final SecurityContext securityContext, 
            boolean enableSecurityCheck) {
        super(settings);
        this.isClient = isClient;
        this.securityContext = securityContext;
        initGuardianSaslEndpoint();
        this.handshakeThreshold = SecuritySetting.GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING.get(settings);
        this.wrapUnwrapThreshold = SecuritySetting.GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING.get(settings);
        // Disabling the security check is only allowed on the client side.
        if (enableSecurityCheck || (!enableSecurityCheck && this.isClient)) {
            // The condition reduces to enableSecurityCheck || isClient. A client may pass false,
            // but a server passing false falls to the else branch and throws after its endpoint
            // has already been created.
            this.enableSecurityCheck = enableSecurityCheck;
        }
        else {
            throw new IllegalArgumentException("Security check not enabled!" +
                    " Must be from client side but isClient is false!");
        }
    }

    /**
     * A client is configured with Kerberos only and needs no principal. A server additionally
     * needs the service principal and one proxy user policy entry.
     */
    private void initGuardianSaslEndpoint() {
        if (isClient) {
            SaslConfiguration conf = new SaslConfiguration.Builder()
                    .authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                    .build();
            guardianSaslEndpoint = GuardianSaslFactory.createSaslClient(conf);
        }
        else {
            // The extras value is cast to String, so a non-String value fails here with
            // ClassCastException before the null/empty check runs.
            String principal = (String) securityContext.getExtras().get(SERVICE_PRINCIPAL);
            if (principal == null || principal.isEmpty()) {
                throw new IllegalArgumentException("Guardian sasl server should be initialized with principal!");
            }
            ProxyUserPolicy proxyUserPolicy = new ProxyUserPolicy().addPolicy("guardian", "*", "*");
            SaslConfiguration conf = new SaslConfiguration.Builder()
                    .servicePrincipal(principal)
                    .authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                    .proxyUserPolicy(proxyUserPolicy)
                    .build();
            guardianSaslEndpoint = GuardianSaslFactory.createSaslServer(conf);
        }
    }

    @Override
    public boolean isClient() {
        return isClient;
    }
    
    @Override
    public byte[] handshake(final byte[] message, final int offset, final int len) throws SaslException {
        if (!enableSecurityCheck) {
            long start_time = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.handshake(message, offset, len);
            long time_consumed = System.currentTimeMillis() - start_time;
            if (time_consumed > this.handshakeThreshold.getMillis())
                logger.warn("Guardian SASL Handshake took too much time [{}ms]!", time_consumed);
            return result;
        }
        // With a security manager installed, the caller itself must hold SpecialPermission before
        // the endpoint runs with this code's own privileges. Without one, the check is skipped and
        // doPrivileged has no permission effect.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) 
                    () -> {
                            long start_time = System.currentTimeMillis();
                            byte[] result = guardianSaslEndpoint.handshake(message, offset, len);
                            long time_consumed = System.currentTimeMillis() - start_time;
                            if (time_consumed > this.handshakeThreshold.getMillis())
                                logger.warn("Guardian SASL Handshake took too much time [{}ms]!", time_consumed);
                            return result;
                        });
        } catch (PrivilegedActionException e) {
            assert (e.getException() instanceof SaslException) : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }
    
    @Override
    public boolean isComplete() {
        if (!enableSecurityCheck) {
            return guardianSaslEndpoint.isComplete();
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
            return guardianSaslEndpoint.isComplete();
        });
    }

    @Override
    public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
        if (!enableSecurityCheck) {
            long start_time = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.wrap(outgoing, offset, len);
            long time_consumed = System.currentTimeMillis() - start_time;
            if (time_consumed > this.wrapUnwrapThreshold.getMillis())
                logger.warn("Guardian SASL Wrap took too much time [{}ms]!", time_consumed);
            return result;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) 
                    () -> {
                            long start_time = System.currentTimeMillis();
                            byte[] result = guardianSaslEndpoint.wrap(outgoing, offset, len);
                            long time_consumed = System.currentTimeMillis() - start_time;
                            if (time_consumed > this.wrapUnwrapThreshold.getMillis())
                                logger.warn("Guardian SASL Wrap took too much time [{}ms]!", time_consumed);
                            return result;
                        });
        } catch (PrivilegedActionException e) {
            assert (e.getException() instanceof SaslException) : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
        if (!enableSecurityCheck) {
            long start_time = System.currentTimeMillis();
            byte[] result = guardianSaslEndpoint.unwrap(incoming, offset, len);
            long time_consumed = System.currentTimeMillis() - start_time;
            if (time_consumed > this.wrapUnwrapThreshold.getMillis())
                logger.warn("Guardian SASL Unwrap took too much time [{}ms]!", time_consumed);
            return result;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) 
                    () -> {
                            long start_time = System.currentTimeMillis();
                            byte[] result = guardianSaslEndpoint.unwrap(incoming, offset, len);
                            long time_consumed = System.currentTimeMillis() - start_time;
                            if (time_consumed > this.wrapUnwrapThreshold.getMillis())
                                logger.warn("Guardian SASL Unwrap took too much time [{}ms]!", time_consumed);
                            return result;
                    });
        } catch (PrivilegedActionException e) {
            assert (e.getException() instanceof SaslException) : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public void dispose() throws SaslException {
        if (!enableSecurityCheck) {
            guardianSaslEndpoint.dispose();
            return;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                guardianSaslEndpoint.dispose();
                return null;
            });
        } catch (PrivilegedActionException e) {
            assert (e.getException() instanceof SaslException) : "Wrapped exception must be SaslException!";
            throw (SaslException) e.getException();
        }
    }

    @Override
    public String getAuthUser() {
        if (isClient)
            return null;
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            // The cast relies on the server branch of initGuardianSaslEndpoint having created the
            // endpoint through createSaslServer.
            return ((GuardianSaslServer) guardianSaslEndpoint).getAuthUser(); 
        });
    }
}
