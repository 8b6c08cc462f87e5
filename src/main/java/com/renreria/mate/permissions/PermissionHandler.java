package com.renreria.mate.permissions;

/**
 * Starts the system request for a set of permissions that are not held yet (Permissions.startAction)
 * and hands the result back to it.
 */
public interface PermissionHandler {
    void requestPermission(Permissions permissions);
}
