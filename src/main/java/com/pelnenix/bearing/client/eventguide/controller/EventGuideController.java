package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventguide.guide.view.NaxGuideFragment;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.bearing.net.httpclient.HttpRetryTask;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

/**
 * The event guide's main screen. It opens the event it is started with (extra
 * "com.pelnenix.activeEvent", else the selected one), shows the event's launch area under the
 * tag "centerFragment" with the navigation items beside it, opens the page an nx URL names
 * ("nx_url_to_open_next"; not before the login an event requires), asks for a login on entry when
 * the event wants one ({@link LoginPromptFragment}), monitors the event's beacon triggers
 * ({@link BeaconMonitoringService}), and while the event is open retries its failed requests
 * ({@link HttpRetryTask}). A NAX event's home shows its cards instead ({@link NaxGuideFragment}).
 */
public class EventGuideController extends GuideActivity implements View.OnClickListener {

    private static final String TAG = EventGuideController.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra overrides the stored selection. It is set before super.onCreate, so the base
        // activity's setup already runs with this event selected.
        Event event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        if (event != null) {
            Event.setSelectedEvent(event);
        }
        super.onCreate(savedInstanceState);

        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            // Nothing to guide: back to the directory.
            backToAllEvents();
            return;
        }
        // The event's entity metadata (which model each table holds) is read from its database.
        EntityMetadata.invalidateCache();
        // Started for this event's oid; onDestroy stops it only when the activity finishes.
        HttpRetryTask.startRetryTask(eventOid);
        BeaconMonitoringService.startService(this, "event-guide-opened", Event.getSelectedEvent());

        // After recreation the fragment manager restores the center fragment, and replacing it
        // would lose that fragment's state.
        if (getSupportFragmentManager().findFragmentByTag("centerFragment") == null) {
            exchangeFragmentByTag(Event.isNAXEventSelected() ? new NaxGuideFragment() : new TabletSplashFragment(),
                    "centerFragment", R.id.container);
        }
        // Only on first creation; otherwise a rotation would ask for the login again and reopen
        // the URL.
        if (savedInstanceState == null) {
            showLoginPromptIfNeeded(eventOid);
            openNextUrl(getIntent());
        }
    }

    /** An event that wants (or requires) a login asks for it on entry. */
    private void showLoginPromptIfNeeded(String eventOid) {
        Event event = Event.getSelectedEvent();
        if (event == null || !AuthenticationHelper.shouldShowLoginPrompt(eventOid)
                || getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG) != null) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("name", event.getName());
        arguments.putString("event_thumb_url", event.getEventThumbUrl());
        LoginPromptFragment prompt = new LoginPromptFragment();
        prompt.setArguments(arguments);
        prompt.show(getSupportFragmentManager(), LoginPromptFragment.TAG);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent instead of the one that first started the
        // activity.
        setIntent(intent);
        openNextUrl(intent);
    }

    private void openNextUrl(Intent intent) {
        String nxUrl = intent.getStringExtra("nx_url_to_open_next");
        // An event that requires a login opens no page before the user has logged in.
        if (TextUtils.isEmpty(nxUrl) || AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
            return;
        }
        try {
            Intent target = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nxUrl);
            // Extras under "com.pelnenix.extraData" are passed on to the opened page.
            Bundle extraData = intent.getBundleExtra("com.pelnenix.extraData");
            if (extraData != null) {
                target.putExtras(extraData);
            }
            startActivity(target);
        } catch (Exception e) {
            CCLogger.error(TAG, "openNextUrl", "Error opening nx url = " + nxUrl, e);
        }
    }

    /** A launch button (its tag is its launch item) opens the item as the navigation does. */
    @Override
    public void onClick(View view) {
        // Every view using this listener must carry a LaunchItem tag; a missing tag throws at
        // getUrl.
        LaunchItem launchItem = (LaunchItem) view.getTag();
        DrawerNavigationHelper.open(launchItem.getUrl(), this, launchItem);
    }

    /** Sends the game actions the current player has stored for this event (the app's game feature on). */
    public void dispatchDeferredPlayerActions() {
        String eventOid = Event.getSelectedEventOid();
        // Nothing is sent without a selected event or with the "game" feature off.
        if (eventOid == null || !ApplicationSettings.isFeatureEnabled("game")) {
            return;
        }
        // The game service loads the player off the main thread (its requests need this thread).
        Intent work = new Intent(this, GameService.class);
        work.putExtra("event_oid", eventOid);
        GameService.enqueueWork(this, work);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event closes with its guide (not when the screen is only recreated).
        if (isFinishing()) {
            HttpRetryTask.stopRetryTask();
        }
    }
}
