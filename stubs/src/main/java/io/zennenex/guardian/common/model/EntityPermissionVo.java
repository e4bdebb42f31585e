/*
 * Stand-in for the Guardian client library's grant value (Guardian is the vendor's sign-in and
 * authorization service, which cannot be had): a permission given to a user.
 */
package io.zennenex.guardian.common.model;

public class EntityPermissionVo {

    private final String user;
    private final PermissionVo permission;

    private EntityPermissionVo(String user, PermissionVo permission) {
        this.user = user;
        this.permission = permission;
    }

    public static EntityPermissionVo UserPerm(String user, PermissionVo permission) {
        return new EntityPermissionVo(user, permission);
    }

    public String getUser() {
        return user;
    }

    public PermissionVo getPermission() {
        return permission;
    }
}
