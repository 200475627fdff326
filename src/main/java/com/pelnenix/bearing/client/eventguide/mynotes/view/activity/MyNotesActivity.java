/*
 * Loads the signed-in user's note records from the local database on a background thread each time
 * the screen starts. It resolves a display name for the entity each note belongs to and hands the
 * list to the view model's adapter. After each load it switches the empty view on or off and
 * rebuilds the options menu. The share item exists only while the adapter has rows, so the menu
 * has to be rebuilt after every load. The view model reaches back through IMyNotesAction.login to
 * open the login page.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * My Notes: the notes the user wrote on the event's sessions, people, places and exhibitors, with
 * an action to send them all by email.
 */
public class MyNotesActivity extends GuideActivity implements IMyNotesAction {

    private static final int MENU_SHARE = 1;

    private MyNotesViewModel viewModel;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list layout is inflated into the container of the GuideActivity layout; with
        // attachToRoot true, inflate returns the container itself, so the lookups below search the
        // whole container.
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        View content = LayoutInflater.from(this).inflate(R.layout.base_recyclerview_layout, container, true);
        RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed as the view model's IMyNotesAction, so login requests come back
        // to login below.
        viewModel = new MyNotesViewModel(new MyNotesRecyclerAdapter(), this);
        list.setAdapter(viewModel.getAdapter());
        viewModel.setEmptyListViewHolder(content);
        emptyView = content.findViewById(android.R.id.empty);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.side_nav_my_items_my_notes);
        viewModel.logMyNotesMetrics(getString(R.string.side_nav_my_items_my_notes), getIntent().getExtras());
        // Notes are loaded again on every start, so notes changed on another screen show up when
        // the user returns.
        loadNotes();
    }

    private void loadNotes() {
        // Database reads run off the main thread; executeOnExecutor uses the thread pool rather
        // than AsyncTask's default serial queue.
        new AsyncTask<Void, Void, List<MyNote>>() {
            @Override
            protected List<MyNote> doInBackground(Void... params) {
                List<MyNote> notes = new ArrayList<>();
                // When the user is not signed in, the list is empty, and onPostExecute then shows
                // the empty view and no share action.
                if (!AuthenticationHelper.isAuthenticated()) {
                    return notes;
                }
                // Only records whose share_type is NOTE are read, with the most recently updated
                // first, and that order carries through to the list.
                for (CompassItem item : SyncObject.findByCriteria(CompassItem.class, "share_type = ?",
                        new String[]{CompassItem.ShareType.NOTE.name()}, "updated_at DESC")) {
                    // Records with an empty message are left out, so blank notes never get a row.
                    if (TextUtils.isEmpty(item.getMessage())) {
                        continue;
                    }
                    // The title is null when the entity cannot be found; the row then shows only
                    // the note text.
                    notes.add(new MyNote(item.getEntityTableName(), item.getEntityRecordOid(),
                            entityName(item.getEntityTableName(), item.getEntityRecordOid()), item.getMessage()));
                }
                return notes;
            }

            @Override
            protected void onPostExecute(List<MyNote> notes) {
                // The adapter is swapped first, because onCreateOptionsMenu checks the adapter's
                // item count when the menu is rebuilt below.
                viewModel.swapData(notes);
                if (notes.isEmpty()) {
                    viewModel.updateEmptyView();
                }
                emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
                // This rebuilds the menu, adding or dropping the share item to match the new
                // count.
                supportInvalidateOptionsMenu();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The name of the entity a note is on, or null when it is not in the event's data.
     */
    private static String entityName(String tableName, String oid) {
        // An unknown or null table name gives no model class, and a null oid skips the lookup;
        // either way the result is null.
        Class<? extends SyncObject> modelClass = tableName != null ? EntityMetadata.modelClassForTableName(tableName, false) : null;
        SyncObject entity = modelClass != null && oid != null ? SyncObject.findFirstByOid(modelClass, oid) : null;
        // For people the name is built by fullNameWithSuffix; every other entity uses its "name"
        // column.
        if (entity instanceof ContactablePerson) {
            return ((ContactablePerson) entity).fullNameWithSuffix();
        }
        return entity != null ? entity.getAsString("name") : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Share is offered only when at least one note has loaded.
        if (viewModel != null && viewModel.getAdapter().getItemCount() > 0) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.my_notes_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            viewModel.logNotesExportMetrics();
            viewModel.shareNotesByEmail(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void login() {
        // Hands this screen's nx URL to the login redirect along with the activity.
        AuthenticationHelper.redirectToLoginPage(this, "nx://notes");
    }
}
