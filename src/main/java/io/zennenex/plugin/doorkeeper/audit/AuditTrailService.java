/*
 * Filters and logs security audit events. The constructor reads the enable flag, the include and
 * exclude lists and the request-body flag, then registers cluster-settings consumers so the lists
 * and the flag follow dynamic updates. The ignore policies live in three maps, one per policy
 * field, filled from the node settings and from later updates. Every public event method funnels
 * into log, which checks the level, collects the request's indices and asks ignored whether any
 * policy matches before writing one info line.
 */
package io.zennenex.plugin.doorkeeper.audit;

import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.transport.TransportRequest;

/**
 * Writes the audit trail to this class's logger when audit.enable is set. An event is written when
 * its level is included and not excluded, and no ignore policy matches it: a policy
 * (audit.logfile.events.ignore_filters.NAME.*) matches when the user matches one of its users, the
 * action one of its requests and every index of the request one of its indices (wildcards allowed).
 * A policy counts once one of its lists narrows something.
 */
public class AuditTrailService extends AbstractComponent {

    private static final List<String> MATCH_ALL = Collections.singletonList("*");

    /**
     * Fixed at construction; unlike the fields below, it does not follow cluster settings updates.
     */
    private final boolean enabled;
    private volatile List<String> includes;
    private volatile List<String> excludes;
    private volatile boolean emitRequestBody;
    /**
     * Indexed in the same order as ignoreSettings (0 users, 1 requests, 2 indices), and ignored
     * depends on these positions. Each map goes from a policy NAME to its pattern list.
     */
    private final List<Map<String, List<String>>> ignorePolicies = Arrays.asList(
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    private final List<Setting.AffixSetting<List<String>>> ignoreSettings = Arrays.asList(
            SecuritySetting.FILTER_POLICY_IGNORE_USERS_SETTING, SecuritySetting.FILTER_POLICY_IGNORE_REQUESTS_SETTING,
            SecuritySetting.FILTER_POLICY_IGNORE_INDICES_SETTING);

    public AuditTrailService(Settings settings, ClusterSettings clusterSettings) {
        super(settings);
        this.enabled = SecuritySetting.AUDIT_ENABLE_SETTING.get(settings);
        this.includes = SecuritySetting.INCLUDE_EVENT_SETTING.get(settings);
        this.excludes = SecuritySetting.EXCLUDE_EVENT_SETTING.get(settings);
        this.emitRequestBody = SecuritySetting.INCLUDE_REQUEST_BODY_SETTING.get(settings);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.INCLUDE_EVENT_SETTING, v -> includes = v);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.EXCLUDE_EVENT_SETTING, v -> excludes = v);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.INCLUDE_REQUEST_BODY_SETTING, v -> emitRequestBody = v);
        for (int i = 0; i < ignoreSettings.size(); i++) {
            Setting.AffixSetting<List<String>> setting = ignoreSettings.get(i);
            Map<String, List<String>> policies = ignorePolicies.get(i);
            // Seeds the map from every policy key already in the node settings; getNamespace gives
            // the NAME part of the key.
            setting.getAllConcreteSettings(settings).forEach(s -> putPolicy(policies, setting.getNamespace(s), s.get(settings)));
            // Later updates go through putPolicy as well; the empty second callback validates
            // nothing.
            clusterSettings.addAffixUpdateConsumer(setting, (name, value) -> putPolicy(policies, name, value), (name, value) -> {});
        }
    }

    /**
     * A removed key comes back as its default ["*"], which narrows nothing and is not kept.
     */
    private static void putPolicy(Map<String, List<String>> policies, String name, List<String> value) {
        // Example: a policy that sets only users ["svc_*"] is stored in the users map alone, and
        // ignored supplies ["*"] for its missing requests and indices.
        if (value.equals(MATCH_ALL)) {
            policies.remove(name);
        } else {
            policies.put(name, value);
        }
    }

    public void accessGranted(String user, String action, TransportRequest request) {
        log(AuditLevel.ACCESS_GRANTED, user, action, request, null);
    }

    public void accessDenied(String user, String action, TransportRequest request) {
        log(AuditLevel.ACCESS_DENIED, user, action, request, null);
    }

    public void authenticationFailed(String user, String action, String address) {
        log(AuditLevel.AUTHENTICATION_FAILED, user, action, null, address);
    }

    public void connectionDenied(String profile, String address) {
        log(AuditLevel.CONNECTION_DENIED, null, profile, null, address);
    }

    public void tamperedRequest(String user, String action, String address) {
        log(AuditLevel.TAMPERED_REQUEST, user, action, null, address);
    }

    private void log(AuditLevel level, String user, String action, TransportRequest request, String address) {
        // An exclude wins over an include, and an empty includes list silences every event.
        if (!enabled || !includes.contains(level.toString()) || excludes.contains(level.toString())) {
            return;
        }
        // Only an IndicesRequest contributes indices; a null request or null indices gives an
        // empty array, which allMatch in ignored treats as matched.
        String[] indices = request instanceof IndicesRequest && ((IndicesRequest) request).indices() != null
                ? ((IndicesRequest) request).indices() : new String[0];
        if (ignored(user, action, indices)) {
            return;
        }
        // The request is appended only when the flag is on and a request exists, using the
        // request's toString.
        logger.info("[{}] user [{}], action [{}], indices [{}], address [{}]{}", level, user, action,
                String.join(",", indices), address, emitRequestBody && request != null ? ", request [" + request + "]" : "");
    }

    private boolean ignored(String user, String action, String[] indices) {
        // The union of policy names across the three maps, so a policy set in any one field is
        // evaluated.
        Set<String> names = new HashSet<>();
        ignorePolicies.forEach(policies -> names.addAll(policies.keySet()));
        for (String name : names) {
            List<String> users = ignorePolicies.get(0).getOrDefault(name, MATCH_ALL);
            List<String> requests = ignorePolicies.get(1).getOrDefault(name, MATCH_ALL);
            List<String> policyIndices = ignorePolicies.get(2).getOrDefault(name, MATCH_ALL);
            // Example: with only users ["svc_*"] set, user svc_a matches, requests and indices
            // default to ["*"], and every event of that user is ignored.
            if (matches(users, user) && matches(requests, action)
                    && Arrays.stream(indices).allMatch(index -> matches(policyIndices, index))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<String> patterns, String value) {
        // A null user or action is matched as the empty string, which a "*" pattern still matches.
        return Regex.simpleMatch(patterns.toArray(new String[0]), value == null ? "" : value);
    }
}
