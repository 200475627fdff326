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

    /** The pager resumes the pages beside the one shown too: only the page shown names the screen. */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && getActivity() != null) {
            getActivity().setTitle(getTitle());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // An activity is sure only once the fragment is resumed; a hint that comes earlier is
        // handled by onResume.
        if (isVisibleToUser && isResumed()) {
            getActivity().setTitle(getTitle());
        }
    }

    /**
     * Tells the game's pages (within the app) that the user was updated, so they reload.
     */
    protected void dispatchInternalUserUpdatedEvent() {
        // A local broadcast stays within this app's process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }
}
