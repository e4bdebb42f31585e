package io.zennenex.plugin;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.license.es.LicenseModule;
import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.authorization.AuthorizationService;
import io.zennenex.plugin.doorkeeper.authorization.SecurityActionFilter;
import io.zennenex.plugin.doorkeeper.authorization.SecurityTransportInterceptor;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngine;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSaslEngineFactory;
import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSecurityClient;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SecurityClient;
import io.zennenex.plugin.doorkeeper.transport.netty3.SecurityNetty3HttpServerTransport;
import io.zennenex.plugin.doorkeeper.transport.netty3.SecurityNetty3Transport;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.IpFilter;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.request.SaslNettyRequestHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements ActionPlugin, NetworkPlugin {

    protected final Settings settings;
    /**
     * The security parts, created when security.enable is set.
     */
    protected SecurityContext securityContext;
    protected SecurityClient securityClient;
    protected AuditTrailService auditTrailService;
    protected AuthorizationService authorizationService;
    protected IpFilter ipFilter;

    public ZennenexPlugin(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Collection<Module> createGuiceModules() {
        return Collections.singletonList(createLicenseModule());
    }

    /**
     * The module that binds the node's licence.
     */
    protected Module createLicenseModule() {
        return new LicenseModule();
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(SecuritySetting.SECURITY_ENABLE_SETTING, SecuritySetting.KERBEROS_PRINCIPAL_SETTING,
                SecuritySetting.KEYTAB_FILE_SETTING, SecuritySetting.GUARDIAN_CONF_SETTING,
                SecuritySetting.AUDIT_ENABLE_SETTING, SecuritySetting.INCLUDE_EVENT_SETTING,
                SecuritySetting.EXCLUDE_EVENT_SETTING, SecuritySetting.INCLUDE_REQUEST_BODY_SETTING,
                SecuritySetting.FILTER_POLICY_IGNORE_USERS_SETTING, SecuritySetting.FILTER_POLICY_IGNORE_INDICES_SETTING,
                SecuritySetting.FILTER_POLICY_IGNORE_REQUESTS_SETTING, SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING,
                SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING, SecuritySetting.IP_FILTER_CONF_SETTING,
                SecuritySetting.GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING,
                SecuritySetting.GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING,
                SecuritySetting.GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING, SecuritySetting.INDEX_CREATOR_SETTING,
                SecuritySetting.ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING,
                SecuritySetting.INDEX_CREATOR_AUTONOMY_SETTING);
    }

    @Override
    public Settings additionalSettings() {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Settings.EMPTY;
        }
        return Settings.builder().put(SecuritySetting.addTransportSettings(settings))
                .put(SecuritySetting.addHttpTransportSettings(settings)).build();
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService, ScriptService scriptService,
            NamedXContentRegistry xContentRegistry) {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyList();
        }
        String principal = SecuritySetting.KERBEROS_PRINCIPAL_SETTING.get(settings);
        // the nodes authenticate each other as the primary of the service principal, e.g. "es"
        securityContext = new SecurityContext(settings, principal.split("[/@]")[0],
                Collections.singletonMap(GuardianSaslEngine.SERVICE_PRINCIPAL, principal), threadPool.getThreadContext());
        Environment environment = new Environment(settings);
        try {
            securityClient = new GuardianSecurityClient(settings,
                    environment.configFile().resolve(SecuritySetting.GUARDIAN_CONF_SETTING.get(settings)));
        } catch (GuardianClientException e) {
            throw new IllegalStateException("cannot start the Guardian security client", e);
        }
        auditTrailService = new AuditTrailService(settings, clusterService.getClusterSettings());
        authorizationService = new AuthorizationService(settings, securityContext, securityClient, clusterService,
                auditTrailService);
        ipFilter = new IpFilter(settings, environment.configFile().resolve(SecuritySetting.IP_FILTER_CONF_SETTING.get(settings)),
                clusterService.getClusterSettings(), auditTrailService);
        return Arrays.asList(securityContext, securityClient, auditTrailService, authorizationService);
    }

    @Override
    public List<Class<? extends ActionFilter>> getActionFilters() {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(SecurityActionFilter.class);
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SecurityTransportInterceptor(authorizationService, threadContext));
    }

    @Override
    public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool, BigArrays bigArrays,
            CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry,
            NetworkService networkService) {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(SecuritySetting.NETTY_TRANSPORT_NAME, () -> new SecurityNetty3Transport(settings,
                threadPool, networkService, bigArrays, namedWriteableRegistry, circuitBreakerService,
                new GuardianSaslEngineFactory(settings, securityContext), new SaslNettyRequestHandler(auditTrailService),
                securityContext, auditTrailService, ipFilter));
    }

    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(Settings settings, ThreadPool threadPool,
            BigArrays bigArrays, CircuitBreakerService circuitBreakerService, NamedWriteableRegistry namedWriteableRegistry,
            NamedXContentRegistry xContentRegistry, NetworkService networkService, HttpServerTransport.Dispatcher dispatcher) {
        if (!SecuritySetting.SECURITY_ENABLE_SETTING.get(settings)) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(SecuritySetting.NETTY_HTTP_TRANSPORT_NAME, () -> new SecurityNetty3HttpServerTransport(
                settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher, securityContext, securityClient,
                auditTrailService, ipFilter));
    }
}
