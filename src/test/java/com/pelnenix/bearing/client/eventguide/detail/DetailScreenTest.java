/*
 * Builds an event database from the event schema script and fills it with two people, a group
 * restriction, a track, a room on a map, one session and its presenter, then registers and
 * migrates that database and selects a matching event before each test. Detail screens are opened
 * by deep-link intents and read back as on-screen texts through Screens. Live Q&A rows and
 * reminders are driven directly, without an activity. Teardown closes the database and clears the
 * selected event and database oid, so each test starts from a freshly built file.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.Screens;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The detail screen (DetailActivity with NavigationManager and the detail fragments) over an event
 * database made here from the event schema, and a session's Live Q&A rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    /**
     * This oid picks the database directory and file path in setup, the database name
     * StorageManager closes in teardown, and the oid of the selected event.
     */
    private static final String EVENT_OID = "evt-detail";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test; the rows inserted here are the only data the detail tests read.
     */
    @Before
    public void openEventDatabase() throws Exception {
        // The directory is made first because openOrCreateDatabase creates only the file, not its
        // parent folders.
        new File(DatabaseHelper.getEventDBDirForOid(EVENT_OID)).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(EVENT_OID), "", null);
        DbUtils.executeSqlScript(context, new SQLCipherDatabase(db), "migrations/2017010100_event_schema.sql", true);
        // Only per-1 has a job title, which the person test expects to see on the page.
        db.execSQL("INSERT INTO people (oid, first_name, last_name, job_title) VALUES ('per-1', 'Grace', 'Hopper', 'Rear Admiral')");
        db.execSQL("INSERT INTO people (oid, first_name, last_name) VALUES ('per-2', 'Alan', 'Turing')");
        // per-2 is kept for a group the user is not in.
        db.execSQL("INSERT INTO group_restrictions (oid, group_oid, entity_table_name, entity_record_oid)"
                + " VALUES ('gr-1', 'grp-staff', 'people', 'per-2')");
        db.execSQL("INSERT INTO md_entities (oid, db_table_name, model_class_base_name) VALUES ('md-1', 'people', 'Person')");
        // A session per-1 presents, with its track and its room on a floor plan.
        db.execSQL("INSERT INTO md_entities (oid, db_table_name, model_class_base_name) VALUES ('md-2', 'activities', 'Activity')");
        db.execSQL("INSERT INTO tracks (oid, name, color) VALUES ('trk-1', 'Soil Science', '20,120,60')");
        db.execSQL("INSERT INTO maps (oid, name, map_type) VALUES ('map-1', 'Hall level', 'IMAGE')");
        db.execSQL("INSERT INTO locations (oid, name, map_oid) VALUES ('loc-1', 'Hall A', 'map-1')");
        db.execSQL("INSERT INTO activities (oid, name, start_datetime, end_datetime, track_oid, location_name, location_oid)"
                + " VALUES ('act-1', 'Healthy Soils', '2026-12-10 09:00:00.000', '2026-12-10 10:00:00.000', 'trk-1', 'Hall A', 'loc-1')");
        // This row ties per-1 to act-1, which is why the person page lists the session and the
        // session page lists per-1 as presenter.
        db.execSQL("INSERT INTO presenters (oid, activity_oid, person_oid, sort_order_key) VALUES ('pre-1', 'act-1', 'per-1', '1')");
        // The direct handle is closed before StorageManager and the migration utility open the
        // same file.
        db.close();
        StorageManager.setEventDatabaseOid(EVENT_OID);
        // Setup stops here unless migration of the newly built schema reports SUCCESS, so later
        // failures are not caused by a half-migrated file.
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(context, EVENT_OID));
        // The event JSON carries the same oid as the database, with an empty features list.
        JSONObject event = new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("time_zone", "America/New_York").put("features", new JSONArray());
        Event.setSelectedEvent(Event.fromJSON(event));
        // The event's entity metadata (which model class a table holds), read from md_entities.
        EntityMetadata.invalidateCache();
    }

    @After
    public void closeEventDatabase() {
        // Closes the database by the name StorageManager derives from the oid, then clears the oid
        // and the selected event so no state carries into the next test.
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void personDetailShowsItsMainSectionAndTheSessionsThePersonPresents() {
        // The deep link's tableName and oid query parameters pick the table and the record the
        // page shows.
        DetailActivity activity = open("bearing://detail?tableName=people&oid=per-1");

        // The page fills in after the activity starts, so this waits for the presented session to
        // appear before the other texts are read.
        assertTrue(waitFor(() -> texts(activity).contains("Healthy Soils")));
        assertTrue(texts(activity).contains("Rear Admiral"));
        assertTrue(texts(activity).contains("Grace Hopper"));
        // The title is the person's first and last name joined by a space.
        assertEquals("Grace Hopper", activity.getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    /** A session's page shows its time, track, room and presenters; its room opens the map with that room. */
    @Test
    public void sessionDetailShowsItsTimeTrackRoomAndPresentersAndItsRoomOpensTheMap() {
        DetailActivity activity = open("bearing://detail?tableName=activities&oid=act-1");

        assertTrue(waitFor(() -> texts(activity).contains("Grace Hopper")));
        List<String> texts = texts(activity);
        // The list of all texts is the failure message, so a failing check shows what the screen
        // held.
        assertTrue(texts.toString(), texts.contains("Healthy Soils") && texts.contains("Soil Science") && texts.contains("Hall A"));
        // Only "9:00" is matched inside some text, so the check does not rest on the format of the
        // rest of the time line.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.contains("9:00")));

        View room = null;
        // Keeps the last touchable TextView whose text is exactly "Hall A".
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            room = view instanceof TextView && "Hall A".contentEquals(((TextView) view).getText()) ? view : room;
        }
        assertTrue(room.performClick());
        // The room click starts another DetailActivity, which is launched here from that intent;
        // it forwards to the map and finishes itself.
        DetailActivity mapLink = start(DetailActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(waitFor(mapLink::isFinishing));
        Intent map = shadowOf(mapLink).getNextStartedActivity();
        assertEquals(MapDispatchActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the session's location_oid, not the room name, as the locationOids extra.
        assertEquals("loc-1", map.getStringExtra("locationOids"));
    }

    /** A record that is missing, or kept from the user's groups, is not found and the empty screen closes. */
    @Test
    public void missingOrRestrictedRecordClosesTheEmptyScreen() {
        // per-unknown has no row at all, while per-2 exists but is restricted to grp-staff; both
        // cases must end the same way.
        for (String oid : new String[]{"per-unknown", "per-2"}) {
            DetailActivity activity = open("bearing://detail?tableName=people&oid=" + oid);

            assertTrue(oid, waitFor(activity::isFinishing));
            assertEquals(context.getString(R.string.universal_error_not_found), ShadowToast.getTextOfLatestToast());
            // No detail fragment is placed in the container, so the screen closes empty.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) == null);
        }
    }

    /** A created meeting is confirmed only on RESULT_OK of request 121; request 2937 closes a screen with no page. */
    @Test
    public void activityResultsOfTheDetailScreen() {
        // An intent with no data loads no page, which is the case request 2937 handles.
        DetailActivity activity = start(DetailActivity.class, new Intent());
        // Clears earlier toasts so that only toasts from the calls below are counted.
        ShadowToast.reset();

        activity.onActivityResult(121, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(122, Activity.RESULT_OK, null);
        // A cancelled request 121 and an OK result for another request code both leave no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onActivityResult(121, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.detail_meeting_creation_success), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onActivityResult(2937, Activity.RESULT_CANCELED, null);
        // The 2937 result finishes the screen even though it reports RESULT_CANCELED.
        assertTrue(activity.isFinishing());
    }

    /** Live Q&A rows: none while off, a question row when on, and a moderation row for moderators. */
    @Test
    public void liveQaRowsFollowTheSessionState() throws Exception {
        // The binder is built for session act-1 with a null third argument and is the adapter's
        // only binder, so the item counts below are its rows alone.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        LiveQADataBinder binder = new LiveQADataBinder(adapter, "act-1", null);
        adapter.addAllBinder(Collections.singletonList(binder));
        // No state has been delivered yet, so the binder contributes no rows.
        assertEquals(0, adapter.getItemCount());

        // With Q&A disabled no row shows, even when it is active and the user is a moderator.
        binder.updateLiveQaState(state(false, true, true));
        assertEquals(0, adapter.getItemCount());

        // Enabled but not active, for a non-moderator: one locked, disabled row with the
        // submission guideline.
        binder.updateLiveQaState(state(true, false, false));
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder first = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.bindViewHolder(first, 0);
        assertEquals(context.getString(R.string.session_detail_live_q_a_submission_guideline), rowText(first));
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.liveqa_lock_icon).getVisibility());
        assertFalse(first.itemView.isEnabled());

        // Q&A opens while the page shows: the same row now takes questions.
        binder.updateLiveQaState(state(true, true, true));
        // Enabled, active and moderator: two rows, the question row at 0 and the moderation row at
        // 1.
        assertEquals(2, adapter.getItemCount());
        // Rebinding the same holder checks that a bind resets the text, lock icon and enabled
        // state left by the previous bind.
        adapter.bindViewHolder(first, 0);
        assertEquals(context.getString(R.string.session_detail_live_q_a_submit_question), rowText(first));
        assertEquals(View.GONE, first.itemView.findViewById(R.id.liveqa_lock_icon).getVisibility());
        assertTrue(first.itemView.isEnabled());
        // The divider shows under the first row and is hidden on the second, last row.
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.view_session_detail_liveqa_divider).getVisibility());
        RecyclerView.ViewHolder second = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(1));
        adapter.bindViewHolder(second, 1);
        assertEquals(context.getString(R.string.session_detail_live_q_a_moderator_access), rowText(second));
        assertEquals(View.GONE, second.itemView.findViewById(R.id.view_session_detail_liveqa_divider).getVisibility());
    }

    /** A row last shown disabled, while Q&A was closed, takes taps again when bound as the moderation row. */
    @Test
    public void liveQaModerationRowIsEnabledOnARowThatWasDisabled() throws Exception {
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        LiveQADataBinder binder = new LiveQADataBinder(adapter, "act-1", null);
        adapter.addAllBinder(Collections.singletonList(binder));
        // Enabled, inactive and moderator: row 0 is the disabled guideline row and row 1 the
        // moderation row.
        binder.updateLiveQaState(state(true, false, true));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertFalse(row.itemView.isEnabled());

        // The holder made for position 0 is bound at position 1, so the moderation bind must set
        // the enabled state itself rather than rely on a fresh view.
        adapter.bindViewHolder(row, 1);
        assertEquals(context.getString(R.string.session_detail_live_q_a_moderator_access), rowText(row));
        assertTrue(row.itemView.isEnabled());
    }

    /** A session's reminder set from its page and then set to "None" is removed, and told so. */
    @Test
    public void reminderSetToNoneIsRemovedAndReportedAsDone() {
        // act-1 is read as a Session from the event database built in setup.
        Session session = SyncObject.findFirstByOid(Session.class, "act-1");
        ReminderManager reminders = new ReminderManager(context);

        // Option 1 sets a reminder and option 0 is "None"; each call returns true, and the
        // Reminder count goes from 1 to 0.
        assertTrue(reminders.dialogSelectedOptionAtIndexWithRemindable(1, session, null));
        assertEquals(1, SyncObject.getCount(Reminder.class));
        assertTrue(reminders.dialogSelectedOptionAtIndexWithRemindable(0, session, null));
        assertEquals(0, SyncObject.getCount(Reminder.class));
    }

    /**
     * The same text view id is read for both kinds of Live Q&A row.
     */
    private static String rowText(RecyclerView.ViewHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.view_session_detail_liveqa_row_text)).getText().toString();
    }

    /**
     * Maps the three flags to is_enabled, is_active and is_moderator and adds a fixed
     * post_question_url that no test here reads.
     */
    private static SessionLiveQAState state(boolean enabled, boolean active, boolean moderator) throws Exception {
        return new SessionLiveQAState(new JSONObject().put("is_enabled", enabled).put("is_active", active)
                .put("is_moderator", moderator).put("post_question_url", "https://localhost:8085/questions"));
    }

    private static DetailActivity open(String url) {
        return start(DetailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Starts the screen with the theme the app's screens have (no window action bar; the toolbar is theirs). */
    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        // setTheme runs on the built instance before setup() drives create, start and resume, so
        // the theme is in place before onCreate.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        return controller.setup().get();
    }

    /**
     * Returns whether the condition became true within the limit Screens.waitFor is given.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        return Screens.waitFor(condition, 500);
    }

    private static List<String> texts(Activity activity) {
        return Screens.texts(activity, 800);
    }

}
