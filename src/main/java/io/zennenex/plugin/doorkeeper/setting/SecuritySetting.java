/*
 * Declares the node and index settings the plugin registers with Elasticsearch: the security
 * switch, the Kerberos principal and keytab paths, audit log event filters, IP filter switches,
 * SASL timing thresholds and index creator options. Settings marked Dynamic can be changed on a
 * running cluster, while the rest are fixed by node configuration. Two static helpers check the
 * node's transport and HTTP type settings. Each throws if another implementation is configured;
 * otherwise it returns settings that select the plugin's own implementation.
 */
package io.zennenex.plugin.doorkeeper.setting;

import io.zennenex.plugin.doorkeeper.audit.AuditLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.elasticsearch.common.network.NetworkModule;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;

public class SecuritySetting {
    
    public static final Setting<Boolean> SECURITY_ENABLE_SETTING =
            Setting.boolSetting("security.enable", false, Property.NodeScope);
    
    public static final Setting<String> KERBEROS_PRINCIPAL_SETTING = new Setting<>("security.kerberos.principal", 
            "es/_HOST@TDH", Function.identity(), Property.NodeScope, Property.Shared);
    public static final Setting<String> KEYTAB_FILE_SETTING = new Setting<>("security.keytab.file",
            "/etc/keytabs/keytab", Function.identity(), Property.NodeScope, Property.Shared);

    public static final Setting<String> GUARDIAN_CONF_SETTING = new Setting<>("guardian.config.file",
            "guardian-site.xml", Function.identity(), Property.NodeScope);

    public static final Setting<Boolean> AUDIT_ENABLE_SETTING =
            Setting.boolSetting("audit.enable", false, Property.NodeScope);
    
    /**
     * Holds five audit levels as their toString forms, so any configured include or exclude list
     * has to use the same strings to name a level.
     */
    private static final List<String> DEFAULT_EVENT_INCLUDES = Arrays.asList(
             AuditLevel.ACCESS_DENIED.toString(), 
             AuditLevel.ACCESS_GRANTED.toString(),
             AuditLevel.AUTHENTICATION_FAILED.toString(), 
             AuditLevel.CONNECTION_DENIED.toString(),
             AuditLevel.TAMPERED_REQUEST.toString()
            );
    public static final Setting<List<String>> INCLUDE_EVENT_SETTING = Setting.listSetting("audit.logfile.events.include", DEFAULT_EVENT_INCLUDES, Function.identity(),
            Property.NodeScope, Property.Dynamic);
    /**
     * No events are excluded by default, so only the include list limits what is logged.
     */
    public static final Setting<List<String>> EXCLUDE_EVENT_SETTING = Setting.listSetting("audit.logfile.events.exclude", Collections.emptyList(), Function.identity(),
            Property.NodeScope, Property.Dynamic);
    
    public static final Setting<Boolean> INCLUDE_REQUEST_BODY_SETTING = Setting.boolSetting("audit.logfile.events.emit_request_body", false, 
            Property.NodeScope, Property.Dynamic);
    /**
     * The trailing dot is needed because affix keys are built as prefix, then a policy name, then
     * a dot and the suffix, e.g. audit.logfile.events.ignore_filters.mypolicy.users.
     */
    public static final String FILTER_POLICY_PREFIX = "audit.logfile.events.ignore_filters.";
    
    /**
     * One list is kept for each named ignore-filter policy, and each defaults to the single
     * wildcard "*"; the indices and requests settings below follow the same pattern.
     */
    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_USERS_SETTING =
            Setting.affixKeySetting(FILTER_POLICY_PREFIX, "users", key -> Setting.listSetting(key,
                    Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));
    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_INDICES_SETTING =
            Setting.affixKeySetting(FILTER_POLICY_PREFIX, "indices", key -> Setting.listSetting(key,
                    Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));
    public static final Setting.AffixSetting<List<String>> FILTER_POLICY_IGNORE_REQUESTS_SETTING =
            Setting.affixKeySetting(FILTER_POLICY_PREFIX, "requests", key -> Setting.listSetting(key,
                    Collections.singletonList("*"), Function.identity(), Property.NodeScope, Property.Dynamic));
    
    
    /**
     * Both IP filter switches are off by default and dynamic, so filtering can be turned on for
     * HTTP and transport separately without a restart.
     */
    public static final Setting<Boolean> IP_FILTER_ENABLE_HTTP_SETTING =
            Setting.boolSetting("http.filter.enable", false, Property.Dynamic, Property.NodeScope);
    public static final Setting<Boolean> IP_FILTER_ENABLE_TRANSPORT_SETTING =
            Setting.boolSetting("transport.filter.enable", false, Property.Dynamic, Property.NodeScope);
    public static final Setting<String> IP_FILTER_CONF_SETTING = new Setting<String>("ip.filter.config.file",
            "ip.filter.rules", Function.identity(), Property.NodeScope);
    /**
     * Both constants hold the same name, so the transport and HTTP helpers below require the same
     * implementation name.
     */
    public static final String NETTY_TRANSPORT_NAME = "security-netty3";
    public static final String NETTY_HTTP_TRANSPORT_NAME = "security-netty3";
    
