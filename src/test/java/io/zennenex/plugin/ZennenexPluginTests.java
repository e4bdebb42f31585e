/*
 * Starts one node with the test plugin and checks two things: that the node lists the plugin among
 * its plugins, and that the licence it injects is the mock that the test plugin binds.
 */
package io.zennenex.plugin;

import io.zennenex.license.es.MockLicense;
import io.zennenex.license.es.ZennenexLicense;

import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginInfo;
import org.elasticsearch.test.ESSingleNodeTestCase;

public class ZennenexPluginTests extends ESSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    public void testNodeLoadsThePlugin() {
        NodesInfoResponse info = client().admin().cluster().prepareNodesInfo().setPlugins(true).get();
        boolean loaded = false;
        for (PluginInfo plugin : info.getNodes().get(0).getPlugins().getPluginInfos()) {
            // Every listed plugin is checked, not just the first, since the node may list others
            // as well.
            loaded |= plugin.getClassname().equals(ZennenexTestPlugin.class.getName());
        }
        assertTrue(loaded);
        assertTrue(getInstanceFromNode(ZennenexLicense.class) instanceof MockLicense);
    }
}
