/*
 * Shows an alert telling the user their access was revoked; its only button logs them out, through
 * the hosting GuideActivity when there is one and otherwise through AuthenticationHelper. onStart
 * and onStop report the dialog's visibility to the agent's ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.Trace;

@Instrumented
public class AccessRevokedDialog extends DialogFragment implements TraceFieldInterface {

    public static final String FRAGMENT_TAG = "AccessRevokedDialog";

    @Trace
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The host activity is checked when the button is clicked, not when the dialog is created,
        // so the logout path matches whichever activity holds the dialog at that moment.
        builder.setPositiveButton(R.string.universal_ok, (dialog, which) -> {
            // Log out through the guide activity when possible, otherwise do the generic logout
            if (getActivity() instanceof GuideActivity) {
                // navigate to home and log out
                ((GuideActivity) getActivity()).logOut();
            } else {
                AuthenticationHelper.logOut(null, null);
            }
        });
        builder.setTitle(R.string.user_revoked_access_alert_title);
        builder.setMessage(R.string.user_revoked_access_alert_message);
        // With cancelling off, back presses and outside touches cannot dismiss the dialog, so the
        // OK button and its logout are the only way out.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationStateMonitor.getInstance().activityStopped();
    }

    public void _nr_setTrace(com.newrelic.agent.android.tracing.Trace trace) {}
}
