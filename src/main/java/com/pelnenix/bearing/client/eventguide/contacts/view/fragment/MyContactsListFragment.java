/*
 * Shows the active event's contacts through two cursor loaders on the same URI.
 * MyContactsViewModel supplies the main loader's selection, arguments and sort order. A second
 * loader, started only when the user is signed in, selects pending contacts for the view model's
 * header. The fragment only routes each loader's results to the view model by loader id, and the
 * view model feeds the adapter. Each start while signed in also asks ContactSharingHandler for a
 * refresh and ignores its outcome.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.MyContactsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.MyContactsViewModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The user's contacts in alphabetical sections, headed by the count of pending contact requests
 * when there are any. Signed in, the contacts are refreshed from the hub each time the screen
 * starts; signed out, only scanned contacts are listed.
 */
public class MyContactsListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both objects are rebuilt in every onCreateView. The loader callbacks use them, which is why
     * the loaders are only started later, in onActivityCreated.
     */
    private MyContactsListRecyclerAdapter adapter;
    private MyContactsViewModel viewModel;

    @Override
    protected int getContentId() {
        return R.layout.base_recyclerview_layout;
    }

    @Override
    protected Uri getListUri() {
        // The URI is built from the active event, so both loaders read that event's contacts rows.
        return EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "contacts").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new MyContactsListRecyclerAdapter();
        // The view model wraps the adapter, and every cursor change goes through it rather than to
        // the adapter directly.
        viewModel = new MyContactsViewModel(adapter);
        getRecyclerView().setAdapter(adapter);
        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_contacts);
        emptyListViewHolder.setDescriptionText(getString(R.string.contacts_my_contacts_empty));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.side_nav_my_items_my_contacts);
        // Loading stays on until the main loader delivers; results from the pending loader never
        // clear it.
        setLoading(true);
        getLoaderManager().initLoader(R.id.cc_my_contacts_loader, null, this);
        if (AuthenticationHelper.isAuthenticated()) {
            // Signed out, no pending loader exists, so the view model never receives a pending
            // cursor.
            getLoaderManager().initLoader(R.id.cc_pending_contacts_loader, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loaders' cursors follow the contacts table, so the refreshed rows show by themselves.
        if (AuthenticationHelper.isAuthenticated()) {
            // All three callbacks are empty, so a failed refresh shows nothing and the list keeps
            // the rows it already has.
            new ContactSharingHandler().refreshContacts(new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int code, HttpHeaders headers, Object object) {
                }

                @Override
                public void didFinishWithError(HubError error) {
                }
            });
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The pending loader uses the fixed where clause with no arguments but shares the view
        // model's sort order.
        if (id == R.id.cc_pending_contacts_loader) {
            return new CursorLoader(getActivity(), getListUri(), null,
                    ContactsModel.PENDING_CONTACTS_WHERE_CLAUSE, null, viewModel.getSortOrder());
        }
        // Called right before the getters below, so the selection and its arguments are prepared
        // each time the main loader is created.
        viewModel.initializeSelectionParams();
        return new CursorLoader(getActivity(), getListUri(), null,
                viewModel.getLoaderSelection(), viewModel.getLoaderSelectionArgs(), viewModel.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == R.id.cc_pending_contacts_loader) {
            // Pending rows go to the view model's header handling; every other loader id is
            // treated as the main list.
            viewModel.onPendingContactsLoadFinished(data);
        } else {
            viewModel.swapCursor(data);
            setLoading(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == R.id.cc_pending_contacts_loader) {
            viewModel.onPendingContactsLoaderReset();
        } else {
            // The null cursor makes the view model drop the old one, so a reset loader's cursor is
            // not used again.
            viewModel.swapCursor(null);
        }
    }
}
