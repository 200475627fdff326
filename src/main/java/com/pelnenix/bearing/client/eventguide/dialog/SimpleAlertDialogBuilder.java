/*
 * Static helpers that build and at once show a platform AlertDialog from string resource ids, with
 * a single positive button. Each helper returns without showing anything when the context is null,
 * and the offline notice is the titled helper called with fixed resources.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelnenix.bearing.R;

/**
 * Shows the app's simple one-button alerts.
 */
public final class SimpleAlertDialogBuilder {

    /**
     * The constructor is private, so the class is only used through its static methods.
     */
    private SimpleAlertDialogBuilder() {
    }

    /** Tells the user they are offline and to check their connection. */
    public static void showCheckConnectivityDialog(Context context) {
        showSingleButtonDialog(context, R.string.universal_device_offline_header, R.string.universal_check_connectivity, R.string.universal_ok);
    }

    public static void showSingleButtonDialog(Context context, int titleResId, int messageResId, int buttonResId) {
        if (context == null) {
            return;
        }
        // A null listener on the positive button means a tap just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(buttonResId, null)
                .show();
    }

    /**
     * Same as showSingleButtonDialog but with no title, and the given listener, which may be null,
     * is called on the button tap.
     */
    public static void showSingleButtonDialogWithoutTitle(Context context, int messageResId, int buttonResId, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(buttonResId, listener)
                .show();
    }
}
