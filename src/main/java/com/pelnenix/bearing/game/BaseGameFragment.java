package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;

/**
 * A page of the game (rules, leaderboard, my progress); while it shows, its title is the screen's.
 */
public abstract class BaseGameFragment extends Fragment {

    abstract String getTitle();

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(getTitle());
        }
    }
}
