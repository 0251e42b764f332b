/*
 * Stand-in for the runtime-permission library's com.permission.PermissionListener (a repackaged
 * library that no registry serves): the result of AndPermission's request.
 */
package com.permission;

import java.util.List;

public interface PermissionListener {

    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
