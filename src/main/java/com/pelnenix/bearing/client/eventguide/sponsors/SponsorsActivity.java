/*
 * Puts a one-column RecyclerView into the guide layout's container and fills it from a cursor
 * loader over the sponsors content provider. onCreate adds the list before it starts the loader,
 * so the list exists by the time onLoadFinished sets an adapter on it. Each finished load sets a
 * new SponsorsAdapter over the new cursor.
 */
package com.pelnenix.bearing.client.eventguide.sponsors;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's sponsors (nx://sponsors, the featured sponsors card's "see all"), grouped under their
 * sponsorship levels; a sponsor opens its detail page.
 */
public class SponsorsActivity extends GuideActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(R.string.sponsors_default_header);

        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        ((ViewGroup) findViewById(R.id.container)).addView(list);
        // initLoader reuses a loader that already exists under this id, for example after a
        // configuration change, and does not run the query again.
        getSupportLoaderManager().initLoader(R.id.cc_sponsors_loader, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // SponsorsAdapter heads each level once, so the rows come sorted by level.
        return new CursorLoader(this, SponsorsContentProvider.getUri(), null, null, null,
                "sponsorship_level, organization_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        list.setAdapter(new SponsorsAdapter(this, data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
