/*
 * Shows one of three confirmation dialogs about the app's data center, chosen by the "type"
 * integer that newInstance stores in the fragment arguments. onCreateDialog picks the title,
 * message and button labels for that type. The shared click listener reads the same argument to
 * decide what a button does. Type 1 picks US or EU before login; type 2 logs out, switches and
 * returns to login; type 3 switches and reruns the directory search. onStart and onStop report the
 * dialog's visibility to the monitoring library's state monitor.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class DataCenterSwitchDialog
  extends DialogFragment
  implements TraceFieldInterface
{
  private DialogInterface.OnClickListener getOnClickListener()
  {
    return (dialogInterface, which) -> {
      // Clicks that arrive after the fragment has left its activity are ignored, since every
      // branch needs the activity.
      if (getActivity() == null) {
        return;
      }
      switch (getArguments().getInt("type"))
      {
      case 1: 
        // Positive means US and negative means EU. The login redirect below runs for either
        // button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
          PreferencesHelper.setSelectedAppDataCenter("us");
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          PreferencesHelper.setSelectedAppDataCenter("eu");
        }
        AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
        // A drawer is closed only on phones, and only when the host is an
        // EventDirectoryController.
        if ((!ApplicationDelegate.isTablet()) && (getActivity() instanceof EventDirectoryController)) {
          ((EventDirectoryController)getActivity()).closeDrawer();
        }
        break;
      case 2: 
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Kept in a local so the logout callback uses this activity rather than calling
          // getActivity() at whatever time the callback runs.
          FragmentActivity activity = getActivity();
          AuthenticationHelper.logOut(activity, () -> {
            PreferencesHelper.toggleDataCenter();
            // After the toggle, login is shown only when a network connection is available;
            // otherwise the user gets a connectivity dialog.
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
              AuthenticationHelper.redirectToLoginPage(activity, false, false);
              return;
            }
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
          });
          return;
        }
        // Cancel in types 2 and 3 does nothing beyond the dialog's own dismissal.
        break;
      case 3: 
        if (which == DialogInterface.BUTTON_POSITIVE) {
          PreferencesHelper.toggleDataCenter();
          // The search is rerun only when the host is the event directory, so the results come
          // from the newly selected data center.
          if (getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController)getActivity()).submitSearch();
            return;
          }
        }
        break;
      default: 
        return;
      }
    };
  }
  
  public static DataCenterSwitchDialog newInstance(int type)
  {
    DataCenterSwitchDialog dialog = new DataCenterSwitchDialog();
    Bundle arguments = new Bundle();
    // Kept in the arguments so the type is available again when the framework recreates the
    // fragment.
    arguments.putInt("type", type);
    dialog.setArguments(arguments);
    return dialog;
  }
  
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    int type = getArguments().getInt("type");
    String message = null;
    String title = null;
    String positiveText = null;
    String negativeText = null;
    switch (type)
    {
    case 1: 
      title = getString(R.string.data_center_planner_login_dialog_title);
      message = getString(R.string.data_center_planner_login_dialog_message);
      positiveText = getString(R.string.data_center_planner_login_dialog_us_button);
      negativeText = getString(R.string.data_center_planner_login_dialog_eu_button);
      break;
    case 2: 
      title = getString(R.string.data_center_planner_switch_dialog_title);
      message = getString(R.string.data_center_planner_switch_dialog_message);
      positiveText = getString(R.string.universal_switch);
      negativeText = getString(R.string.universal_cancel);
      break;
    case 3: 
      title = getString(R.string.data_center_attendee_switch_dialog_title);
      // The message names the destination. With "us" selected it shows the EU message; with any
      // other value, including null, it shows the US message.
      message = getString("us".equals(PreferencesHelper.getSelectedAppDataCenter())
          ? R.string.data_center_attendee_switch_dialog_to_eu_message
          : R.string.data_center_attendee_switch_dialog_to_us_message);
      positiveText = getString(R.string.universal_switch);
      negativeText = getString(R.string.universal_cancel);
    }
    // For a type other than 1 to 3, all four texts stay null and the listener ignores clicks.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title).setMessage(message).setPositiveButton(positiveText, getOnClickListener()).setNegativeButton(negativeText, getOnClickListener());
    return builder.create();
  }
  
  public void onStart()
  {
    super.onStart();
    ApplicationStateMonitor.getInstance().activityStarted();
  }
  
  public void onStop()
  {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }

  public void _nr_setTrace(Trace trace) {}
}
