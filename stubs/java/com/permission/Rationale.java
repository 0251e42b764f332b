/*
 * Stand-in for the runtime-permission library's com.permission.Rationale: handed to a
 * RationaleListener; resume() goes on with the system request.
 */
package com.permission;

public interface Rationale {

    void resume();
}
