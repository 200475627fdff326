/*
 * Shows the opened event's social wall as a grid of tiles, with pull-to-refresh, endless scrolling
 * and a back-to-top button. FetchSocialWallDataIntentService does the fetching: a first launch or
 * a pull starts a refresh, and scrolling near the end asks for the next page. When the service
 * broadcasts that the wall was refreshed, the fragment replaces its load-more listener and
 * restarts the cursor loader. Each load stops the refresh indicator and checks event settings for
 * a next page URL to decide whether the adapter keeps its spinner row, then swaps in the new
 * cursor. Scroll listeners live from onStart to onStop, and the broadcast receiver from
 * onViewCreated to onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.layoutmanager.AutoFitGridLayoutManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

public class SocialWallFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView with no cursor and the spinner row already on, so the spinner shows
     * before any data arrives.
     */
    SocialWallAdapter adapter;

    /**
     * Non-null only while registered; the register and unregister methods use it as the
     * registration flag.
     */
    private BroadcastReceiver receiver;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both listeners are created in onStart and removed in onStop, so repeated starts do not stack
     * extra listeners.
     */
    private RecyclerView.OnScrollListener scrollToTopListener;
    private RecyclerView.OnScrollListener loadMoreListener;

    private TextView backToTopButton;

    @Override
    protected Uri getListUri() {
        return EventContentProvider.buildEntityUri(new OpenedEvent().getOid(),
                "socialwall_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new SocialWallAdapter(null);
        adapter.setHasMore(true);  //initialize append progress indicator

        getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every side gets the margin, so neighbouring tiles end up two margins apart.
                int margin = parent.getResources().getDimensionPixelSize(R.dimen.social_wall_tile_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });

        getRecyclerView().setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.sw_empty_state);
        emptyListViewHolder.setTitleText(
                getResources().getString(R.string.activity_feed_social_wall_empty_set_title));
        emptyListViewHolder.setDescriptionText(
                getResources().getString(R.string.activity_feed_social_wall_empty_set_body));

        initBackToTopButton(view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(true);
                        refreshSocialWall();
                    }
                });

        //if no saved state, let's go grab data
        if (savedInstanceState != null) {
            //load the data last
            getLoaderManager().initLoader(R.id.cc_socialwall_gallery_loader, null, SocialWallFragment.this);
        } else {
            refreshSocialWall();
        }

        // On a fresh start this receiver is what first starts the loader.
        registerBroadcastReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();

        scrollToTopListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state is checked; while dragging or flinging, the fall-through
                // below hides the button.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    //if the topmost item is in view, hide the "back to top" button
                    if (((LinearLayoutManager)recyclerView.getLayoutManager())
                            .findFirstVisibleItemPosition() > 0) {
                        showBackToTopButton(true);
                        return;
                    }
                }
                showBackToTopButton(false);
            }
        };
        getRecyclerView().addOnScrollListener(scrollToTopListener);

        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);
    }

    private RecyclerView.OnScrollListener getNewEndlessOnScrollListener() {
        return new EndlessOnScrollListener((LinearLayoutManager)getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore() {
                // Skips the request once the last load found no next page URL, or when
                // getActivity() would be null.
                if (adapter.hasMore() && getActivity() != null) {
                    FetchSocialWallDataIntentService.loadMoreSocialWall(getActivity());
                }
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();

        if (scrollToTopListener != null) {
            getRecyclerView().removeOnScrollListener(scrollToTopListener);
        }
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so each new view registers again.
        unregisterBroadcastReceiver();
    }

    @Override
    protected int getContentId() {
        return R.layout.socialwall_layout;
    }

    @Override
    protected RecyclerView.LayoutManager setupLayoutManager(final Context context) {
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.social_wall_tile_size);
        final AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(context, itemWidth);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The spinner row spans every column so it sits alone on its line; each post tile
                // takes one span. With 3 columns and 7 posts, the posts fill rows of 3, 3 and 1,
                // and the spinner takes a full row below them.
                return (adapter != null && adapter.getItemViewType(position) == R.layout.sw_load_more_spinner)
                        ? layoutManager.getSpanCount() : 1;
            }
        });

        return layoutManager;
    }

    private void initBackToTopButton(View rootView) {
        backToTopButton = (TextView)rootView.findViewById(R.id.back_to_top_button);
        if (backToTopButton != null) {
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps without animation and hides the button at once instead of waiting for
                    // an idle scroll event.
                    getRecyclerView().getLayoutManager().scrollToPosition(0);
                    showBackToTopButton(false);
                }
            });
        }
    }

    private void showBackToTopButton(boolean show) {
        final int visibility = show ? View.VISIBLE : View.GONE;
        // Skips setVisibility when nothing changes, since the scroll listener calls this on every
        // scroll state change.
        if (backToTopButton != null && backToTopButton.getVisibility() != visibility) {
            backToTopButton.setVisibility(visibility);
        }
    }

    private void refreshSocialWall() {
        // The result comes back through the "refreshed" broadcast, not through this call.
        FetchSocialWallDataIntentService.refreshSocialWall(getActivity());
    }

    private void doneRefreshing() {
        // Swaps in a new load-more listener instance for the refreshed list.
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);

        // Restarting the loader reruns the query, and onLoadFinished then updates the spinner row
        // and the cursor. This step is skipped when the fragment is not attached.
        if (isAdded()) {
            //load the new data
            getLoaderManager().restartLoader(R.id.cc_socialwall_gallery_loader, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest posts first, by the "published" column.
        String sortOrder = String.format("%s DESC", "published");
        return new CursorLoader(getContext(), getListUri(), null, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // An empty or missing next page URL means no more pages. That removes the spinner row and,
        // through adapter.hasMore(), stops onLoadMore from fetching.
        String nextPageUrl = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
        if (adapter != null) {
            adapter.setHasMore(!TextUtils.isEmpty(nextPageUrl));  //if new URL leave progress indicator showing
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void registerBroadcastReceiver() {
        // Guarded so that repeated calls register only one receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    doneRefreshing();
                }
            };
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(receiver,
                            new IntentFilter("com.pelnenix.socialwall.refreshed"));
        }
    }

    public void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            // Clearing the field lets a later registerBroadcastReceiver call register again.
            receiver = null;
        }
    }
}
