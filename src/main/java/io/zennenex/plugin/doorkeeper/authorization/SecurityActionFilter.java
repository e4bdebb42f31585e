/*
 * Gates every action before it runs: the filter asks AuthorizationService about the action name
 * and request, and only a grant lets the rest of the filter chain, and so the action itself, go
 * on. A refusal goes straight to the caller's listener.
 */
package io.zennenex.plugin.doorkeeper.authorization;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;

/**
 * Authorizes every action on the node that coordinates it, before anything else runs.
 */
public class SecurityActionFilter implements ActionFilter {

    private final AuthorizationService authorizationService;

    @Inject
    public SecurityActionFilter(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public int order() {
        // The lowest possible order sorts this filter ahead of every other action filter, so
        // nothing else runs before the check.
        return Integer.MIN_VALUE;
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action,
            Request request, ActionListener<Response> listener, ActionFilterChain<Request, Response> chain) {
        authorizationService.authorize(action, request,
                ActionListener.wrap(granted -> chain.proceed(task, action, request, listener), listener::onFailure));
    }
}
