/*
 * Shows a list dialog after a QR scan and runs the action whose label the user taps, then closes
 * the hosting activity. The scanned text and the labels arrive as fragment arguments. "Add as
 * Contact" parses a MECARD into a Contact, saves it unless one with the same display e-mail
 * exists, and returns to the event guide with that contact's nx URL. "Follow Link" opens the
 * scanned text as a web or nx URL, and "Cancel" restarts the scanner for the active event. onStart
 * and onStop report lifecycle changes to the monitoring agent's ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class PostScanDialogFragment extends DialogFragment implements TraceFieldInterface
{
    private static final String TAG = PostScanDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be set with the "scanResult" and "dialogItems" keys before the dialog is
        // created, or getArguments() is null and this throws.
        final String scanResult = getArguments().getString("scanResult");
        // The same array is both shown as the dialog rows and matched by text in the click
        // handler, so the label strings passed in decide which action runs.
        final String[] items = (String[]) getArguments().get("dialogItems");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(items, new DialogInterface.OnClickListener()
                 {
                     public void onClick(DialogInterface dialog, int which)
                     {
                         if (items != null)
                         {
                             // Labels are matched by exact text, so they must equal these
                             // literals. Any other label runs no action here but still finishes
                             // the activity below.
                             switch (items[which])
                             {
                                 case "Add as Contact":
                                     addAsContact(scanResult, getActivity());
                                     break;
                                 case "Follow Link":
                                     if (!TextUtils.isEmpty(scanResult))
                                     {
                                         IntentBuilder intentBuilder = new IntentBuilder();
                                         // Only http and https go through buildIntentFromUrl. Any
                                         // other scheme is treated as an nx URL and opened through
                                         // the base activity intent.
                                         if (URLUtil.isHttpUrl(scanResult) || URLUtil
                                             .isHttpsUrl(scanResult))
                                         {
                                             try
                                             {
                                                 // If the builder throws NullIntentException, nothing
                                                 // is started, but the details toast still shows and
                                                 // the activity still finishes.
                                                 startActivity(intentBuilder
                                                                   .buildIntentFromUrl(
                                                                       getActivity(),
                                                                       scanResult));
                                             }
                                             catch (NullIntentException e)
                                             {
                                                 //do nothing
                                             }
                                         }
                                         else
                                         {
                                             startActivity(
                                                 intentBuilder
                                                     .buildBaseActivityIntentFromNxUrl(getActivity(),
                                                                                       scanResult));
                                         }

                                         showToast("Details: '" + scanResult + "'");
                                     }
                                     break;
                                 case "Cancel":
                                     // The active event is handed back to QRScanController so the
                                     // scanner reopens for the same event. NEW_TASK lets the
                                     // launch stand even though the current activity finishes
                                     // right after.
                                     Bundle bundle = new Bundle();
                                     bundle.putParcelable("com.pelnenix.activeEvent",
                                                          ActiveEventHelper
                                                              .getActiveEvent(getActivity()));
                                     Intent intent = new Intent(getActivity(), QRScanController.class);
                                     intent.putExtras(bundle);
                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                     startActivity(intent);
                                     break;
                             }
                         }
                         // Runs after every tap, including unknown labels, and after any activity
                         // above has been started, so the scan screen always closes once a choice
                         // is made.
                         getActivity().finish();
                     }
                 }

        );

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Only MECARD text is handled as a contact. For any other text, or when no nx URL exists for
     * the contact, the raw scan is shown in a toast. If parsing yields null, it returns silently
     * with no toast. scanResult must be non-null, since startsWith is called on it directly.
     */
    private void addAsContact(String scanResult, Context context)
    {
        boolean foundContact = false;
        if (scanResult.startsWith("MECARD"))
        {
            Contact scannedContact = Contact.fromMecard(scanResult);
            if (scannedContact == null)
            {
                return;
            }
            Contact existingContact = null;
            // The empty string means no criterion. With no display e-mail the lookup is skipped,
            // existingContact stays null, and the scan is always saved as a new contact.
            String checkingString = "";
            if (scannedContact.getDisplayEmail() != null)
            {
                // Quotes are doubled so the e-mail stays inside the SQL string literal
                checkingString = " display_email = '" + scannedContact.getDisplayEmail().replace("'", "''") + "'";
            }
            if (!TextUtils.isEmpty(checkingString))
            {
                try
                {
                    existingContact = Contact
                        .findFirstByCriteria(Contact.class, checkingString);
                }
                catch (SQLException e)
                {
                    CCLogger.error(TAG,
                                   "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }
            String contactName = scannedContact.fullNameWithSuffix();
            if (existingContact == null)
            {
                try
                {
                    scannedContact.save();
                    showToast(
                        getResources()
                            .getString(R.string.contacts_my_contacts_added, contactName));
                }
                catch (Exception e)
                {
                    CCLogger.error(TAG,
                                   "onActivityResult",
                                   "An error occured while saving contact information.",
                                   e);
                }
            }
            else
            {
                showToast(
                    getResources()
                        .getString(R.string.contacts_my_contacts_exists, contactName));
                // The stored contact replaces the scanned one, so the link lookup below uses the
                // oid of the existing record.
                scannedContact = existingContact;
            }

            String nxUrl = new ContactSharingHandler().getNxUrlForContact(scannedContact.getOid());
            // A non-empty URL suppresses the raw details toast at the end.
            if (!TextUtils.isEmpty(nxUrl))
            {
                foundContact = true;
            }

            // The return intent is started even when nxUrl is empty, so the extra is always
            // present but may hold an empty or null value.
            Intent intent = new IntentBuilder().buildEventGuideReturnIntent(getContext());
            intent.putExtra("nx_url_to_open_next", nxUrl);
            startActivity(intent);
        }

        if (!foundContact)
        {
            showToast("Details: '" + scanResult + "'");
        }

    }

    /**
     * Null or empty messages are ignored. Otherwise a long toast is shown at the top of the
     * screen, offset 20 pixels down.
     */
    public void showToast(String messageToSet)
    {
        if (TextUtils.isEmpty(messageToSet))
        {
            return;
        }

        Toast t = Toast.makeText(getActivity(), messageToSet, Toast.LENGTH_LONG);
        t.setGravity(Gravity.TOP, 0, 20);
        t.show();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onStop so the agent tracks the dialog's visibility as activity start and
        // stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * Required by TraceFieldInterface and deliberately empty, so any trace passed in is ignored.
     */
    public void _nr_setTrace(com.newrelic.agent.android.tracing.Trace trace) {}
}
