package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.game.widget.AchievementCustomToast;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the app's activities. While one is in front it shows the achievements the game awards
 * ("com.pelnenix.game.achievementAwarded") as toasts, and it hands out themed resources for the
 * app or the selected event (one {@link ResourceProxy} per database context, closed with the
 * activity).
 */
public abstract class BaseGameActivity extends AppCompatActivity {

    private static final String TAG = BaseGameActivity.class.getSimpleName();

    private final Map<DBContext.DBContextType, ResourceProxy> resourceProxies =
            new EnumMap<DBContext.DBContextType, ResourceProxy>(DBContext.DBContextType.class);

    private final BroadcastReceiver achievementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "achievements" extra holds one Achievement. A broadcast without it shows
            // nothing.
            Achievement achievement = intent.getParcelableExtra("achievements");
            if (achievement != null) {
                new AchievementCustomToast(achievement).showForDuration();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is resumed, so awards made while it is paused show no
        // toast. onPause must unregister this same receiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(
                achievementReceiver, new IntentFilter("com.pelnenix.game.achievementAwarded"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(achievementReceiver);
    }

    /** The resources themed for the app or for the selected event. */
    public Resources getResources(DBContext.DBContextType type) {
        // One proxy per context type, made on first use and reused until onDestroy.
        ResourceProxy proxy = resourceProxies.get(type);
        if (proxy == null) {
            // The proxy wraps the activity's own resources, with their assets, metrics and
            // configuration.
            Resources real = super.getResources();
            proxy = new ResourceProxy(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration(), this, type);
            proxy.setRealResources(real);
            resourceProxies.put(type, proxy);
        }
        return proxy;
    }

    /**
     * Counts the action for the current player of the selected event: the game service loads (or
     * makes) the player off the main thread, stores the action when an achievement still wants it,
     * awards what it completes and uploads the player's actions. Nothing happens when the event
     * does not play the game.
     */
    public void registerPlayerAction(PlayerAction.TriggerName action) {
        String eventOid = Event.getSelectedEventOid();
        // Returns before any work is queued when there is no action, no selected event or the game
        // is off.
        if (action == null || eventOid == null || !new GameState().isGameEnabled()) {
            return;
        }
        Intent work = new Intent(this, GameService.class);
        work.putExtra("event_oid", eventOid);
        // The action goes as its enum name, a String extra.
        work.putExtra("player_action", action.name());
        // The work runs off the main thread, not in this call.
        GameService.enqueueWork(this, work);
    }

    public Context getContext() {
        return this;
    }

    public boolean isTablet() {
        return ApplicationDelegate.isTablet();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every proxy is closed even if another one fails; a failure is only logged.
        for (ResourceProxy proxy : resourceProxies.values()) {
            try {
                proxy.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onDestroy", "closing the resource proxy", e);
            }
        }
        // Cleared so no closed proxy stays in the map.
        resourceProxies.clear();
    }
}
