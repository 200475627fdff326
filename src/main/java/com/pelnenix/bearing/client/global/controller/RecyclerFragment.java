package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * Base of the list screens built on a RecyclerView. The subclass names its layout
 * ({@link #getContentId()}), which holds the list (an EmptyRecyclerView with id {@code recycler_list},
 * showing {@code @android:id/empty} while it has no rows) and a spinner ({@code progress_indicator});
 * it sets the adapter itself and loads the rows of {@link #getListUri()}.
 */
public abstract class RecyclerFragment extends Fragment {

    private RecyclerView recyclerView;
    private View progressIndicator;

    /** The layout resource of this screen. */
    protected abstract int getContentId();

    /** The content Uri the list's rows come from; null when they come from elsewhere. */
    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        // The layout must hold a RecyclerView under recycler_list; a missing view fails on the
        // next line, and a view of another type fails the cast.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        // Called on each view creation, so an override gets a new manager for each new view. The
        // context is the hosting activity.
        recyclerView.setLayoutManager(setupLayoutManager(getActivity()));
        progressIndicator = view.findViewById(R.id.progress_indicator);
        return view;
    }

    /** The list's layout manager: one column by default. */
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * Null until onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Shows the spinner while the rows load, hides it once they are there. */
    public void setLoading(boolean loading) {
        // The spinner is optional in the layout, and it is still null before onCreateView; in both
        // cases this does nothing.
        if (progressIndicator != null) {
            progressIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
