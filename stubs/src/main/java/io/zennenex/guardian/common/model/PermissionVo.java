/*
 * Stand-in for the Guardian client library's permission value (Guardian is the vendor's sign-in
 * and authorization service, which cannot be had): an action on a data source path of a component.
 */
package io.zennenex.guardian.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PermissionVo {

    private final String component;
    private final List<String> path;
    private final String action;

    public PermissionVo(String component, List<String> path, String action) {
        this.component = component;
        this.path = new ArrayList<>(path);
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermissionVo)) {
            return false;
        }
        PermissionVo other = (PermissionVo) o;
        return component.equals(other.component) && path.equals(other.path) && action.equals(other.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, path, action);
    }

    @Override
    public String toString() {
        return component + ":" + String.join("/", path) + ":" + action;
    }
}
