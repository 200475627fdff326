package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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

    private static final int[] TAB_TITLES = {R.string.activity_feed_tab_feed,
            R.string.activity_feed_tab_social_wall, R.string.activity_feed_tab_notifications};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(R.string.side_nav_my_items_activity_feed);

        View tabs = getLayoutInflater().inflate(R.layout.guide_tabs_layout, (ViewGroup) findViewById(R.id.container));
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new FeedFragment() : position == 1 ? new SocialWallFragment() : new NotificationsFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) tabs.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /** The feed's posts, newest first; a post's comments open in CommentListActivity. */
    public static class FeedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView list = new RecyclerView(getActivity());
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            list.setAdapter(new ActivityFeedAdapter(new ActivityFeedModel(), getActivity()));
            return list;
        }
    }
}
