/*
 * Reads and writes the acting user as a single ThreadContext header, which the HTTP transport sets
 * per request and the transport interceptor strips for internal actions. Writes go through
 * putHeader, so a user can be set only once per context; callers that may already find one use
 * putAuthUserIfNonExist.
 */
package io.zennenex.plugin.doorkeeper.context;

import java.util.Map;

import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;

/**
 * The user a request runs as. It lives in the ThreadContext as a header, so it follows the
 * request to other threads and, over the transport, to the shard-level requests on other nodes.
 * The system user is the node itself.
 */
public class SecurityContext extends AbstractComponent {

    public static final String AUTH_USER_HEADER = "_doorkeeper_auth_user";

    private final String systemUser;
    private final Map<String, Object> extras;
    private final ThreadContext threadContext;

    public SecurityContext(Settings settings, String systemUser, Map<String, Object> extras, ThreadContext threadContext) {
        super(settings);
        this.systemUser = systemUser;
        this.extras = extras;
        this.threadContext = threadContext;
    }

    /**
     * Returns the constructor's map itself, not a copy, so every holder of this context sees the
     * same entries.
     */
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Null when nothing has put a user into the current context.
     */
    public String getAuthUser() {
        return threadContext.getHeader(AUTH_USER_HEADER);
    }

    /**
     * Throws IllegalArgumentException when the context already holds a user.
     */
    public void putAuthUser(String user) {
        threadContext.putHeader(AUTH_USER_HEADER, user);
    }

    /**
     * Checks before putting, so an existing user, system or not, is kept and no exception is
     * thrown.
     */
    public void putAuthUserIfNonExist(String user) {
        if (getAuthUser() == null) {
            putAuthUser(user);
        }
    }

    /**
     * Follows the same once-per-context rule as putAuthUser: it fails if any user is already
     * present.
     */
    public void putSystemUser() {
        putAuthUser(systemUser);
    }

    public boolean isSystemUser(String user) {
        // A null user gives false rather than an error, because equals is called on the configured
        // system name.
        return systemUser.equals(user);
    }
}
