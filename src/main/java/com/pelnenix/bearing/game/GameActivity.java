package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's game (nx://settings, the row the Me screen and the side navigation's settings show
 * only while the game is on): the player's progress, the leaderboard and the rules, one per tab.
 */
public class GameActivity extends GuideActivity {

    private static final String[] TAB_TITLES = {MyProgressFragment.TITLE, LeaderboardFragment.TITLE, RulesFragment.TITLE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();

        View tabs = getLayoutInflater().inflate(R.layout.guide_tabs_layout, (ViewGroup) findViewById(R.id.container));
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MyProgressFragment() : position == 1 ? new LeaderboardFragment() : new RulesFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
        ((TabLayout) tabs.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }
}
