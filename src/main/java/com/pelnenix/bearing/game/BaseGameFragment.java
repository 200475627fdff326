package com.pelnenix.bearing.game;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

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

    /**
     * Tells the game's pages (within the app) that the user was updated, so they reload.
     */
    protected void dispatchInternalUserUpdatedEvent() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }
}