    /**
     * Returns only the settings to add, not the input merged with them. If transport.type is
     * unset, the result has one entry selecting NETTY_TRANSPORT_NAME. If it is set to that name,
     * the result is empty. Any other value throws IllegalArgumentException and reports both names.
     */
    public static Settings addTransportSettings(Settings settings) {
        Settings.Builder settingsBuilder = Settings.builder();
        if (NetworkModule.TRANSPORT_TYPE_SETTING.exists(settings)) {
            final String transportType = NetworkModule.TRANSPORT_TYPE_SETTING.get(settings);
            if (!NETTY_TRANSPORT_NAME.equals(transportType)) {
                throw new IllegalArgumentException("transport type setting [" + NetworkModule.TRANSPORT_TYPE_KEY
                        + "] must be [" + NETTY_TRANSPORT_NAME + "] but is [" + transportType + "]");
            }
        } else {
            settingsBuilder.put(NetworkModule.TRANSPORT_TYPE_KEY, NETTY_TRANSPORT_NAME);
        }
        return settingsBuilder.build();
    }

    /**
     * Mirrors addTransportSettings for the HTTP type key: it adds the plugin's HTTP implementation
     * when the key is unset, returns empty when the key already matches, and throws on any other
     * value.
     */
    public static Settings addHttpTransportSettings(Settings settings) {
        Settings.Builder settingsBuilder = Settings.builder();
        if (NetworkModule.HTTP_TYPE_SETTING.exists(settings)) {
            final String httpType = NetworkModule.HTTP_TYPE_SETTING.get(settings);
            if (!(NETTY_HTTP_TRANSPORT_NAME.equals(httpType))) {
                throw new IllegalArgumentException("http type setting [" + NetworkModule.HTTP_TYPE_KEY
                        + "] must be [" + NETTY_HTTP_TRANSPORT_NAME + "] but is [" + httpType + "]");
            }
        } else {
            settingsBuilder.put(NetworkModule.HTTP_TYPE_KEY, NETTY_HTTP_TRANSPORT_NAME);
        }
        return settingsBuilder.build();
    }
    
    /**
     * GuardianSaslEngine compares elapsed milliseconds against these thresholds and logs a warning
     * when a handshake (default 1000 ms) or a wrap/unwrap (default 100 ms) takes longer.
     */
    public static final Setting<TimeValue> GUARDIAN_HANDSHAKE_THRESHOLD_TIME_SETTING =
            Setting.positiveTimeSetting("guardian.sasl.handshake.threshold", 
                    TimeValue.timeValueMillis(1000), Property.NodeScope);
    public static final Setting<TimeValue> GUARDIAN_WRAP_UNWRAP_THRESHOLD_TIME_SETTING =
            Setting.positiveTimeSetting("guardian.sasl.wrapunwrap.threshold", 
                TimeValue.timeValueMillis(100), Property.NodeScope);
    public static final Setting<TimeValue> GUARDIAN_SECURITY_CLIENT_THRESHOLD_TIME_SETTING = 
            Setting.positiveTimeSetting("guardian.client.api.threshold",  
                    TimeValue.timeValueMillis(100), Property.NodeScope);
    
    /**
     * Bare key name; the full index-level setting below is "index.creator".
     */
    public static final String INDEX_CREATOR = "creator";
    /**
     * Index-scoped and Final, so the value is fixed once the index is created and cannot be
     * updated afterwards; it defaults to the empty string.
     */
    public static final Setting<String> INDEX_CREATOR_SETTING = new Setting<String>("index.creator", "", 
            Function.identity(), Property.IndexScope, Property.Final);
    
    // Cluster level index create permission
    public static final Setting<Boolean> ALLOW_CREATE_INDEX_AMONG_CLUSTER_PRIVILEGE_SETTING = Setting.boolSetting(
            "allow.create.index.among.cluster.privilege", false, Property.NodeScope);
    public static final Setting<Boolean> INDEX_CREATOR_AUTONOMY_SETTING = Setting.boolSetting(
            "index.creator.autonomy", false, Property.NodeScope);
}
