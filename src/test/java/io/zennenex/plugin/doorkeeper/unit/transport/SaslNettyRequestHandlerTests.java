/*
 * Checks which user SaslNettyRequestHandler leaves in the SecurityContext for a request that
 * arrives over a channel. channelOf builds a mocked channel whose pipeline returns a SaslHandler
 * holding a chosen engine, under the name "guard". A request over a user channel runs as that
 * channel's user. A request over a node channel keeps the user the context already carries. A
 * clash with a different user fails and is audited.
 */
package io.zennenex.plugin.doorkeeper.unit.transport;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock.MockSaslEngine;
import io.zennenex.plugin.doorkeeper.integration.framework.thirdparty.mock.MockSaslEngineFactory;
import io.zennenex.plugin.doorkeeper.thirdparty.iface.SaslEngine;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel.SaslHandler;
import io.zennenex.plugin.doorkeeper.transport.netty3.handler.request.SaslNettyRequestHandler;

import java.util.Collections;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.test.ESTestCase;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;

import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

/**
 * Which user a request received over an authenticated channel runs as.
 */
public class SaslNettyRequestHandlerTests extends ESTestCase {

    private final ThreadContext threadContext = new ThreadContext(Settings.EMPTY);
    private final SecurityContext securityContext = new SecurityContext(Settings.EMPTY, "es", Collections.emptyMap(), threadContext);
    private final AuditTrailService auditTrailService = mock(AuditTrailService.class);
    /**
     * Shares the mocked audit trail, so tests can verify audit calls or rule them out.
     */
    private final SaslNettyRequestHandler handler = new SaslNettyRequestHandler(auditTrailService);

    /**
     * A channel whose server engine authenticated "alice".
     */
    private static Channel aliceChannel() {
        return channelOf(new MockSaslEngine(false) {
            @Override
            public String getAuthUser() {
                return "alice";
            }
        });
    }

    /**
     * A channel from another node: the mock server engine reports the system user "es".
     */
    private static Channel nodeChannel() {
        return channelOf(new MockSaslEngineFactory().getNewSaslEngine(false));
    }

    private static Channel channelOf(SaslEngine engine) {
        // A null audit trail, since this handler is never part of a live pipeline and is only
        // returned by the mock.
        SaslHandler guard = new SaslHandler(engine, null, "default");
        ChannelPipeline pipeline = mock(ChannelPipeline.class);
        // Mockito returns null for any other name, so the tests pass only if the handler asks for
        // exactly "guard".
        when(pipeline.get("guard")).thenReturn(guard);
        Channel channel = mock(Channel.class);
        when(channel.getPipeline()).thenReturn(pipeline);
        return channel;
    }

    private void receive(Channel channel) {
        // Only the context and the channel change between tests; the other arguments stay fixed.
        handler.messageReceived(securityContext, channel, "default", null, 1, 0, Version.CURRENT, null, (byte) 0);
    }

    public void testRequestRunsAsTheChannelUser() {
        receive(aliceChannel());
        assertEquals("alice", securityContext.getAuthUser());
    }

    public void testSystemUserActsForTheCarriedUser() {
        // The node's system user may act for the user already in the context, and nothing is
        // audited.
        securityContext.putAuthUser("alice");
        receive(nodeChannel());
        assertEquals("alice", securityContext.getAuthUser());
        verifyZeroInteractions(auditTrailService);
    }

    public void testOtherUsersCannotActForAnother() {
        // A context user that differs from the channel's own user must make the request fail and
        // be reported as tampering under the channel's user.
        securityContext.putAuthUser("bob");
        expectThrows(ElasticsearchSecurityException.class, () -> receive(aliceChannel()));
        verify(auditTrailService).tamperedRequest(eq("alice"), anyString(), anyString());
    }
}
