package com.pelnenix.bearing.game;

import android.os.Bundle;

import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event's game (nx://settings, the row the Me screen and the side navigation's settings show
 * only while the game is on): the player's progress, the leaderboard and the rules, one per tab.
 */
public class GameActivity extends GuideActivity {

    /**
     * This order must match the positions built in onCreate: 0, 1, then rules.
     */
    private static final String[] TAB_TITLES = {MyProgressFragment.TITLE, LeaderboardFragment.TITLE, RulesFragment.TITLE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();

        // Any position past 1 gets the rules page.
        showTabs(TAB_TITLES, position -> position == 0 ? new MyProgressFragment()
                : position == 1 ? new LeaderboardFragment() : new RulesFragment());
    }
}
