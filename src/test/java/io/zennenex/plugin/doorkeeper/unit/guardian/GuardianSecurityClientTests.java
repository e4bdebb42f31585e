/*
 * Loads users, passwords and grants from a properties file and checks how GuardianSecurityClient
 * authenticates users and decides cluster and index access. It also checks that grants added at
 * run time take effect. setUp gives each test a fresh file and a fresh client.
 */
package io.zennenex.plugin.doorkeeper.unit.guardian;

import io.zennenex.plugin.doorkeeper.thirdparty.guardian.GuardianSecurityClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.test.ESTestCase;

/**
 * GuardianSecurityClient over the Guardian stand-in, fed from a guardian.config.file.
 */
public class GuardianSecurityClientTests extends ESTestCase {

    private GuardianSecurityClient client;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        Path file = createTempDir().resolve("guardian-site.xml");
        // alice holds ALL on index logs and MONITOR on the cluster; root holds the global ADMIN
        // grant. A grant entry lists resource:privilege pairs separated by commas.
        Files.write(file, Arrays.asList(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">",
                "<properties>",
                "<entry key=\"user.alice\">alice-pw</entry>",
                "<entry key=\"grant.alice\">INDEX/logs:ALL, CLUSTER:MONITOR</entry>",
                "<entry key=\"user.root\">root-pw</entry>",
                "<entry key=\"grant.root\">GLOBAL:ADMIN</entry>",
                "</properties>"), StandardCharsets.UTF_8);
        client = new GuardianSecurityClient(Settings.builder().put("network.host", "127.0.0.1").build(), file);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    public void testAuthenticate() {
        assertTrue(client.authenticate("alice", "alice-pw"));
        // A password passes only for its own user, and an unknown user gets false rather than an
        // exception.
        assertFalse(client.authenticate("alice", "root-pw"));
        assertFalse(client.authenticate("mallory", "alice-pw"));
    }

    public void testAnyPrivilegeSufficesAndEveryIndexMustPass() {
        // Any one of the requested privileges is enough. alice has MONITOR on the cluster, so ALL
        // plus MONITOR passes while ALL alone fails.
        assertTrue(client.checkClusterAccess("alice", set("ALL", "MONITOR")));
        assertFalse(client.checkClusterAccess("alice", set("ALL")));
        assertTrue(client.checkIndexAccess("alice", set("logs"), set("INDEX", "ALL")));
        // Every named index must pass: metrics has no grant, so the pair fails even though logs
        // alone would pass. An empty index set passes.
        assertFalse(client.checkIndexAccess("alice", set("logs", "metrics"), set("ALL")));
        assertTrue(client.checkIndexAccess("alice", Collections.emptySet(), set("ALL")));
        // an unknown user is an error of the service, reported as no access
        assertFalse(client.checkClusterAccess("mallory", set("MONITOR")));
    }

    public void testGlobalAdminPassesEveryCheck() {
        // Global ADMIN passes even with no privileges requested, and on indices root has no
        // separate grant for.
        assertTrue(client.checkClusterAccess("root", Collections.emptySet()));
        assertTrue(client.checkIndexAccess("root", set("logs", "metrics"), set("INDEX")));
    }

    public void testGrantIsSeenAfterACachedDenial() {
        // The denial comes first, so the grant added next must overturn an answer already given.
        // The same order is then checked for the cluster.
        assertFalse(client.checkIndexAccess("alice", set("metrics"), set("ALL")));
        assertTrue(client.addIndexPrivilege("alice", set("metrics"), set("ALL")));
        assertTrue(client.checkIndexAccess("alice", set("metrics"), set("ALL")));
        assertFalse(client.checkClusterAccess("alice", set("ALL")));
        assertTrue(client.addClusterPrivilege("alice", set("ALL")));
        assertTrue(client.checkClusterAccess("alice", set("ALL")));
    }
}
