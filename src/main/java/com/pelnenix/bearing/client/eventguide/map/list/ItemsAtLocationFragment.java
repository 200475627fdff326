/*
 * Shows the locations, organizations and activities tied to one or more map locations, and opens
 * the detail screen of a tapped row. The arguments read in onCreate (location_oid, location_oids,
 * map_oid) define an ItemsAtLocationModel, which a ModelLoader loads. onLoadFinished hands the
 * result to the adapter created in setupDataSource, and onLoaderReset clears it. A click copies
 * the tapped row into ContentValues, turns it into an nx URL with the adapter's generateUrl, and
 * lets IntentBuilder turn that URL into an Intent.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class ItemsAtLocationFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    private String mapOid;
    private String locationOid;
    private String[] locationOids;
    private ItemsAtLocationAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.items_at_location);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before onViewCreated starts the loader whose model is built
        // from these fields.
        setupParameters();
    }

    private void setupParameters() {
        if (getArguments() == null) {
            return;
        }

        this.locationOid = getArguments().getString("location_oid");

        // location_oids may be a String array or one comma-separated String. If getStringArray
        // yields null, the string form is split, so "a,b" becomes {"a", "b"}.
        if (getArguments().containsKey("location_oids")) {
            this.locationOids = getArguments().getStringArray("location_oids");
            if (locationOids == null) {
                this.locationOids = getArguments().getString("location_oids").split(",");
            }
        }

        this.mapOid = getArguments().getString("map_oid");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An existing loader is restarted rather than reused, so a recreated view queries again
        // with a model built from the current fields.
        if (getLoaderManager().getLoader(R.id.cc_items_at_location_loader) != null) {
            getLoaderManager().restartLoader(R.id.cc_items_at_location_loader, null, this);
        } else {
            getLoaderManager().initLoader(R.id.cc_items_at_location_loader, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        // Only a Cursor item leads to navigation; any other value is ignored.
        Object item = adapter.getItem(position);
        if (item instanceof Cursor) {
            String url = this.urlForCursorPosition((Cursor) item);
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url);
            startActivity(intent);
        }
    }

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        // onLoadFinished, onLoaderReset and onListItemClick all use this adapter, so it must exist
        // before the loader delivers.
        adapter = new ItemsAtLocationAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void setupFastScroll() {
        // fast scroll is not used for this list
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> model) {
        adapter.setModel(model);
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        adapter.setModel(null);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int i, Bundle args) {
        // Each create or restart gets a fresh model built from the current oid fields.
        return new ModelLoader(getActivity(), generateModel());
    }

    public ItemsAtLocationModel generateModel() {
        // A single location_oid takes precedence over location_oids; the varargs constructor wraps
        // it in a one-element array.
        if (locationOid != null) {
            return new ItemsAtLocationModel(this.mapOid, this.locationOid);
        }
        return new ItemsAtLocationModel(this.mapOid, this.locationOids);
    }

    private String urlForCursorPosition(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Reads the row at the cursor's current position, which getItem has already moved to the
        // tapped row.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return ItemsAtLocationAdapter.generateUrl(values);
    }
}
