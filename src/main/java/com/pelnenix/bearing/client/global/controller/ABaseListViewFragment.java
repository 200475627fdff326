package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * Base of the list screens built on a ListView. The subclass names its layout
 * ({@link #specifyContentViewId()}, holding the list {@code @android:id/list} and its empty view
 * {@code @android:id/empty}) and builds its adapter in {@link #setupDataSource(Bundle)}.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    /** The state the fragment was recreated from; null on a fresh start. */
    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getParameters, since the data source is built later than onCreate.
        savedState = savedInstanceState;
    }

    /** The layout resource of this screen. */
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to the container.
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getListView needs the view from onCreateView, which exists from here on.
        setupFastScroll();
    }

    /** Lists get the fast scroll thumb; screens with short or special lists turn it off. */
    public void setupFastScroll() {
        getListView().setFastScrollEnabled(true);
    }

    /**
     * What the data source is built from: the saved state when the fragment was recreated (it
     * holds what the subclass saved, e.g. a loaded model), otherwise the fragment's arguments.
     */
    protected Bundle getParameters() {
        // After recreation the saved state is used even if the subclass saved nothing in it, so
        // the arguments are not read then.
        return savedState != null ? savedState : getArguments();
    }

    /** Builds the list's data source from {@link #getParameters()}. */
    public void setupDataSourceWithParameters() {
        setupDataSource(getParameters());
    }

    /** Builds the list's adapter (and model) and sets it with {@link #setListAdapter}. */
    protected abstract void setupDataSource(Bundle parameters);
}
