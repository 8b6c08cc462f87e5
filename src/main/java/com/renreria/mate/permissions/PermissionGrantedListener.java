package com.renreria.mate.permissions;

/**
 * Told once the permissions of a Permissions set are held.
 */
public interface PermissionGrantedListener {
    void onGranted();
}
