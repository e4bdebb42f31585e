/*
 * Drives AuditTrailService directly and checks which events reach its logger under different audit
 * settings, including settings changed while the service runs. Each test uses expect to record
 * which lines must or must not appear, then calls the service. assertExpectedLines then checks
 * every recorded line against what the appender caught. clusterSettings builds the registry
 * through which the tests push dynamic updates to the service.
 */
package io.zennenex.plugin.doorkeeper.unit.audit;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.unit.util.action.MockIndicesRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.test.MockLogAppender;
import org.elasticsearch.transport.TransportRequest;

import io.zennenex.plugin.ZennenexPlugin;

/**
 * Which events the audit trail writes, by the audit.* settings.
 */
public class AuditTrailServiceTests extends ESTestCase {

    private final Logger auditLogger = Loggers.getLogger(AuditTrailService.class);
    /**
     * Filled by the appender in the order messages arrive and read by assertExpectedLines.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private MockLogAppender appender;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        appender = new MockLogAppender() {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Added in setUp and removed in tearDown, so each test sees only its own lines.
        Loggers.addAppender(auditLogger, appender);
    }

    @Override
    public void tearDown() throws Exception {
        Loggers.removeAppender(auditLogger, appender);
        appender.stop();
        super.tearDown();
    }

    private ClusterSettings clusterSettings(Settings settings) {
        HashSet<Setting<?>> all = new HashSet<>(ClusterSettings.BUILT_IN_CLUSTER_SETTINGS);
        // The plugin's node-scope settings are added to the built-in ones, so the ClusterSettings
        // accepts the audit keys both at creation and in later applySettings calls.
        new ZennenexPlugin(settings).getSettings().stream().filter(Setting::hasNodeScope).forEach(all::add);
        return new ClusterSettings(settings, all);
    }

    private void expect(boolean seen, String level, String user, String action) {
        // Lines are matched by prefix, so the key is the start of an audit line: level, then user,
        // then action.
        expected.put("[" + level + "] user [" + user + "], action [" + action + "]", seen);
    }

    private final Map<String, Boolean> expected = new HashMap<>();

    private void assertExpectedLines() {
        // true needs some caught line to start with the key, false needs none to; the key doubles
        // as the failure message.
        expected.forEach((line, seen) -> assertEquals(line, seen, lines.stream().anyMatch(l -> l.startsWith(line))));
    }

    public void testNothingIsWrittenUnlessEnabled() {
        // audit.enable is not set, so even a denial, which is written once auditing is on, gives
        // no line.
        Settings settings = Settings.EMPTY;
        AuditTrailService audit = new AuditTrailService(settings, clusterSettings(settings));
        expect(false, "access_denied", "alice", "indices:data/read/search");
        audit.accessDenied("alice", "indices:data/read/search", TransportRequest.Empty.INSTANCE);
        assertExpectedLines();
    }

    public void testIncludeAndExcludeFollowTheDynamicSettings() {
        Settings settings = Settings.builder().put("audit.enable", true)
                .putArray("audit.logfile.events.exclude", "access_granted").build();
        ClusterSettings clusterSettings = clusterSettings(settings);
        AuditTrailService audit = new AuditTrailService(settings, clusterSettings);
        // At start only access_granted is excluded, so the granted call writes nothing and the
        // denied call is written.
        expect(false, "access_granted", "alice", "cluster:monitor/health");
        expect(true, "access_denied", "alice", "cluster:monitor/health");
        expect(false, "authentication_failed", "bob", "http");
        audit.accessGranted("alice", "cluster:monitor/health", TransportRequest.Empty.INSTANCE);
        audit.accessDenied("alice", "cluster:monitor/health", TransportRequest.Empty.INSTANCE);

        // The update sets an include list that leaves out authentication_failed, so the failure
        // logged after it must be dropped. This shows the service uses the new value.
        clusterSettings.applySettings(Settings.builder()
                .putArray("audit.logfile.events.include", "access_denied", "access_granted").build());
        audit.authenticationFailed("bob", "http", "127.0.0.1");
        assertExpectedLines();
    }

    public void testIgnorePoliciesMatchUserRequestAndEveryIndex() {
        Settings settings = Settings.builder().put("audit.enable", true)
                .putArray("audit.logfile.events.ignore_filters.monitoring.requests", "cluster:monitor/*").build();
        ClusterSettings clusterSettings = clusterSettings(settings);
        AuditTrailService audit = new AuditTrailService(settings, clusterSettings);
        clusterSettings.applySettings(Settings.builder()
                .putArray("audit.logfile.events.ignore_filters.own_logs.users", "alice")
                .putArray("audit.logfile.events.ignore_filters.own_logs.indices", "logs-*").build());
        // Each action carries its own suffix, so one expected line can never match another event's
        // line.
        expect(false, "access_granted", "alice", "indices:data/read/search[logs]");
        expect(true, "access_granted", "alice", "indices:data/read/search[mixed]");
        expect(true, "access_granted", "bob", "indices:data/read/search[logs]");
        expect(false, "access_denied", "bob", "cluster:monitor/health");
        // Both logs-1 and logs-2 match logs-*, so this event is ignored.
        audit.accessGranted("alice", "indices:data/read/search[logs]", indices("logs-1", "logs-2"));
        // metrics does not match, and one unmatched index is enough for the line to be written.
        audit.accessGranted("alice", "indices:data/read/search[mixed]", indices("logs-1", "metrics"));
        // bob is not among the policy's users, so matching indices alone do not ignore his event.
        audit.accessGranted("bob", "indices:data/read/search[logs]", indices("logs-1"));
        // Ignored by the monitoring policy, which names no users.
        audit.accessDenied("bob", "cluster:monitor/health", TransportRequest.Empty.INSTANCE);

        // removing a policy's keys removes the policy
        clusterSettings.applySettings(Settings.EMPTY);
        // Once own_logs is gone, the same kind of event from alice is written again.
        expect(true, "access_granted", "alice", "indices:data/read/search[removed]");
        audit.accessGranted("alice", "indices:data/read/search[removed]", indices("logs-1"));
        assertExpectedLines();
    }

    private static TransportRequest indices(String... names) {
        // Builds a request that names the given indices, which the ignore policies match against.
        return new MockIndicesRequest(IndicesOptions.strictExpandOpen(), names);
    }
}
