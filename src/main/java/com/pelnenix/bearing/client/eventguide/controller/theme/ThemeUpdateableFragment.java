/*
 * Gives subclasses a theme hook: updateTheme runs on each start and again on each local
 * "com.pelnenix.themeUpdated" broadcast received between onStart and onStop.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A fragment that re-applies its theme when the theme changes ("com.pelnenix.themeUpdated"),
 * while it is started, and once each time it starts.
 */
public abstract class ThemeUpdateableFragment extends Fragment {

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();
        }
    };

    protected abstract void updateTheme();

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the application context's LocalBroadcastManager, the same instance onStop
        // unregisters from; keeping the receiver in a field makes both calls refer to one object.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(themeReceiver, new IntentFilter("com.pelnenix.themeUpdated"));
        updateTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(themeReceiver);
    }
}
