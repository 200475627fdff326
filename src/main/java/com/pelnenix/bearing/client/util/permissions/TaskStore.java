package com.pelnenix.bearing.client.util.permissions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The permission requests a {@link PermissionManager} is waiting on, each kept under the id the
 * caller gave it, with its delegate and the permissions it asked for.
 */
interface TaskStore {

    /** Keeps the request; an earlier one under the same id is replaced. */
    void addPermissionTask(int id, PermissionDelegate delegate, List<String> permissions);

    /** Whether a request is kept under the id. */
    boolean hasPermission(int id);

    /** The delegate of the request kept under the id, or null. */
    PermissionDelegate get(int id);

    /** The permissions that the requests kept here asked for. */
    Collection<String> getRequestedPermissions();

    /** The three outcomes: each tells the request's delegate and forgets the request. */
    void onPermissionGranted(int id);

    /**
     * Some of the permissions were granted; permissionResults maps permissions to their grant
     * results.
     */
    void onPermissionPartialGranted(int id, Map<String, Integer> permissionResults);

    /**
     * None of the permissions were granted.
     */
    void onPermissionDenied(int id);
}
