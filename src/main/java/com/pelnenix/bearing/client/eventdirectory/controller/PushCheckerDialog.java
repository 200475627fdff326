/*
 * Asks about enabling push notifications only when the device has no push registration, stores the
 * answer through NotificationSyncHelper, and then runs the callback. setCallback must be called
 * before checkForPush for the callback to run, since the already-registered path finishes at once.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

// Shows a dialog that suggests enabling push notifications when the device has not registered for push,
// then runs the optional callback once the user has answered.
public class PushCheckerDialog extends AlertDialogFragment.DialogOnClickListener  {

    private FragmentActivity activity;
    /**
     * Fragment manager tag under which the dialog is shown.
     */
    protected static String PUSH_CHECKER_DIALOG_TAG = "push_checker_dialog_tag";
    private Runnable callback;

    public PushCheckerDialog(FragmentActivity activity) {
        this.activity = activity;
    }

    public void checkForPush() {
        if (!NotificationSyncHelper.hasRegisteredForPush()) {
            showRegisterForPushDialog();
        } else {
            // Already registered: no dialog is shown and the callback runs at once.
            onFinish();
        }
    }


    private void showRegisterForPushDialog(){
        final Context C = ApplicationDelegate.getContext();
        String title = C.getString(R.string.directory_push_notification_setting_title, activity.getString(R.string.app_display_name));

        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setDelegate(this);
        // Not cancelable, so the dialog ends only through its two buttons, and each of them runs
        // the callback.
        fragment.setCancelable(false);
        fragment.setArguments(title,
                C.getString(R.string.directory_push_notification_setting_message, C.getString(R.string.app_display_name)),
                C.getString(R.string.universal_ok),
                C.getString(R.string.universal_cancel));

        // When the activity is finishing the dialog is not shown, so neither button fires and the
        // callback does not run.
        if(!activity.isFinishing()){
            fragment.show(activity.getSupportFragmentManager(), PUSH_CHECKER_DIALOG_TAG);
        }
    }

    @Override
    public void doPositiveClick(AlertDialogFragment dialog) {
        NotificationSyncHelper.enablePushNotifications(true);
        onFinish();
    }
    @Override
    public void doNegativeClick(AlertDialogFragment dialog) {
        NotificationSyncHelper.enablePushNotifications(false);
        onFinish();
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * A null callback is allowed and skipped.
     */
    private void onFinish(){
        if (callback != null) {
            callback.run();
        }
    }
}
