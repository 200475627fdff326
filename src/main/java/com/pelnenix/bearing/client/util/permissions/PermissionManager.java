/*
 * Tracks runtime permission requests for one activity. requestPermissions keeps only the
 * permissions not yet granted and stores the delegate in the TaskStore under the caller's id. It
 * then asks the system at once, asks after an explanation dialog's positive click, or calls
 * onPermissionGranted straight away when nothing is missing. The activity must pass its
 * onRequestPermissionsResult calls here; the id doubles as the request code, and the answer is
 * classified as full, partial or denied and sent through the TaskStore.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.PermissionExplanationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    private TaskStore taskStore;
    private FragmentActivity activity;
    private PermissionHandler permissionHandler;

    public PermissionManager(FragmentActivity activity) {
        this.activity = activity;
        this.taskStore = new TaskStoreImpl();
        this.permissionHandler = new PermissionHandlerImpl();
    }

    public void requestPermission(int localPermissionId, String permission, PermissionDelegate delegate) {
        requestPermission(localPermissionId, permission, delegate, null);
    }

    public void requestPermission(int localPermissionId, String permission, PermissionDelegate delegate, String explanation) {
        requestPermissions(localPermissionId, new String[]{permission}, delegate, explanation);
    }

    public void requestPermissions(final int localPermissionId, final String[] permissions, PermissionDelegate delegate, String explanation) {


        final List<String> tempPermissions = new ArrayList<>();

        for (String tempPermission : permissions) {
            if (permissionHandler.hasPermission(activity, tempPermission) != PackageManager.PERMISSION_GRANTED) {
                tempPermissions.add(tempPermission);
            }
        }

        // The task is stored even when nothing is missing, so the immediate-grant branch below can
        // find the delegate through the store.
        taskStore.addPermissionTask(localPermissionId, delegate, tempPermissions);

        /**
         * if user has not given the permission, use permissionHandler to request it
         */
        if (tempPermissions.size() > 0) {
            if (TextUtils.isEmpty(explanation)) {
                // localPermissionId is the request code, which is how onRequestPermissionsResult
                // finds this task again.
                permissionHandler.requestPermissions(activity, tempPermissions.toArray(new String[tempPermissions.size()]), localPermissionId);
            } else {
                AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        permissionHandler.requestPermissions(activity, tempPermissions.toArray(new String[tempPermissions.size()]), localPermissionId);
                    }
                };
                // The system request is made only from doPositiveClick, so the delegate hears
                // nothing until the user continues. The fragment tag ends with the id, giving each
                // id its own tag.
                PermissionExplanationDialog dialog = PermissionExplanationDialog.buildPermissionDialog(explanation, activity.getString(R.string.universal_continue), listener, true);

                if (dialog != null) {
                    dialog.show(activity.getSupportFragmentManager(), getClass().getName() + localPermissionId);
                }
            }
        } else {

            /**
             * all permissions are already granted, notify the registered delegate directly
             */
            if (taskStore.hasPermission(localPermissionId)) {
                taskStore.get(localPermissionId).onPermissionGranted();
            }

        }
    }

    /**
     * Evaluates the results from onRequestPermissionsResult and reports them to the stored task.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {


        /**
         * taskstore will have a task if the delegate is a delegate that we should be using.
         * the evaluation is posted to the message queue.
         */
        if (taskStore.hasPermission(requestCode) && taskStore.get(requestCode) != null) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {


                    Map<String, Integer> resultLookup = new HashMap<String, Integer>();

                    // grantResults and permissions are paired by index. An empty grantResults
                    // leaves the map empty, so every requested permission is then looked up below.
                    if (grantResults.length > 0) {
                        for (int i = 0; i < grantResults.length; i++) {
                            int result = grantResults[i];
                            String perm = permissions[i];
                            resultLookup.put(perm, result);
                        }
                    }

                    // Example: camera and microphone are requested, camera is granted and
                    // microphone denied. wholesomeGrant becomes false and partialGrant true, so
                    // the partial callback gets both entries. If the requested list is empty, the
                    // loop never runs and the result counts as a full grant.
                    boolean wholesomeGrant = true;
                    boolean partialGrant = false;

                    for (String perm : taskStore.getRequestedPermissions()) {

                        if (!resultLookup.containsKey(perm)) {
                            // Permissions missing from the result take their current grant state
                            resultLookup.put(perm, permissionHandler.hasPermission(activity, perm));
                        }

                        if (resultLookup.get(perm) != PackageManager.PERMISSION_GRANTED) {
                            wholesomeGrant = false;
                        } else {
                            partialGrant = true;
                        }
                    }

                    if (wholesomeGrant) {
                        // Permission granted fully, calling success callback.
                        taskStore.onPermissionGranted(requestCode);
                    } else if (!wholesomeGrant && partialGrant) {
                        // Some of the permissions granted, call the partial permissions callback
                        taskStore.onPermissionPartialGranted(requestCode, resultLookup);
                    } else {
                        taskStore.onPermissionDenied(requestCode);
                    }

                }
            };

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. The evaluation then runs there after the current message.
            new Handler().post(runnable);
        }
    }
}
