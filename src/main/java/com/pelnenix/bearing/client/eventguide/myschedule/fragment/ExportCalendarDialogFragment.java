/*
 * Shows a yes/cancel dialog; yes runs export. When the hosting activity manages permissions,
 * export hands the calendar permission request and the colour to WriteCalendarPermissionDelegate.
 * Otherwise it starts ExportToCalendarAsync straight away. The colour is the action bar's when the
 * activity is an AViewController, else null.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.export.ExportToCalendarAsync;
import com.pelnenix.bearing.client.eventguide.myschedule.export.WriteCalendarPermissionDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;

/**
 * Asks whether to put My Schedule in a calendar on the device; yes asks for the calendar
 * permission (when the activity manages permissions) and then exports, in the theme's colour.
 */
public class ExportCalendarDialogFragment extends DialogFragment {

    private static final int CALENDAR_PERMISSION_REQUEST = 41;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancel button has no listener and only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.schedule_export_calendar_title)
                .setMessage(R.string.schedule_export_calendar_message)
                .setPositiveButton(R.string.menu_action_export, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        export();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void export() {
        FragmentActivity activity = getActivity();
        // The click can arrive after the fragment has left its activity; then nothing is exported.
        if (activity == null) {
            return;
        }
        // A null colour makes ExportToCalendarAsync fall back to the navigation bar colour.
        Integer backgroundColor = activity instanceof AViewController
                ? ((AViewController) activity).getActionBarBackgroundColor() : null;
        String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        // The delegate receives the same permissions and colour; the explanation string goes to
        // the permission manager along with the request.
        if (activity instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) activity).getPermissionManager().requestPermissions(CALENDAR_PERMISSION_REQUEST,
                    permissions, new WriteCalendarPermissionDelegate(activity, permissions, backgroundColor),
                    getString(R.string.schedule_export_calendar_permission_explanation));
        } else {
            // No permission request here: if calendar access is denied, ExportToCalendarAsync
            // catches the SecurityException and shows the failure toast.
            new ExportToCalendarAsync(activity, backgroundColor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
