package io.zennenex.plugin;

import io.zennenex.license.es.LicenseModule;
import io.zennenex.trace.TraceManager;
import io.zennenex.trace.TraceTransportInterceptor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * The one Elasticsearch plugin of the Zennenex extensions: every part registers through it.
 */
public class ZennenexPlugin extends Plugin implements NetworkPlugin {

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

    /**
     * The node's cluster service, which knows the local node that transport tracing records.
     */
    private final SetOnce<ClusterService> clusterService = new SetOnce<>();

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry) {
        this.clusterService.set(clusterService);
        return Collections.emptyList();
    }

    /**
     * Transport tracing: the span log receiver, once per JVM, and the interceptor that traces the
     * node's transport requests.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(ThreadContext threadContext) {
        TraceManager.initializeTraceManager();
        return Collections.singletonList(new TraceTransportInterceptor(threadContext,
            () -> clusterService.get() == null ? null : clusterService.get().state().nodes().getLocalNode()));
    }
}
