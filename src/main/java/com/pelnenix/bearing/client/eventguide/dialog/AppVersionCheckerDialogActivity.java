/*
 * Turns a version-check response into a dismissible or blocking dialog hosted by its own activity.
 * onCreate finishes at once when there is no response or the version is supported; otherwise it
 * builds the dialog, whose buttons and cancel listener end the activity, and onDestroy dismisses
 * the dialog if it is still showing. For an unsupported version finishAffinity also ends the
 * activities below this one in its task that share its affinity.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.startup.AppVersionCheckerResponse;
import com.pelnenix.util.CCLogger;

/**
 * Shows the version check's answer (extra "keyJsonResponse") as a dialog, over the screen below
 * it ("keyTransparentBackground" true) or on a plain background. A notice may be put off ("Not
 * now") and is shown once. An unsupported version cannot be dismissed: its only button opens the
 * download page and closes the app, which stays closed to use until it is updated.
 */
public class AppVersionCheckerDialogActivity extends FragmentActivity {

    private static final String TAG = AppVersionCheckerDialogActivity.class.getSimpleName();

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppVersionCheckerResponse response = getIntent().getParcelableExtra("keyJsonResponse");
        // A supported version needs no dialog, so the activity closes without showing anything.
        if (response == null || response.getStatus() == AppVersionCheckerResponse.Status.SUPPORTED) {
            finish();
            return;
        }
        // Defaults to true, so a caller that leaves the extra out lets the screen below show
        // through.
        boolean transparentBackground = getIntent().getBooleanExtra("keyTransparentBackground", true);
        getWindow().setBackgroundDrawable(new ColorDrawable(transparentBackground ? Color.TRANSPARENT : Color.WHITE));

        final boolean unsupported = response.getStatus() == AppVersionCheckerResponse.Status.UNSUPPORTED;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(response.getTitle())
                .setMessage(response.getMessage())
                .setCancelable(!unsupported)
                .setPositiveButton(R.string.app_version_checker_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openDownloadPage(response.getDownloadUrl());
                        // Ending the affinity's activities keeps the user from going back into the
                        // app; a notice closes only this activity.
                        if (unsupported) {
                            finishAffinity();
                        } else {
                            finish();
                        }
                    }
                });
        // Without this cancel listener, Back would close a notice but leave this empty activity on
        // screen.
        if (!unsupported) {
            builder.setNegativeButton(R.string.app_version_checker_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            // A notice is shown once.
            PreferencesHelper.setHasShownAppVersionCheckerNoticeDialog(true);
        }
        dialog = builder.create();
        // A touch outside does not close the dialog, so a notice closes only by Back or a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity when it ends some
        // way other than a button.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void openDownloadPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open the url the failure is only logged, and the click handler
            // still closes the activity.
            CCLogger.warn(TAG, "No app opens the download page " + url);
        }
    }
}
