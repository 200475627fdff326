/*
 * Shows the "me" list in a RecyclerView whose content is a MeListViewModel built in the
 * background. Each onResume restarts the loader, so MyTask builds a new view model from the
 * selected event. onLoadFinished hands it to the adapter and registers its broadcast receiver, and
 * onPause unregisters it. The logo area's visibility follows the selected event's branding flag.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;

public class MeListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<MeListViewModel> {

    public static final String ME_LIST_FRAGMENT_TAG = "MeListFragment";

    private MeListAdapter meListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        meListAdapter = new MeListAdapter();
        // The adapter is attached empty; onLoadFinished gives it its view model later.
        getRecyclerView().setAdapter(meListAdapter);

        return view;
    }

    @Override
    protected int getContentId() {
        return R.layout.me_list_layout;
    }

    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onResume runs after this and calls restartLoader, so even the first display gets a fresh
        // load.
        getLoaderManager().initLoader(R.id.cc_me_list_loader, null, this);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onLoadFinished, so the view model receives broadcasts
        // only between a finished load and the next pause.
        if (meListAdapter != null && meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().unregisterBroadcastReceiver();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        initCCLogoArea();
        reloadList();
    }

    /**
     * Causes the Model(data) to reload the list.
     * Methods from LoaderCallbacks to handle the new data.
     */
    private void reloadList() {
        getLoaderManager().restartLoader(R.id.cc_me_list_loader, null, this);
    }

    @Override
    public Loader<MeListViewModel> onCreateLoader(int id, Bundle args) {
        // The loading state stays on until onLoadFinished clears it.
        setLoading(true);
        return new MyTask(getContext());
    }

    @Override
    public void onLoadFinished(Loader<MeListViewModel> loader, MeListViewModel data) {
        setLoading(false);
        meListAdapter.setViewModel(data);

        if (meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().registerBroadcastReceiver();
        }
    }

    @Override
    public void onLoaderReset(Loader<MeListViewModel> loader) {

    }

    private void initCCLogoArea() {
        View ccLogo = getView().findViewById(R.id.cc_logo_area);
        Event event = Event.getSelectedEvent();

        if (event != null) {
            // Without a selected event, the logo keeps the visibility set by its layout.
            ccLogo.setVisibility(event.getCcBranding() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the last built view model so that a new start of loading can deliver it at once.
     */
    private static class MyTask extends AsyncTaskLoader<MeListViewModel> {

        MeListViewModel viewModel;

        public MyTask(Context context) {
            super(context);
        }

        @Override
        public MeListViewModel loadInBackground() {
            viewModel = new MeListViewModel(Event.getSelectedEvent());
            return viewModel;
        }

        @Override
        protected void onStartLoading() {
            // Delivers any cached result right away, then reloads only if the content changed or
            // nothing is cached. The first start has no cache, so it always forces a load.
            if (viewModel != null) {
                deliverResult(viewModel);
            }

            if (takeContentChanged() || viewModel == null) {
                forceLoad();
            }
        }
    }
}
