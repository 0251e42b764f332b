/*
 * Stand-in for the runtime-permission library's com.permission.RationaleListener: asked before
 * the system request when a permission was refused once.
 */
package com.permission;

public interface RationaleListener {

    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
