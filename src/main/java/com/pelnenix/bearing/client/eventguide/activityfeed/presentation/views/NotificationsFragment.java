/*
 * Shows the selected event's notifications newest first and marks them read when the user leaves
 * the list. A cursor loader queries the notifications URI. Each finished load hands the cursor to
 * the adapter and stores the newest published_at value in lastPublishedAt. markAsRead consumes
 * that value: when the page is swiped out of view, or paused while visible, it posts a change
 * notification for the list URI on a pool thread. It then clears the value, so later calls do
 * nothing until another load finishes.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView with no cursor; it gets one only when the loader delivers.
     */
    NotificationsAdapter adapter;
    /**
     * Stays empty until a non-empty load finishes; markAsRead treats empty as nothing to mark.
     */
    String lastPublishedAt = "";
    /**
     * Holds the last value passed to setUserVisibleHint; it is used to detect a visible-to-hidden
     * change and is checked again by onPause.
     */
    boolean isVisible;

    @Override
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(),
                "notifications").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_notifications);
        emptyListViewHolder.setTitleText(
                getResources().getString(R.string.activity_feed_notifications_empty_set_title));
        emptyListViewHolder.setDescriptionText(
                getResources().getString(R.string.activity_feed_notifications_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);

        //load the data last
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, NotificationsFragment.this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Marks read only on a visible-to-hidden transition, so hiding a page that was already
        // hidden does not repeat it.
        if (!isVisibleToUser) {
            if (isVisible) {
                markAsRead();
            }
        }
        isVisible = isVisibleToUser;
    }

    public void markAsRead() {
        if (!TextUtils.isEmpty(lastPublishedAt)) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            // params[0] carries lastPublishedAt and params[1] carries the list URI as a string.
            // Clearing lastPublishedAt afterwards makes a second call return early until the next
            // load sets it again.
            AsyncTaskInstrumentation.executeOnExecutor(
                    new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {
                            // Runs on a pool thread; the resolver was taken on the main thread
                            // while the fragment was still attached.
                            contentResolver.notifyChange(Uri.parse(params[1]), null);

                            lastPublishedAt = "";
                            return null;
                        }
                    },
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    lastPublishedAt, getListUri().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //mark as read if visible when leaving, or always for NAX events
        if ((!getActivity().isChangingConfigurations() && isVisible)  || Event.isNAXEventSelected()) {
            markAsRead();
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest first; onLoadFinished relies on this order to read the newest time from the first
        // row.
        String sortOrder = String.format("%s DESC", "published_at");

        return new CursorLoader(getContext(), getListUri(), null, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor keeps the previous lastPublishedAt.
        if (data != null && data.getCount() > 0) {
            //remember the newest time so we can mark all prior as read when exiting the fragment
            data.moveToFirst();
            lastPublishedAt = data.getString(data.getColumnIndex("published_at"));
        }

        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
