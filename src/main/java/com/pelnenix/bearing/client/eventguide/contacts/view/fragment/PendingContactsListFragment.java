/*
 * Lists the pending contacts from the active event's contacts table with one cursor loader, whose
 * cursor goes straight to PendingContactsRecyclerAdapter. Between onStart and onStop, the receiver
 * supplied by ContactShareSyncHelper is registered with LocalBroadcastManager for the four accept
 * and ignore outcome actions. As a result, answers are reported only while the screen is started.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.PendingContactsRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The contact requests waiting for the user's answer, each with accept and ignore; a toast tells
 * how each answer went.
 */
public class PendingContactsListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private PendingContactsRecyclerAdapter adapter;
    /**
     * The receiver is fetched anew in each onStart and cleared in onStop, so onStop always
     * unregisters the instance that onStart registered.
     */
    private BroadcastReceiver answerReceiver;

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "contacts").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new PendingContactsRecyclerAdapter();
        getRecyclerView().setAdapter(adapter);
        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contact_pending);
        emptyListViewHolder.setDescriptionText(getString(R.string.contacts_pending_contacts_empty));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.contacts_pending_contacts_title);
        // Loading stays on until the loader's first cursor arrives.
        setLoading(true);
        getLoaderManager().initLoader(R.id.cc_pending_contacts_loader, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The helper supplies the receiver, so what happens for each outcome action is decided by
        // ContactShareSyncHelper, not by this fragment.
        answerReceiver = ContactShareSyncHelper.getInstance().getBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.contact.accept.complete");
        filter.addAction("com.pelnenix.contact.accept.error");
        filter.addAction("com.pelnenix.contact.ignore.complete");
        filter.addAction("com.pelnenix.contact.ignore.error");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(answerReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // It is unregistered before the field is cleared, because unregisterReceiver needs the
        // same object that was registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(answerReceiver);
        answerReceiver = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Orders rows by the upper-cased first name, last name and suffix run together, with a
        // null part treated as empty. For example, first "Ann" and last "Lee" give ANNLEE, which
        // sorts after first "Anna" and last "Berg" (ANNABERG), because A comes before L at the
        // fourth letter.
        return new CursorLoader(getActivity(), getListUri(), null, ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE, null,
                "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every delivered cursor, including later ones after the table changes, replaces the
        // adapter's cursor and clears loading.
        adapter.swapCursor(data);
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The null cursor makes the adapter let go of the reset loader's cursor.
        adapter.swapCursor(null);
    }
}
