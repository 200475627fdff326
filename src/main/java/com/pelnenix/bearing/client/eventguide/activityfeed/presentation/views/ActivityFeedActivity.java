/*
 * Shows the event's activity feed as three tabs with titles from string resources. The tab factory
 * builds a new FeedFragment, SocialWallFragment or NotificationsFragment for the position asked;
 * the feed tab's list is a RecyclerView made in code.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's activity feed (nx://eventCompass): the feed's posts, the social wall and the event's
 * notifications, one per tab.
 */
public class ActivityFeedActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(R.string.side_nav_my_items_activity_feed);

        CharSequence[] titles = {getString(R.string.activity_feed_tab_feed),
                getString(R.string.activity_feed_tab_social_wall), getString(R.string.activity_feed_tab_notifications)};
        // The factory's order must match the titles array: position 0 is the feed, 1 the social
        // wall, and every other position, here only 2, gets the notifications.
        showTabs(titles, position -> position == 0 ? new FeedFragment()
                : position == 1 ? new SocialWallFragment() : new NotificationsFragment());
    }

    /** The feed's posts, newest first; a post's comments open in CommentListActivity. */
    public static class FeedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list is built in code rather than from a layout, and LinearLayoutManager lays
            // the rows out vertically by default.
            RecyclerView list = new RecyclerView(getActivity());
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Each new fragment view gets a new ActivityFeedModel, so the adapter starts from an
            // empty model rather than a shared one.
            list.setAdapter(new ActivityFeedAdapter(new ActivityFeedModel(), getActivity()));
            return list;
        }
    }
}
