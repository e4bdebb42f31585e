/*
 * Starts real nodes and picks each node's licence object by a node setting, then checks how the
 * licence decides whether a node may start or join. LicensePlugin registers that setting and binds
 * the chosen licence in place of the plugin's usual one. The licence helper builds the matching
 * node settings. The cluster scope starts no nodes and gives each test a fresh cluster, so every
 * test starts its own nodes, and CLOSED is the only state shared across nodes.
 */
package io.zennenex.plugin;

import io.zennenex.license.es.ESFeature;
import io.zennenex.license.es.LicenseException;
import io.zennenex.license.es.MockLicense;
import io.zennenex.license.es.StandaloneLicense;
import io.zennenex.license.es.ZennenexLicense;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.discovery.DiscoverySettings;
import org.elasticsearch.discovery.zen.ElectMasterService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.test.ESIntegTestCase.ClusterScope;
import org.elasticsearch.test.ESIntegTestCase.Scope;
import org.elasticsearch.test.InternalTestCluster;

/**
 * The licence checks of a running node, each node with the licence that its "tests.licence" setting names.
 */
@ClusterScope(scope = Scope.TEST, numDataNodes = 0, numClientNodes = 0, autoMinMasterNodes = false)
public class ZennenexPluginLicenseTests extends ESIntegTestCase {

    public static class LicensePlugin extends ZennenexPlugin {
        /**
         * Returned from getSettings; without that, a node given this key would refuse it as
         * unknown.
         */
        static final Setting<String> LICENCE = Setting.simpleString("tests.licence", Setting.Property.NodeScope);
        /**
         * Static because each node builds its own plugin instance, so this counts closeLicense
         * calls over every node in the JVM.
         */
        static final AtomicInteger CLOSED = new AtomicInteger();

        public LicensePlugin(Settings settings) {
            super(settings);
        }

        @Override
        protected Module createLicenseModule() {
            // The setting is read from the node's own settings, so two nodes in one cluster can
            // hold different licences.
            return binder -> binder.bind(ZennenexLicense.class).toInstance(licence(LICENCE.get(settings)));
        }

        private static ZennenexLicense<ESFeature> licence(String name) {
            switch (name) {
                case "standalone":
                    try {
                        // Each node gets its own new temporary directory, so no licence files are
                        // shared between nodes.
                        return new StandaloneLicense(Files.createTempDirectory("licence"));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                case "expired":
                    return new MockLicense() {
                        @Override
                        public void isLicenseExpired() throws LicenseException {
                            // The expiry check always throws, and the start test below expects
                            // that failure to stop the node from starting.
                            throw new LicenseException("license expired");
                        }
                    };
                case "no_security":
                    return new MockLicense() {
                        @Override
                        public void checkFeature(ESFeature feature) throws LicenseException {
                            // Only the security feature is refused and every other feature check
                            // passes, which is why the same node without security starts.
                            if (feature == ESFeature.ES_GUARDIAN) {
                                throw new LicenseException("feature refused: " + feature);
                            }
                        }
                    };
                // Any other name, "mock" among them, gives a licence that passes every check and
                // counts each time it is closed.
                default:
                    return new MockLicense() {
                        @Override
                        public boolean closeLicense() {
                            CLOSED.incrementAndGet();
                            return true;
                        }
                    };
            }
        }

        @Override
        public List<Setting<?>> getSettings() {
            List<Setting<?>> settings = new ArrayList<>(super.getSettings());
            settings.add(LICENCE);
            return settings;
        }
    }

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        return Collections.singletonList(LicensePlugin.class);
    }

    /**
     * The minimum master count is set by hand because the cluster scope turns off the automatic
     * value. A zero initial state timeout lets startNode return without waiting for a cluster
     * state, which a refused node may never get.
     */
    private static Settings licence(String name) {
        return Settings.builder().put(LicensePlugin.LICENCE.getKey(), name)
            .put(ElectMasterService.DISCOVERY_ZEN_MINIMUM_MASTER_NODES_SETTING.getKey(), 1)
            .put(DiscoverySettings.INITIAL_STATE_TIMEOUT_SETTING.getKey(), "0s").build();
    }

    public void testStandaloneLicenseRefusesTheSecondDataNode() throws IOException {
        String master = internalCluster().startNode(licence("standalone"));
        String second = internalCluster().startNode(licence("standalone"));
        // Waiting for two nodes must time out after three seconds: the second node's join is
        // refused, so the master still sees only itself.
        assertTrue(internalCluster().client(master).admin().cluster().prepareHealth().setWaitForNodes("2").setTimeout("3s").get()
            .isTimedOut());
        assertEquals(1, internalCluster().client(master).admin().cluster().prepareState().get().getState().nodes().getSize());
        // The refused node is stopped by name, which leaves only the master.
        internalCluster().stopRandomNode(InternalTestCluster.nameFilter(second));
    }

    public void testMockLicenseLetsDataNodesJoinAndIsClosedWithTheNode() throws Exception {
        internalCluster().startNode(licence("mock"));
        internalCluster().startNode(licence("mock"));
        assertFalse(client().admin().cluster().prepareHealth().setWaitForNodes("2").get().isTimedOut());
        // The count is read just before the stop because earlier nodes may already have raised it.
        // Stopping one node must close its licence exactly once.
        int closed = LicensePlugin.CLOSED.get();
        internalCluster().stopRandomDataNode();
        assertEquals(closed + 1, LicensePlugin.CLOSED.get());
    }

    public void testSecurityWithoutTheLicensedFeatureStopsTheStart() throws IOException {
        Path guardianFile = createTempDir().resolve("guardian-site.xml");
        // A well-formed security file with no entries gives the security start-up a file to read,
        // so start-up can reach the licence feature check.
        Files.write(guardianFile, Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
            "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">", "<properties></properties>"),
            StandardCharsets.UTF_8);
        Settings security = Settings.builder().put(licence("no_security")).put("security.enable", true)
            .put("transport.type", "security-netty3").put("http.type", "security-netty3")
            .put("guardian.config.file", guardianFile).build();
        Exception e = expectThrows(Exception.class, () -> internalCluster().startNode(security));
        // The failure may wrap the licence exception, so the check looks for its message anywhere
        // in the exception's text.
        assertTrue(e.toString(), e.toString().contains("feature refused: Es Security"));
        // the same node without security starts
        internalCluster().startNode(licence("no_security"));
    }

    public void testExpiredLicenseStopsTheStart() {
        // The expired licence stops the start, and the failure carries the licence's message.
        Exception e = expectThrows(Exception.class, () -> internalCluster().startNode(licence("expired")));
        assertTrue(e.toString(), e.toString().contains("license expired"));
    }
}
