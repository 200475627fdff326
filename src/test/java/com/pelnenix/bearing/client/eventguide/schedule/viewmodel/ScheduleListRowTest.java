/*
 * Builds one schedule row the way the schedule list does and checks the view model made from it.
 * Setup selects an event, migrates its database twice (the default migration, then the native
 * spec) and registers the content provider last, once the database is ready. The test inserts an
 * activity, its main image, a schedule item and three invitees with raw SQL, then queries through
 * the URI, selection, arguments and sort order that the criteria helper supplies. Teardown closes
 * the database and clears the stored oid and selected event, so no state carries over into the
 * next test.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ModelJsonTest;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.DatabaseLayerTest;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Schedule list rows as the list reads them: EventContentProvider's views, then the row view model. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListRowTest {
    /**
     * The same oid goes into the selected event's JSON, the server database, the storage oid and
     * both migrations, so all of them name one database.
     */
    private static final String EVENT_OID = "evt-schedule";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openEventDatabase() throws Exception {
        // The selected event is set first because the criteria builder reads it back through
        // Event.getSelectedEvent().
        Event.setSelectedEvent(Event.fromJSON(ModelJsonTest.eventJson().put("oid", EVENT_OID)));
        DatabaseLayerTest.serverEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(EVENT_OID);
        // Each migration must report SUCCESS, so a failed migration stops the test here rather
        // than inside a later query.
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(context, EVENT_OID));
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(context, EVENT_OID, new MigrationSpec.NativeSpec()));
        // Registering the provider under its authority lets context.getContentResolver().query
        // reach it in the test.
        Robolectric.setupContentProvider(EventContentProvider.class, EventContentProvider.AUTHORITY);
    }

    @After
    public void closeEventDatabase() {
        // Teardown runs in the reverse order of setup: the database is closed before its oid and
        // the selected event are cleared.
        StorageManager.getInstance().closeEventDatabase(EVENT_OID);
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    /**
     * The user organizes a session (with its icon and main image) whose registration is pending,
     * and has invited two others, one of whom declined.
     */
    @Test
    public void myScheduleRowShowsIconRegistrationAndInvitationCounts() {
        DatabaseQueryHelper queries = StorageManager.getInstance().getDatabaseQueryHelper();
        queries.execSQL("INSERT INTO activities (oid, name, start_datetime, icon_name, capacity_type, session_state)"
                + " VALUES ('a1', 'Keynote', '2017-01-02 09:00:00', 'star', 'limited', 'full')");
        // The asset is linked to activity a1 through entity_table_name and entity_record_oid, and
        // its URL is expected as row.assetUrl.
        queries.execSQL("INSERT INTO assets (oid, entity_table_name, entity_record_oid, asset_type, asset_url)"
                + " VALUES ('as1', 'activities', 'a1', 'IMAGE_MAIN', 'https://example.com/keynote.png')");
        // available_actions holds only view and delete, and the row is expected to come out with
        // isEditable false.
        queries.execSQL("INSERT INTO schedule_items (oid, entity_table_name, entity_record_oid, registration_status, available_actions)"
                + " VALUES ('s1', 'activities', 'a1', 'pending_registration', 'view,delete')");
        // The organizer 'me' has a null state, guest1 is pending and guest2 has declined, which
        // gives the counts checked at the end.
        queries.execSQL("INSERT INTO schedule_item_invitees (oid, schedule_item_oid, ident, is_organizer, state) VALUES"
                + " ('i1', 's1', 'me', 1, NULL), ('i2', 's1', 'guest1', 0, 'pending'), ('i3', 's1', 'guest2', 0, 'declined')");

        // The criteria select the my-schedule list for user 'me' and ignore declined invitees.
        ScheduleCriteriaHelper criteria = new ScheduleCriteriaHelper.Builder()
                .listName("my-schedule")
                .selectedEvent(Event.getSelectedEvent())
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser("me")
                .build();
        ScheduleListItemViewModel row;
        // The view model is built inside the try block because it reads the cursor, which is
        // closed on exit.
        try (Cursor cursor = context.getContentResolver().query(criteria.getListUri(), null,
                criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder())) {
            // Exactly one row comes back, although the item has three invitee rows and one asset.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            row = ScheduleListItemViewModel.buildScheduleListItemViewModel(cursor);
        }

        assertEquals("star", row.iconName);
        assertEquals("https://example.com/keynote.png", row.assetUrl);
        assertEquals("pending_registration", row.registrationStatus);
        // A pending_registration status sets isReservationPending and leaves isScheduled false.
        assertTrue(row.isReservationPending);
        assertFalse(row.isScheduled);
        assertEquals("limited", row.capacityType);
        assertEquals("full", row.sessionState);
        assertTrue(row.isOrganizer);
        assertFalse(row.isEditable);
        // Two invitations were sent (guest1 and guest2, not the organizer), and only guest1 has
        // not declined, so the second count is 1.
        assertEquals(2, row.numOfInviteesSent);
        assertEquals(1, row.numOfNoneDeclinedSent);
    }
}
