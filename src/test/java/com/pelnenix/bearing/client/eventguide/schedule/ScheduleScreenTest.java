/*
 * Drives the app's schedule, my schedule, invitations, session page and Me screens under
 * Robolectric against an event database built for each test and a local backend (BackendStandIn)
 * started from JSON files in a temporary folder. Before each test, openEventDatabase selects an
 * event running from yesterday to tomorrow in New York time, writes three sessions whose times
 * come from at(), registers the content provider and starts the backend; afterwards,
 * closeEventDatabase signs out and clears the backend, user, database and selected event. Screens
 * are started through build(), which resolves a url to the activity the manifest names, and are
 * checked by polling their visible texts with waitFor. Accounts sign in through Screens.signIn,
 * and userSync runs the fetch and sync a sign-in triggers on its own thread.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.EventDatabases;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.myschedule.EditCustomScheduleItemActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;


/**
 * The schedule screens (bearing://activities, bearing://mySchedule, bearing://invitations) over an
 * event database made here: an event from yesterday to tomorrow with sessions today and tomorrow;
 * the backend stand-in answers registrations and the user's sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreenTest {
    /**
     * The one event oid used for the database, the backend's data path, the schedule item urls and
     * every sign-in and logout.
     */
    private static final String EVENT_OID = "evt-schedule-screen";
    /**
     * The event's zone: at() and the event's start and end dates are formatted in it, so "today"
     * is the event's calendar day there, not the JVM's default zone.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("America/New_York");
    /**
     * A fixed 24 hours in milliseconds; at() and the event dates step whole days from now with it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The backend's address, whose port is the system property bearing.standin.port, or 8085 when
     * it is unset.
     */
    private static final String BASE = "https://localhost:" + Integer.getInteger("bearing.standin.port", 8085);

    /**
     * Gives each test its own data folder for the backend's files, which JUnit deletes after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test, so the event's dates and every at() time are computed from the same
     * instant even if the clock moves on during setup.
     */
    private final long now = System.currentTimeMillis();

    /**
     * The selected event must be set before startBackend, which reads it back through
     * getSelectedEvent to write events.json.
     */
    @Before
    public void openEventDatabase() throws Exception {
        // Yesterday as start date and tomorrow as end date give three days, which the first test
        // expects in the day spinner with today at position 1.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(ZONE);
        // The event starts with an empty features list; the appointment test replaces it with one
        // naming attendee_appointments.
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", EVENT_OID).put("name", "Field Days")
                .put("start_date", day.format(new Date(now - DAY))).put("end_date", day.format(new Date(now + DAY)))
                .put("time_zone", ZONE.getID()).put("features", new JSONArray())));
        // act-1 and act-2 fall today and act-3 tomorrow; only act-1 has a track (Agronomy), and
        // the single tagging puts tag-1 on act-2, which the tag filter test relies on.
        EventDatabases.openAsDownloaded(EVENT_OID,
                "INSERT INTO tracks (oid, name, color) VALUES ('trk-1', 'Agronomy', '#336633')",
                "INSERT INTO tags (oid, name) VALUES ('tag-1', 'Soil')",
                "INSERT INTO activities (oid, name, location_name, track_oid, start_datetime, end_datetime) VALUES"
                + " ('act-1', 'Cover Crops', 'Hall A', 'trk-1', '" + at(0, "10:00") + "', '" + at(0, "11:00") + "'),"
                + " ('act-2', 'Irrigation', 'Hall B', NULL, '" + at(0, "14:00") + "', '" + at(0, "15:00") + "'),"
                + " ('act-3', 'Harvest Panel', 'Hall C', NULL, '" + at(1, "09:00") + "', '" + at(1, "10:00") + "')",
                "INSERT INTO taggings (oid, tag_oid, entity_table_name, entity_record_oid) VALUES ('tg-1', 'tag-1', 'activities', 'act-2')");
        // Registers the event's content provider under its authority, so queries the screens make
        // through it reach the database opened above.
        Robolectric.setupContentProvider(EventContentProvider.class, EventContentProvider.AUTHORITY);
        // Before the app's first request, which keeps the trust it first made.
        startBackend();
    }

    @After
    public void closeEventDatabase() {
        // The tokens are kept in the app's database, which outlives a test: sign out.
        AuthenticationHelper.cleanupLogout();
        // Signs out of this event as well as globally, so a token kept from a sign-in here is not
        // found by the next test.
        new AuthenticationHelper().logOutOfEvent(EVENT_OID);
        BackendStandIn.stop();
        // Drops the cached user, so a later test does not start signed in as this test's account.
        User.setInstance(null);
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    /** The schedule lists the event's three days with today selected, and today's sessions with time, room and track. */
    @Test
    public void scheduleListsTheDaysAndTheSessionsOfToday() {
        // With no filter in the url, the screen shows today's day and all of today's sessions.
        Activity activity = open("bearing://activities");

        // The list fills after setup returns, so its texts are polled until the later of today's
        // sessions shows.
        assertTrue(waitFor(() -> texts(activity).contains("Irrigation")));
        List<String> texts = texts(activity);
        Spinner days = (Spinner) activity.findViewById(R.id.cc_event_guide_schedule_spinner);
        // Three days, yesterday, today and tomorrow, with today (position 1) selected.
        assertEquals(3, days.getCount());
        assertEquals(1, days.getSelectedItemPosition());
        // Times show in 12-hour form from the stored wall-clock times, e.g. 14:00 as "2:00 PM";
        // only act-1 shows a track name.
        assertTrue(texts.containsAll(List.of("Cover Crops", "10:00 AM", "Hall A", "Agronomy", "Irrigation", "2:00 PM", "Hall B")));
        // Tomorrow's session is not on today's list.
        assertFalse(texts.contains("Harvest Panel"));
        assertEquals(View.GONE, activity.findViewById(R.id.filter_banner_container).getVisibility());

        // The row's "+" adds the session, and the row then shows it as added.
        rowOf(activity, "Irrigation").findViewById(R.id.list_add_schedule).performClick();
        // The add button's selected state marks the session as added; it is polled because the add
        // finishes after the click returns.
        assertTrue(waitFor(() -> rowOf(activity, "Irrigation").findViewById(R.id.list_add_schedule).isSelected()));
        assertEquals(context.getString(R.string.schedule_added_to_schedule_message), ShadowToast.getTextOfLatestToast());
        // Only the tapped row changes; the other session stays unadded.
        assertFalse(rowOf(activity, "Cover Crops").findViewById(R.id.list_add_schedule).isSelected());
    }

    /** A tag in the address narrows the day to the tagged session and names the tag in the banner. */
    @Test
    public void tagFilterNarrowsTheListAndShowsTheBanner() {
        // tag-1 is on act-2 only, so the day narrows to Irrigation.
        Activity activity = open("bearing://activities?tag_oid=tag-1");

        // Both the row and the banner are waited for, since either may appear first.
        assertTrue(waitFor(() -> texts(activity).contains("Irrigation")
                && activity.findViewById(R.id.filter_banner_container).getVisibility() == View.VISIBLE));
        List<String> texts = texts(activity);
        assertFalse(texts.contains("Cover Crops"));
        // The banner text is the filter banner string formatted with the tag's name.
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.schedule_filter_banner, "Soil")));
    }

    /** The bookmarked filter narrows the day to the bookmarked session. */
    @Test
    public void bookmarkedFilterNarrowsTheListToBookmarkedSessions() {
        // The bookmark is written straight into the database before the screen opens, for act-1
        // only.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("INSERT INTO bookmarks (oid, entity_table_name, entity_record_oid)"
                + " VALUES ('bm-1', 'activities', 'act-1')");
        Activity activity = open("bearing://activities?bookmarked=true");

        assertTrue(waitFor(() -> texts(activity).contains("Cover Crops")));
        // Checked after Cover Crops has shown, so the list has loaded and Irrigation's absence is
        // the filter's doing.
        assertFalse(texts(activity).contains("Irrigation"));
    }

    /** A custom item at :45 shows its name on my schedule; tapping it opens it for editing, and the edit shows there. */
    @Test
    public void customItemAtAQuarterShowsItsNameAndOpensForEditing() {
        // A custom item from 10:45 to 11:15 today, not on the hour or half hour.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("INSERT INTO schedule_items (oid, name, location, start_datetime, end_datetime)"
                + " VALUES ('si-custom', 'Seed Swap', 'Barn', '" + at(0, "10:45") + "', '" + at(0, "11:15") + "')");
        Activity activity = open("bearing://mySchedule");

        assertTrue(waitFor(() -> texts(activity).contains("Seed Swap")));
        View card = Screens.find(activity.getWindow().getDecorView(), "Seed Swap");
        // Climbs from the text view to the card, the direct child of the card list, because the
        // card, not its text, takes the tap.
        while (((View) card.getParent()).getId() != R.id.cc_my_schedule_item_card_list) {
            card = (View) card.getParent();
        }
        card.performClick();
        // The tap starts the detail screen by url, naming the table and the item's oid.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("bearing://detail?tableName=schedule_items&oid=si-custom", detail.getDataString());

        // For a custom item, the detail screen starts the edit form for a result instead of
        // showing a page, which the next lines check.
        Activity detailScreen = open(detail.getDataString());
        assertTrue(waitFor(() -> shadowOf(detailScreen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult edit = shadowOf(detailScreen).getNextStartedActivityForResult();
        assertEquals(new ComponentName(context, EditCustomScheduleItemActivity.class), edit.intent.getComponent());
        // The form is started with this request code and carries the item's oid as the "oid"
        // extra.
        assertEquals(2937, edit.requestCode);
        assertEquals("si-custom", edit.intent.getStringExtra("oid"));
        // No not-found toast, so the detail screen found the item by its oid.
        assertFalse(ShadowToast.showedToast(context.getString(R.string.universal_error_not_found)));

        // A saved edit shows on the page at once.
        saveWithName(edit.intent, "Seed Exchange");
        // The my schedule screen opened first gets no result here, yet must show the new name.
        assertTrue(waitFor(() -> texts(activity).contains("Seed Exchange")));
    }

    /** An item made from the schedule's My Schedule tab shows on that tab when its form returns. */
    @Test
    public void itemCreatedFromTheMyScheduleTabShowsOnIt() {
        // Page 1 of the pager is the My Schedule tab, which starts empty since no custom items
        // exist.
        Activity activity = open("bearing://activities");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> texts(activity).contains(context.getString(R.string.schedule_my_schedule_empty_set))));

        // The user has been offered login before, so "+" goes straight to the form.
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncSchedule");
        activity.findViewById(R.id.list_floating_action_button).performClick();
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        // The form is built from the intent the schedule started for a result, as the system would
        // start it.
        Activity form = Robolectric.buildActivity(EditCustomScheduleItemActivity.class, create.intent).setup().get();
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Seed Swap");
        form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        assertTrue(waitFor(form::isFinishing));
        // Hands the form's result code and intent back to the schedule, as the framework does when
        // the form finishes.
        shadowOf(activity).receiveResult(create.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        assertTrue(waitFor(() -> texts(activity).contains("Seed Swap")));
    }

    /** A tap on the custom item form's start date (its nearest clickable view takes it) opens a date picker. */
    @Test
    public void tapOnTheFormsStartDateOpensADatePicker() {
        // A form for a new item whose start date is now, built with the intent builder the app
        // uses.
        Activity form = Robolectric.buildActivity(EditCustomScheduleItemActivity.class,
                EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent()).startDate(new Date(now)).build(context)).setup().get();
        View tapped = form.findViewById(R.id.my_schedule_event_start_date);
        // Climbs to the nearest clickable ancestor, the view a real tap would reach; it stops at
        // the top of the tree if none is clickable.
        while (!tapped.isClickable() && tapped.getParent() instanceof View) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
        // The tap opens a date picker, not some other dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    /** A custom item edited from its row on the schedule's My Schedule tab shows its new title there on return. */
    @Test
    public void customItemEditedFromTheMyScheduleTabShowsItsNewTitleOnIt() {
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("INSERT INTO schedule_items (oid, name, location, start_datetime, end_datetime)"
                + " VALUES ('si-custom', 'Seed Swap', 'Barn', '" + at(0, "10:45") + "', '" + at(0, "11:15") + "')");
        // The controller is kept so the schedule can be paused, stopped and brought back below.
        ActivityController<? extends Activity> schedule = build("bearing://activities").setup();
        Activity activity = schedule.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> texts(activity).contains("Seed Swap")));

        rowOf(activity, "Seed Swap").performClick();
        // Paused and stopped, as when another screen covers it, so the new title must come when it
        // returns.
        schedule.pause().stop();
        Activity detailScreen = open(shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> shadowOf(detailScreen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult edit = shadowOf(detailScreen).getNextStartedActivityForResult();
        Activity form = saveWithName(edit.intent, "Seed Exchange");
        // The form's result goes to the detail screen, which started it, and that screen then
        // finishes.
        shadowOf(detailScreen).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(detailScreen.isFinishing());
        // Brings the schedule back; showing the new title depends on it refreshing on return.
        schedule.restart().resume();

        assertTrue(waitFor(() -> texts(activity).contains("Seed Exchange")));
    }

    /**
     * A limited-capacity session's "+" asks a signed-out user to log in, and the row does not stay
     * pending; signed in and confirmed, the row shows the session reserved.
     */
    @Test
    public void limitedCapacityRowAsksToLogInThenShowsTheReservation() throws Exception {
        // Marks act-2 limited in the local database; the backend's activities.json also marks
        // act-2 limited.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("UPDATE activities SET capacity_type = 'limited' WHERE oid = 'act-2'");
        Activity activity = open("bearing://activities");
        assertTrue(waitFor(() -> texts(activity).contains("Irrigation")));

        rowOf(activity, "Irrigation").findViewById(R.id.list_add_schedule).performClick();
        // Signed out, the "+" on a limited session opens the login modal instead of adding it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(context.getString(R.string.session_capacity_login_modal_header),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // After the modal is dismissed, the row's pending spinner must not stay visible.
        assertTrue(waitFor(() -> rowOf(activity, "Irrigation").findViewById(R.id.pending_action_spinner).getVisibility() != View.VISIBLE));

        // Signed in, the same "+" asks to reserve instead.
        Screens.signIn(EVENT_OID, "ada@example.org", "engine");
        rowOf(activity, "Irrigation").findViewById(R.id.list_add_schedule).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.session_capacity_reserve_modal_header), shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are polled together: the session shows added and the pending spinner has
        // gone.
        assertTrue(waitFor(() -> rowOf(activity, "Irrigation").findViewById(R.id.list_add_schedule).isSelected()
                && rowOf(activity, "Irrigation").findViewById(R.id.pending_action_spinner).getVisibility() != View.VISIBLE));
    }

    /** Opens the item's edit form, renames the item and saves it; gives the form once it finished. */
    private static Activity saveWithName(Intent edit, String name) {
        // Builds the form from the edit intent, as the system would on the startActivityForResult
        // the caller took it from.
        Activity form = Robolectric.buildActivity(EditCustomScheduleItemActivity.class, edit).setup().get();
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText(name);
        form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        // Waits until the form finishes, so its result code and intent are set; the caller
        // delivers them, this method does not.
        assertTrue(waitFor(form::isFinishing));
        return form;
    }

    /** A session added from its page through the backend (a registration) is removed there again. */
    @Test
    public void sessionAddedFromItsPageIsRemovedThereAgain() throws Exception {
        // The session's page reads entity metadata, so it is written before the page opens.
        entityMetadata();
        Screens.signIn(EVENT_OID, "ada@example.org", "engine");
        Activity page = open("bearing://detail?tableName=activities&oid=act-1");
        // The message on failure lists the texts the page showed.
        assertTrue(texts(page).toString(), waitFor(() -> texts(page).contains("Add to schedule")));

        Screens.find(page.getWindow().getDecorView(), "Add to schedule").performClick();
        assertTrue(waitFor(() -> texts(page).contains("Remove from schedule")));
        Screens.find(page.getWindow().getDecorView(), "Remove from schedule").performClick();
        assertTrue(waitFor(() -> texts(page).contains("Add to schedule")));
        // After the removal no schedule item is left for act-1.
        assertNull(ScheduleItem.findWithRecordOid("act-1"));
    }

    /**
     * An appointment another account invites the user to shows on the user's invitations after the
     * user's sync; the user declines it there and logs out on Me, whose header shows it at once; its
     * organizer, signed in again, finds it hosted with the invitee declined, and its page lists the invitee.
     */
    @Test
    public void appointmentAnotherAccountInvitesTheUserToShowsOnTheInvitations() throws Exception {
        // Rebuilds the selected event from its own JSON with the attendee_appointments feature;
        // events.json written in startBackend is not changed.
        Event.setSelectedEvent(Event.fromJSON(Event.getSelectedEvent().toJSON().put("features", new JSONArray().put("attendee_appointments"))));
        entityMetadata();
        // A local attendee with ident "ada", the ident the invitee below carries, whose name the
        // item form shows as "Ada Lovelace".
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("INSERT INTO attendees (oid, first_name, last_name, ident)"
                + " VALUES ('att-ada', 'Ada', 'Lovelace', 'ada')");
        // Grace's app sends her appointment and its invitee.
        String grace = Screens.signIn(EVENT_OID, "grace@example.org", "cobol");
        // The backend path of the second account's schedule items in this event; the invitee is
        // posted under the item's oid.
        String items = "/client/v3/user/events/" + EVENT_OID + "/schedule_items";
        send(grace, items, new JSONObject().put("schedule_item", new JSONObject().put("oid", "si-coffee").put("name", "Coffee with Grace")
                .put("start_datetime", at(0, "16:00")).put("end_datetime", at(0, "16:30"))));
        // The invitee is pending and not the organizer.
        send(grace, items + "/si-coffee/schedule_item_invitees", new JSONObject().put("schedule_item_invitee",
                new JSONObject().put("oid", "inv-ada").put("ident", "ada").put("state", "pending").put("is_organizer", false)));

        Screens.signIn(EVENT_OID, "ada@example.org", "engine");
        // The sync runs after the sign-in and pulls the appointment the other account posted.
        userSync();
        Activity invitations = open("bearing://invitations");
        assertTrue(texts(invitations).toString(), waitFor(() -> texts(invitations).contains("Coffee with Grace")));

        // Ada declines, signed in (no "offline" note), and logs out on Me; Grace signs in on this device.
        Screens.find(invitations.getWindow().getDecorView(), "Decline").performClick();
        // Polls the local invitee row until the decline is stored.
        assertTrue(waitFor(() -> ScheduleItemInvitee.State.DECLINED == ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ada", "si-coffee").getState()));
        Activity me = open("bearing://me");
        assertTrue(texts(me).toString(), waitFor(() -> texts(me).contains("Ada")));
        ((Toolbar) me.findViewById(R.id.cc_user_toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        assertTrue(waitFor(() -> !AuthenticationHelper.isAuthenticated()));
        // The header changes on the open Me screen without reopening it: the not-logged-in text
        // shows and the name is gone.
        assertTrue(texts(me).toString(), waitFor(() -> texts(me).contains(context.getString(R.string.me_header_not_logged_in)) && !texts(me).contains("Ada")));
        // No offline decline toast, so the decline was made while signed in.
        assertFalse(ShadowToast.showedToast(context.getString(R.string.appointment_offline_decline_toast_message)));
        Screens.signIn(EVENT_OID, "grace@example.org", "cobol");
        userSync();
        Activity schedule = open("bearing://activities");
        ((ViewPager) schedule.findViewById(R.id.pager)).setCurrentItem(1);
        // On the organizer's My Schedule tab, the appointment shows with the status that all
        // invitees declined.
        assertTrue(texts(schedule).toString(), waitFor(() -> texts(schedule).containsAll(List.of("Coffee with Grace",
                context.getString(R.string.appointment_status_all_invitees_declined)))));
        rowOf(schedule, "Coffee with Grace").performClick();
        Activity detailScreen = open(shadowOf(schedule).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> shadowOf(detailScreen).peekNextStartedActivityForResult() != null));
        // The edit form is built from the intent the detail screen started, to read its invitee
        // list.
        Activity page = Robolectric.buildActivity(EditCustomScheduleItemActivity.class,
                shadowOf(detailScreen).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(texts(page).toString(), texts(page).contains("Ada Lovelace"));
        // The invitee is listed, so the "no invitees" text is absent.
        assertFalse(texts(page).contains(context.getString(R.string.schedule_item_form_no_invitees)));
    }

    /** As the app does after a sign-in: the user fetched, then the user's sync. */
    private static void userSync() {
        // Runs on its own thread: the user is fetched first, then the sync runs.
        Thread sync = new Thread(() -> {
            User.getInstance().updateSynchronously();
            new UserAggregateSync(new AtomicBoolean()).sync();
        });
        sync.start();
        // Fails the test if the thread is still alive when waitFor gives up.
        assertTrue(waitFor(() -> !sync.isAlive()));
    }

    /** The entity metadata the session's page and the user's sync read, as the event's database carries it. */
    private static void entityMetadata() {
        // Maps the three tables to their model class names: activities, schedule_items and
        // schedule_item_invitees.
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL("INSERT INTO md_entities (oid, db_table_name, model_class_base_name) VALUES"
                + " ('md-1', 'activities', 'Activity'), ('md-2', 'schedule_items', 'ScheduleItem'), ('md-3', 'schedule_item_invitees', 'ScheduleItemInvitee')");
        // Drops cached metadata, so lookups read the rows just inserted.
        EntityMetadata.invalidateCache();
    }

    /** The backend stand-in with the event's session and two accounts of the event. */
    private void startBackend() throws Exception {
        // newFolder throws if the folder already exists, so this runs once per test.
        File data = folder.newFolder("data");
        // The backend serves the event as selected at this point, with its empty features list.
        write(new File(data, "events.json"), new JSONArray().put(Event.getSelectedEvent().toJSON()));
        JSONArray accounts = new JSONArray();
        for (String[] account : new String[][]{{"ada", "engine", "Ada"}, {"grace", "cobol", "Grace"}}) {
            accounts.put(new JSONObject().put("email", account[0] + "@example.org").put("password", account[1]).put("ident", account[0])
                    .put("oid", "usr" + account[0]).put("limited_to", EVENT_OID).put("first_name", account[2]));
        }
        write(new File(data, "accounts.json"), accounts);
        // The backend's sessions: act-1 with today's times, act-2 limited with no times.
        write(new File(data, "events/" + EVENT_OID + "/activities.json"), new JSONArray()
                .put(new JSONObject().put("oid", "act-1").put("name", "Cover Crops").put("start_datetime", at(0, "10:00")).put("end_datetime", at(0, "11:00")))
                .put(new JSONObject().put("oid", "act-2").put("name", "Irrigation").put("capacity_type", "limited")));
        BackendStandIn.start(data);
    }

    /**
     * Takes any JSON value and writes its toString() as UTF-8, creating parent folders such as
     * events/<oid>/ first.
     */
    private static void write(File file, Object json) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Posts an item as the account's app sends it. */
    private static void send(String token, String path, JSONObject item) throws Exception {
        // Posts the item as JSON with the account's token in the Access-Token header.
        HttpURLConnection post = (HttpURLConnection) new URL(BASE + path).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Access-Token", token);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(item.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer; anything but 200 fails the
        // test.
        assertEquals(200, post.getResponseCode());
    }

    /** The event's wall-clock time, days from today, as the event database stores it. */
    private String at(int days, String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(ZONE);
        // e.g. days 1 and "09:00" give tomorrow's date in New York followed by " 09:00:00.000".
        return format.format(new Date(now + days * DAY)) + " " + time + ":00.000";
    }

    /** Starts the screen the app's manifest gives an nx url, with the theme the app's screens have. */
    private static Activity open(String url) {
        // setup() runs the activity through create, start and resume and makes it visible.
        return build(url).setup().get();
    }

    private static ActivityController<? extends Activity> build(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Asks the package manager which activity handles a VIEW intent for this url, as the
        // system would.
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The theme is set before setup() runs onCreate, so the layout inflates with it.
        controller.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        return controller;
    }

    private static boolean waitFor(BooleanSupplier condition) {
        return Screens.waitFor(condition, 500);
    }

    private static List<String> texts(Activity activity) {
        return Screens.texts(activity, 1600);
    }

    /** The list row that shows this text. */
    private static View rowOf(Activity activity, String text) {
        // Starts from the view showing the text and climbs until its parent is the RecyclerView,
        // giving the row itself; callers look it up again on each poll.
        View row = Screens.find(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

}
