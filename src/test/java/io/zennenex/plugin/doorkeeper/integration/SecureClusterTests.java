/*
 * Runs two data nodes with security on and with the security-netty3 transport and HTTP layers. It
 * checks node-to-node traffic, per-user index access over transport and HTTP, the IP filter on an
 * extra transport profile, and the audit line each event writes. nodeSettings writes the user file
 * and the filter file once and points both nodes at them. A log appender added around each test
 * collects the audit trail's messages, which assertAudited searches. The cluster lives for the
 * whole suite, so the same two nodes serve every test.
 */
package io.zennenex.plugin.doorkeeper.integration;

import io.zennenex.plugin.ZennenexTestPlugin;
import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.context.SecurityContext;
import io.zennenex.plugin.doorkeeper.transport.netty3.SecurityNetty3Transport;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.test.MockLogAppender;
import org.elasticsearch.transport.Transport;
import org.junit.After;
import org.junit.Before;

import static org.elasticsearch.test.hamcrest.ElasticsearchAssertions.assertHitCount;

/**
 * Two nodes with security on, talking over the security-netty3 transports, users from the
 * Guardian stand-in: alice holds ALL on "logs", bob on "secret".
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.SUITE, numDataNodes = 2, numClientNodes = 0,
        transportClientRatio = 0, supportsDedicatedMasters = false)
public class SecureClusterTests extends ESIntegTestCase {

    /**
     * Static and set by the first nodeSettings call, so both nodes read the same files for the
     * rest of the suite.
     */
    private static Path configDir;
    private final Logger auditLogger = Loggers.getLogger(AuditTrailService.class);
    /**
     * A thread-safe list, since node threads may append audit messages while the test thread reads
     * them.
     */
    private final List<String> auditLines = new CopyOnWriteArrayList<>();
    private MockLogAppender appender;

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        return Collections.singletonList(ZennenexTestPlugin.class);
    }

    @Override
    protected boolean addMockTransportService() {
        // Keeps the configured security transport in place; the first test asserts that the node's
        // Transport is a SecurityNetty3Transport.
        return false;
    }

    @Override
    protected Settings nodeSettings(int nodeOrdinal) {
        if (configDir == null) {
            configDir = createTempDir();
            try {
                // The user alice may do everything on index logs and bob on index secret. The
                // passwords are the ones the HTTP test sends.
                Files.write(configDir.resolve("guardian-site.xml"), Arrays.asList(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                        "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">",
                        "<properties>",
                        "<entry key=\"user.alice\">alice-pw</entry>",
                        "<entry key=\"grant.alice\">INDEX/logs:ALL</entry>",
                        "<entry key=\"user.bob\">bob-pw</entry>",
                        "<entry key=\"grant.bob\">INDEX/secret:ALL</entry>",
                        "</properties>"), StandardCharsets.UTF_8);
                Files.write(configDir.resolve("ip.filter.rules"), Collections.singletonList("deny client 127.0.0.1"),
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Turned into an error so that a failed write stops the test instead of starting
                // nodes without their files.
                throw new AssertionError(e);
            }
        }
        // Every node gets the same security settings. The client profile takes a port range so
        // that a free port is found, and the IP filter test reads its bound address back.
        return Settings.builder().put(super.nodeSettings(nodeOrdinal))
                .put("security.enable", true)
                .put("transport.type", "security-netty3")
                .put("http.type", "security-netty3")
                .put("http.enabled", true)
                .put("network.host", "127.0.0.1")
                .put("guardian.config.file", configDir.resolve("guardian-site.xml"))
                .put("ip.filter.config.file", configDir.resolve("ip.filter.rules"))
                .put("transport.filter.enable", true)
                .put("transport.profiles.client.port", "19500-19600")
                .put("audit.enable", true)
                .build();
    }

    @Before
    public void captureAudit() throws Exception {
        // Only the formatted message is kept, since that is the text the audit lines are matched
        // against.
        appender = new MockLogAppender() {
            @Override
            public void append(LogEvent event) {
                auditLines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Added before each test and removed after it, so the appender does not keep collecting
        // lines once its test is over.
        Loggers.addAppender(auditLogger, appender);
    }

    @After
    public void stopCapture() {
        Loggers.removeAppender(auditLogger, appender);
        appender.stop();
    }

    private void assertAudited(String line) throws Exception {
        // assertBusy retries because the audit line may be written after the client call returns.
        // A prefix match is used because the line goes on past the action.
        assertBusy(() -> assertTrue(auditLines.toString(), auditLines.stream().anyMatch(l -> l.startsWith(line))));
    }

    private Client clientAs(String node, String user) {
        // Every request from the returned client carries the user name in SecurityContext's user
        // header, so the nodes see it as a request from that user.
        return client(node).filterWithHeader(Collections.singletonMap(SecurityContext.AUTH_USER_HEADER, user));
    }

    public void testNodesFormAClusterOverSasl() {
        String[] nodes = internalCluster().getNodeNames();
        assertEquals(2, client().admin().cluster().prepareState().get().getState().nodes().getSize());
        assertTrue(internalCluster().getInstance(Transport.class, nodes[0]) instanceof SecurityNetty3Transport);
        // The document is written through one node with an immediate refresh and searched through
        // the other, so both the write and the search must cross the security transport.
        client(nodes[0]).prepareIndex("docs", "doc", "1").setSource("field", "value").setRefreshPolicy("true").get();
        ensureGreen("docs");
        assertHitCount(client(nodes[1]).prepareSearch("docs").get(), 1);
    }

    public void testUsersReachOnlyTheirIndices() throws Exception {
        String[] nodes = internalCluster().getNodeNames();
        // Both indices are created without a user header; only the later per-user calls are
        // checked against the grants.
        createIndex("logs", "secret");
        clientAs(nodes[0], "alice").prepareIndex("logs", "doc", "1").setSource("message", "up").setRefreshPolicy("true").get();
        ensureGreen("logs", "secret");

        assertHitCount(clientAs(nodes[1], "alice").prepareSearch("logs").get(), 1);
        // A search on secret as alice must fail with 403. Both the granted search above and this
        // denial must then appear in the audit trail.
        ElasticsearchSecurityException e = expectThrows(ElasticsearchSecurityException.class,
                () -> clientAs(nodes[0], "alice").prepareSearch("secret").get());
        assertEquals(RestStatus.FORBIDDEN, e.status());
        assertAudited("[access_granted] user [alice], action [indices:data/read/search]");
        assertAudited("[access_denied] user [alice], action [indices:data/read/search]");
    }

    public void testWritesCreateOnlyTheIndicesTheUserHolds() {
        String[] nodes = internalCluster().getNodeNames();
        clientAs(nodes[0], "alice").prepareIndex("logs", "doc", "1").setSource("message", "up").setRefreshPolicy("true").get();
        assertHitCount(clientAs(nodes[1], "alice").prepareSearch("logs").get(), 1);
        // Writing to an index alice has no grant for is refused, and the existence check below
        // shows the index was not created automatically.
        ElasticsearchSecurityException e = expectThrows(ElasticsearchSecurityException.class,
                () -> clientAs(nodes[0], "alice").prepareIndex("nope", "doc", "1").setSource("message", "up").get());
        assertEquals(RestStatus.FORBIDDEN, e.status());
        assertFalse(client().admin().indices().prepareExists("nope").get().isExists());
    }

    public void testHttpUsersAuthenticateWithBasicCredentials() throws Exception {
        createIndex("logs", "secret");
        ensureGreen("logs", "secret");
        // The HTTP address comes from whichever node the cluster returns. The credentials passed
        // below take the form user:password.
        InetSocketAddress http = ((InetSocketTransportAddress) internalCluster().getInstance(HttpServerTransport.class)
                .boundAddress().publishAddress()).address();
        // 200 with a grant, 403 for an index without one, 401 for a wrong password and 401 with no
        // credentials at all. The audit check expects an authentication failure for alice.
        assertEquals(200, httpGet(http, "/logs/_search", "alice:alice-pw"));
        assertEquals(403, httpGet(http, "/secret/_search", "alice:alice-pw"));
        assertEquals(401, httpGet(http, "/logs/_search", "alice:wrong"));
        assertEquals(401, httpGet(http, "/logs/_search", null));
        assertAudited("[authentication_failed] user [alice], action [GET /logs/_search]");
    }

    public void testIpFilterRefusesLoopbackOnTheClientProfile() throws Exception {
        // The address of the client profile. The test connects from loopback, which the filter
        // rule refuses.
        InetSocketAddress profile = ((InetSocketTransportAddress) internalCluster().getInstance(Transport.class)
                .profileBoundAddresses().get("client").publishAddress()).address();
        try (Socket socket = new Socket(profile.getAddress(), profile.getPort())) {
            // The read timeout stops the test from hanging if the node never closes the socket. A
            // read of -1 means the node closed the connection before sending any byte.
            socket.setSoTimeout(10000);
            assertEquals(-1, socket.getInputStream().read());
        }
        // A refused connection has no user, so the audit line shows user null and the profile name
        // as its action.
        assertAudited("[connection_denied] user [null], action [client]");
    }

    /**
     * Returns only the status code: HttpURLConnection reports 401 and 403 through getResponseCode
     * without throwing.
     */
    private static int httpGet(InetSocketAddress address, String path, String credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", address.getHostString(), address.getPort(), path)
                .openConnection();
        if (credentials != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return connection.getResponseCode();
        } finally {
            // On an error status the body sits in the error stream, which is closed before
            // disconnecting; on success getErrorStream returns null.
            InputStream body = connection.getErrorStream();
            if (body != null) {
                body.close();
            }
            connection.disconnect();
        }
    }
}
