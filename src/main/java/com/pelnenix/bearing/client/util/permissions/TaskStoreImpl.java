/*
 * Holds waiting permission requests in a SparseArray keyed by the caller's id. addPermissionTask
 * stores a request, and the query methods read the stored requests without changing them. Each
 * outcome method removes its request through take before calling the delegate, so a request is
 * answered at most once.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the waiting permission requests in memory, for the life of their PermissionManager.
 */
class TaskStoreImpl implements TaskStore {

    private static class Task {
        final PermissionDelegate delegate;
        final List<String> permissions;

        Task(PermissionDelegate delegate, List<String> permissions) {
            this.delegate = delegate;
            this.permissions = permissions;
        }
    }

    /**
     * At most one task per id; a put under an existing id replaces it.
     */
    private final SparseArray<Task> tasks = new SparseArray<Task>();

    @Override
    public void addPermissionTask(int id, PermissionDelegate delegate, List<String> permissions) {
        // The list is copied, so later changes to the caller's list do not reach the store; null
        // is kept as an empty list.
        tasks.put(id, new Task(delegate, permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions)));
    }

    @Override
    public boolean hasPermission(int id) {
        return tasks.get(id) != null;
    }

    @Override
    public PermissionDelegate get(int id) {
        Task task = tasks.get(id);
        return task == null ? null : task.delegate;
    }

    @Override
    public Collection<String> getRequestedPermissions() {
        // A LinkedHashSet drops duplicates across tasks in first-seen order: tasks 1 [CAMERA] and
        // 2 [CAMERA, LOCATION] give [CAMERA, LOCATION].
        Set<String> permissions = new LinkedHashSet<String>();
        for (int i = 0; i < tasks.size(); i++) {
            permissions.addAll(tasks.valueAt(i).permissions);
        }
        return permissions;
    }

    @Override
    public void onPermissionGranted(int id) {
        // An unknown or already answered id yields null, so a repeated result makes no callback.
        PermissionDelegate delegate = take(id);
        if (delegate != null) {
            delegate.onPermissionGranted();
        }
    }

    @Override
    public void onPermissionPartialGranted(int id, Map<String, Integer> permissionResults) {
        PermissionDelegate delegate = take(id);
        if (delegate != null) {
            delegate.onPermissionPartialGranted(permissionResults);
        }
    }

    @Override
    public void onPermissionDenied(int id) {
        PermissionDelegate delegate = take(id);
        if (delegate != null) {
            delegate.onPermissionDenied();
        }
    }

    /** The request's delegate; the request is forgotten, its answer has come. */
    private PermissionDelegate take(int id) {
        Task task = tasks.get(id);
        // Removing an id that is absent does nothing.
        tasks.remove(id);
        return task == null ? null : task.delegate;
    }
}
