/*
 * Tests the location list screen against a real event database: before the test an SQLCipher
 * database is created at the event's path, given the event schema by script, and filled with two
 * organizations and two activities, then StorageManager is pointed at that event. The test adds
 * ItemsAtLocationFragment for location L1 to a bare FragmentActivity, polls the main looper until
 * the adapter has rows, and checks the title, the row order, subtitle visibility and the detail
 * intent a row click starts. After the test the database is closed and the oid cleared.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;

import java.io.File;

import de.greenrobot.dao.DbUtils;
import net.sqlcipher.database.SQLiteDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A list screen on the framework (ListViewFragment, ModelLoader, a CursorModel and an
 * ADataSourceAdapter): everything at a location, read from the event database, and a row opening
 * its detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsAtLocationListTest {

    private static final String EVENT = "listEvent";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void eventDatabase() throws Exception {
        // The event directory is created first so the database file can be opened at its full
        // path.
        new File(DatabaseHelper.getEventDBDirForOid(EVENT)).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getEventDBFullPathForOid(EVENT), "", null);
        // The schema script is run through the SQLCipherDatabase wrapper around the connection
        // just opened.
        DbUtils.executeSqlScript(context, new SQLCipherDatabase(db), "migrations/2017010100_event_schema.sql", true);
        // o2 sits at L2, so it must not show in L1's list.
        db.execSQL("INSERT INTO organizations (oid, organization_name, location_oid) VALUES ('o1', 'Acme', 'L1'), ('o2', 'Elsewhere Inc', 'L2')");
        // Closing is inserted before Keynote, so the expected order proves sorting by start time
        // rather than by insertion.
        db.execSQL("INSERT INTO activities (oid, name, location_oid, start_datetime, end_datetime) VALUES "
                + "('a2', 'Closing', 'L1', '2017-01-02 17:00:00', '2017-01-02 18:00:00'), "
                + "('a1', 'Keynote', 'L1', '2017-01-02 09:00:00', '2017-01-02 10:00:00')");
        // The setup connection is closed before StorageManager is pointed at the event.
        db.close();
        StorageManager.setEventDatabaseOid(EVENT);
    }

    @After
    public void closeDatabase() {
        // The database is closed by the plain oid here, the same value passed to
        // setEventDatabaseOid.
        StorageManager.getInstance().closeEventDatabase(EVENT);
        StorageManager.setEventDatabaseOid(null);
    }

    @Test
    public void showsTheRowsAtTheLocationAndARowOpensItsDetail() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ItemsAtLocationFragment fragment = new ItemsAtLocationFragment();
        Bundle arguments = new Bundle();
        arguments.putString("location_oid", "L1");
        fragment.setArguments(arguments);
        // commitNow runs the transaction at once, so the fragment's list view exists on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getListView();
        // Rows load off the calling thread, so the loop idles the main looper and sleeps 20 ms
        // until rows arrive, for at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The fragment is expected to set the host activity's title.
        assertEquals(activity.getString(R.string.items_at_location), activity.getTitle().toString());
        // Organizations first, then the activities by start time; other locations' rows are left out.
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row view for each check.
        View acme = list.getAdapter().getView(0, null, list);
        assertEquals("Acme", ((TextView) acme.findViewById(R.id.list_item_title)).getText().toString());
        // The organization row hides its subtitle, while the activity row shows a non-empty one.
        assertEquals(View.GONE, acme.findViewById(R.id.list_item_subtitle).getVisibility());
        View keynote = list.getAdapter().getView(1, null, list);
        assertEquals("Keynote", ((TextView) keynote.findViewById(R.id.list_item_title)).getText().toString());
        TextView when = keynote.findViewById(R.id.list_item_subtitle);
        assertEquals(View.VISIBLE, when.getVisibility());
        assertFalse(when.getText().toString().isEmpty());
        assertEquals("Closing", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.list_item_title)).getText().toString());

        // Position and id 1 select the Keynote row; performItemClick returns true only when an
        // item click listener handled it.
        assertTrue(list.performItemClick(keynote, 1, 1));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The detail link names the table and the row's oid, and the oid is also passed as an
        // extra.
        assertEquals("bearing://detail?tableName=activities&oid=a1", detail.getDataString());
        assertEquals("a1", detail.getStringExtra("oid"));
    }
}
