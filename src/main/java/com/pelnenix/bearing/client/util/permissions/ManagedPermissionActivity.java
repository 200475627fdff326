package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for runtime permissions through its own PermissionManager, to which it hands
 * the permission results.
 */
public interface ManagedPermissionActivity {

    /**
     * The manager to which this screen hands its permission results.
     */
    PermissionManager getPermissionManager();
}
