/*
 * Shows alerts through their builders on Robolectric activities and reads back the title, message
 * and button texts. Each test then clicks a button and checks that the dialog is gone and which
 * screen, if any, was started.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.NavigationItemTest;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.net.OfflineDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alerts built on AlertDialogFragment: their texts and buttons, and what a button does.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    /**
     * Idles the main looper so the pending fragment transaction that shows the dialog runs, then
     * returns the newest dialog as an AlertDialog.
     */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineAlertShowsItsTextsWithOneButtonThatDismissesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        OfflineDialogBuilder.defaultOfflineAlert(activity.getSupportFragmentManager());
        AlertDialog dialog = shownDialog();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.universal_device_offline_header), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.universal_device_offline_check_again), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.universal_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button exists but is GONE, which leaves OK as the only button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dismissal finish, after which no fragment tagged "alertDialog"
        // remains.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("alertDialog"));
    }

    @Test
    public void joinAttendeeListAlertsNegativeButtonOpensTheAttendeeAnyway() {
        // DrawerScreen comes from NavigationItemTest and gives the helper a screen to navigate
        // from.
        FragmentActivity screen = Robolectric.buildActivity(NavigationItemTest.DrawerScreen.class).setup().get();

        // Not logged in: the attendee's page waits on the "join the attendee list" alert.
        NavigationHelper.navigateToAttendee("p1", screen);
        AlertDialog dialog = shownDialog();
        // Nothing is started until a button is chosen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.attendees_join_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.attendees_join_dialog_affirmative_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen.getString(R.string.universal_no_thank_you), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Declining to join still opens the attendee page, with the oid passed both as oid and as
        // ident in the deep link.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("bearing://detail?tableName=attendees&oid=p1&ident=p1", started.getDataString());
        assertFalse(dialog.isShowing());
    }
}
