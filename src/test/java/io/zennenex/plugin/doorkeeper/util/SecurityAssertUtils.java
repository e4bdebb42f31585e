/*
 * Static assertions that run a Runnable and require a given exception type through
 * ESTestCase.expectThrows, then check the exception. expectThrows fails the test when nothing is
 * thrown or another type is thrown.
 */
package io.zennenex.plugin.doorkeeper.util;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.rest.RestStatus;
import org.hamcrest.Matcher;

import static org.elasticsearch.test.ESTestCase.expectThrows;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;

/**
 * Assertions on the failures of the security checks.
 */
public class SecurityAssertUtils {

    /**
     * The failure must carry 403 FORBIDDEN and name both values, each in square brackets, in
     * either order. For action "get" and user "u", the message needs "[get]" and "[u]".
     */
    public static void assertThrowsAuthorizationException(Runnable runnable, String action, String user) {
        ElasticsearchSecurityException e = expectThrows(ElasticsearchSecurityException.class, runnable::run);
        assertThat(e.status(), equalTo(RestStatus.FORBIDDEN));
        assertThat(e.getMessage(), containsString("[" + action + "]"));
        assertThat(e.getMessage(), containsString("[" + user + "]"));
    }

    public static void assertThrowsIllegalStateException(Runnable runnable, Matcher<String> messageMatcher) {
        // The matcher sees only the message.
        assertThat(expectThrows(IllegalStateException.class, runnable::run).getMessage(), messageMatcher);
    }

    public static void assertThrowsIndexNotFoundException(Runnable runnable) {
        // Only the exception type is checked.
        expectThrows(IndexNotFoundException.class, runnable::run);
    }
}
