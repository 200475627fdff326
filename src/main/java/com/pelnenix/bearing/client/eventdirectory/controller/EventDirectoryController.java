/*
 * Hosts the event directory screen. It places an EventDirectoryFragment in the container under the
 * tag "centerFragment" and shows a search landing screen (phones) or search hint screen (tablets)
 * according to the state kept in a SearchParcel. It also waits for the app startup task before
 * finishing its setup. When StartupService says startup is needed, onStart shows a progress dialog
 * fragment and listens for local broadcasts that feed it messages and progress; the finish
 * broadcast then runs onAppStartupTaskFinished, which otherwise runs at once. That method sets the
 * title, starts a user refresh that reposts itself every minute until onStop, and opens a
 * deep-linked event when the intent carries one.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

/**
 * As a Runnable, the activity itself is the task posted on userUpdateHandler for the periodic user
 * refresh in run().
 */
public class EventDirectoryController extends BaseDrawerOrBottomNavActivity implements ManagedPermissionActivity, Runnable {

    private final static String TAG = EventDirectoryController.class.getSimpleName();

    /**
     * Created while the activity is constructed on the main thread, so every posted run() executes
     * there; it carries only this activity's refresh loop.
     */
    private Handler userUpdateHandler = new Handler();

    /**
     * Tablet variant of the search prompt, shown instead of the landing screen when search is
     * expanded and nothing has been submitted.
     */
    private LinearLayout searchHintScreen;
    private TextView searchHintBody;
    private PermissionManager permissionManager;
    /**
     * Null until restored in onCreate or created lazily by getSearchParcel, so other code reads it
     * through that getter.
     */
    private SearchParcel searchParcel;
    /**
     * Set by registerLocalBroadcastListener and unregistered in onStop; it stays null when startup
     * never needed the listener.
     */
    BroadcastReceiver receiver;

    /**
     * Assigned in onCreateOptionsMenu; the landing button's click handler expands it, so that
     * handler relies on the menu having been created.
     */
    MenuItem searchMenuItem;
    /**
     * Phone landing screen parts, looked up in onCreate and faded in or out by
     * checkShowingSearchScreen and the landing button animation.
     */
    LinearLayout searchLandingBtn;
    TextView searchLandingHeader;
    TextView searchLandingBody;
    RelativeLayout searchLandingScreen;
    ImageView searchLandingBg;

    @Override
    protected void onDrawerClose() {
        // Closing the drawer also closes any soft keyboard left open by the search field.
        AndroidUtility.dismissKeyboard(this);
    }

    @Override
    protected void onDrawerOpen() {

    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        super.onExpandSearchView(item);
        // The expanded flag is set first so that checkShowingSearchScreen takes its expanded
        // branch.
        getSearchParcel().setSearchExpanded(true);
        checkShowingSearchScreen();
    }

    @Override
    public void onCollapseSearchView(MenuItem item) {
        super.onCollapseSearchView(item);
        getSearchParcel().setSearchExpanded(false);
        // Both the typed and the submitted text are cleared, so a collapse discards the query and
        // a later expand starts on the landing or hint screen.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        // The instanceof test also covers a missing fragment, since null is never an instance.
        Fragment f = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (f instanceof EventDirectoryFragment) {
            ((EventDirectoryFragment) f).resetList();
        }
        checkShowingSearchScreen();
    }

    public void showSearchHintScreen() {
        // Does nothing when the layout has no hint container, so layouts without it are tolerated.
        if (this.searchHintScreen != null) {
            this.searchHintScreen.setVisibility(View.VISIBLE);
            this.searchHintBody.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchHintScreen() {
        if (this.searchHintScreen != null) {
            this.searchHintScreen.setVisibility(View.GONE);
            this.searchHintBody.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the search screen in three cases. With search expanded and a submitted query, both
     * screens are hidden so results show. With search expanded and no submitted query, tablets get
     * the hint screen and phones get the landing screen with fades. With search collapsed, the
     * visibility update is deferred to a background task's completion on the main thread.
     */
    public void checkShowingSearchScreen() {
        if (this.getSearchParcel().isSearchExpanded()) {
            if (!TextUtils.isEmpty(this.getSearchParcel().getSubmittedSearch())) {
                this.searchLandingScreen.setVisibility(View.GONE);
                this.hideSearchHintScreen();
            } else {
                if (this.isTablet()) {
                    this.showSearchHintScreen();
                } else {
                    // Every landing part is hidden first; only the body and the background are
                    // then faded in, so the header and button stay invisible while search is open.
                    searchLandingScreen.setVisibility(View.VISIBLE);
                    searchLandingHeader.setVisibility(View.INVISIBLE);
                    searchLandingBtn.setVisibility(View.INVISIBLE);
                    searchLandingBody.setVisibility(View.INVISIBLE);
                    searchLandingBg.setVisibility(View.INVISIBLE);

                    Animation a = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in_300);

                    searchLandingBody.startAnimation(a);
                    searchLandingBody.setVisibility(View.VISIBLE);

                    // don't animate in the background image for custom app.
                    if (!ApplicationDelegate.isCustomApp()) {
                        // The background is pushed 300 pixels down before it fades in, so it sits
                        // lower than in the plain landing layout.
                        searchLandingBg.setTranslationY(300f);
                        searchLandingBg.startAnimation(a);
                        searchLandingBg.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // The background step does no work; it only delays the visibility update until
            // onPostExecute runs on the main thread after a pass through the thread pool.
            new NamedAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doNamedInBackground() {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Skipped while the activity finishes, because the views are being torn down.
                    if (EventDirectoryController.this.isFinishing())
                        return;

                    // Expansion is read again here because the user may have expanded search after
                    // the task was started, and the deferred update must not hide a screen that is
                    // now needed.
                    if (EventDirectoryController.this.getSearchParcel().isSearchExpanded()) {
                        if (EventDirectoryController.this.isTablet())
                            EventDirectoryController.this.showSearchHintScreen();
                        else
                            EventDirectoryController.this.searchLandingScreen.setVisibility(View.VISIBLE);
                    } else
                        EventDirectoryController.this.searchLandingScreen.setVisibility(View.GONE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Order matters here. The parcel is restored before anything reads it, and the views are bound
     * before setupSearchLanding uses them. A duplicate launcher instance exits before any service
     * or fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no state was saved, searchParcel stays null and getSearchParcel later creates a
        // fresh one.
        if (null != savedInstanceState) {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        permissionManager = new PermissionManager(this);

        // Defaults to false when the extra is absent; onAppStartupTaskFinished reads it to switch
        // push notifications off.
        PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode", false));

        this.searchHintScreen = (LinearLayout)this.findViewById(R.id.event_directory_search_background);
        this.searchHintBody = (TextView)this.findViewById(R.id.event_directory_search_hint_body);
        this.searchLandingScreen = (RelativeLayout) this.findViewById(R.id.directory_search_landing);
        this.searchLandingBtn = (LinearLayout) this.findViewById(R.id.directory_search_landing_btn);
        this.searchLandingBg = (ImageView) this.findViewById(R.id.directory_search_landing_bg);
        this.searchLandingHeader = (TextView) this.findViewById(R.id.directory_search_landing_header);
        this.searchLandingBody = (TextView) this.findViewById(R.id.directory_search_landing_body);
        // Custom apps keep the background image hidden; checkShowingSearchScreen also skips fading
        // it in for them.
        if (ApplicationDelegate.isCustomApp())
            this.searchLandingBg.setVisibility(View.INVISIBLE);
        setupSearchLanding();

        // A launcher start that is not the task root finishes this duplicate instance.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // The return also skips the nx url handling, the services and the fragment, so the
            // duplicate does no work.
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A non-empty "nx_url_to_open_next" opens its target screen on top of the directory,
            // with the optional extra bundle copied into that intent. Any failure is only logged,
            // and the directory carries on.
            String nxUrl = extras.getString("nx_url_to_open_next");
            if (!TextUtils.isEmpty(nxUrl)) {
                Bundle extraBundle = extras.getBundle("com.pelnenix.extraData");
                try {
                    Intent targetIntent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nxUrl);
                    if (targetIntent != null) {
                        if (extraBundle != null) {
                            targetIntent.putExtras(extraBundle);
                        }
                        startActivity(targetIntent);
                    }
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. Error message = %s", nxUrl, e.getLocalizedMessage()), e);
                }
            }
        }

        // These services are started on every creation that gets past the duplicate check.
        startService(new Intent(this, AnalyticsEngine.class));
        BeaconMonitoringService.startService(this, "event-directory-opened");
        ScansUploadingService.enqueueWork(this);

        // When startup is still needed, the fragment is added later by onAppStartupTaskFinished.
        if (!StartupService.startupTaskNeeded()) {
            showEventDirectoryFragment();
        }
    }

    private void setupSearchLanding() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Starts in the landing state: the landing screen is visible and the hint screen is
        // hidden.
        searchLandingScreen.setVisibility(View.VISIBLE);
        searchHintScreen.setVisibility(View.GONE);
        searchHintBody.setText(R.string.directory_search_landing_body);
        searchLandingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On phones the button animates out first, with header, body and background hidden
                // at its start, and search expands only when the animation ends; tablets expand
                // search at once.
                if (!isTablet()) {
                    Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.search_box_out);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            searchLandingHeader.setVisibility(View.INVISIBLE);
                            searchLandingBody.setVisibility(View.INVISIBLE);
                            searchLandingBg.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Relies on onCreateOptionsMenu having set searchMenuItem before the
                            // button is tapped.
                            searchMenuItem.expandActionView();
                            searchLandingBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    searchLandingBtn.startAnimation(a);
                } else {
                    searchMenuItem.expandActionView();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.directory_menu, menu);
        // searchMenuItem is kept for the landing button, which expands this same action view.
        searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(this.getString(R.string.directory_search_landing_hint));

        // The typed text is read here so the SearchView can show it again after the activity is
        // recreated.
        String search = this.getSearchParcel().getOngoingSearch().toString();
        boolean isExpanded = this.getSearchParcel().isSearchExpanded();
        // The hint screen is shown only when search is open with nothing submitted yet, the same
        // rule checkShowingSearchScreen applies.
        if (isExpanded && TextUtils.isEmpty(this.getSearchParcel().getSubmittedSearch())) {
            this.showSearchHintScreen();
        } else {
            this.hideSearchHintScreen();
        }
        if (isExpanded) {
            // Re-expands after recreation and restores the text with submit set to false, so the
            // search is not run again. Focus is cleared and the keyboard dismissed so it does not
            // pop up.
            this.searchMenuItem.expandActionView();
            searchView.setQuery(search, false);
            AndroidUtility.dismissKeyboard(this);
            searchView.clearFocus();
        } else {
            this.searchMenuItem.collapseActionView();
        }

        // Submit stores the query, sends it to the directory fragment and hides both prompt
        // screens. A text change only records the text, so the list is filtered only on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AndroidUtility.dismissKeyboard(EventDirectoryController.this);
                EventDirectoryController.this.getSearchParcel().setSubmittedSearch(query);
                submitSearch();
                hideSearchHintScreen();
                searchLandingScreen.setVisibility(View.GONE);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                EventDirectoryController.this.getSearchParcel().setOngoingSearch(newText);
                return true;
            }
        });

        // A final pass aligns the prompt screens with the restored state once the menu exists.
        checkShowingSearchScreen();

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        outState.putParcelable("search_parcel", searchParcel);
    }

    /**
     * Forwards permission results to the permission manager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The pending notifications count is cleared every time the directory comes to the front.
        PendingNotificationsCount.getInstance().clear();

        // The dialog and receiver are set up before the work is queued, so the started, progress
        // and finished broadcasts have somewhere to go.
        if (StartupService.startupTaskNeeded()) {
            showProgressDialog();
            registerLocalBroadcastListener();
            StartupService.enqueueWork(this, new Intent(this, StartupService.class));
        } else {
            // Runs on every start when no startup work is needed, so the push check, title and
            // user refresh repeat after each return to the directory.
            onAppStartupTaskFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No event stays selected while the directory is in front.
        Event.setSelectedEvent((JSONObject) null);
    }

    /**
     * Removing before posting keeps at most one pending run, even when this is called on each
     * start.
     */
    private void updateUserInfo() {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    @Override
    public void run() {

        userUpdateHandler.removeCallbacks(this); //Will remove if callbacks already exist.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            new NamedAsyncTask<Void, Void, Void>() {

                protected Void doNamedInBackground() {
                    User.getInstance().updateSynchronously();
                    return null;
                }

                protected void onPostExecute(Void result) {
                    handleUserUpdate();
                }
            }.execute();
        }

        userUpdateHandler.postDelayed(this, 1 * 60 * 1000);
    }

    private void handleUserUpdate() {
        // Only signed-in users who are not app-level admins are affected. For them, dissociated
        // preview events are deleted when the count is above zero.
        if (!AuthenticationHelper.isAuthenticated())
            return;

        if (User.getInstance().isAdminAtAppLevel())
            return;

        if (User.getInstance().getDissociatedPreviewEventsCount() > 0)
            User.getInstance().deleteDissociatedPreviewEvents();

        return;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops both the broadcast listener and the refresh loop; the next onStart restarts the
        // loop through onAppStartupTaskFinished.
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this);
    }

    @Override
    protected int specifyContentViewId() {
        return (R.layout.view_event_directory);
    }

    /**
     * Lazily creates an empty parcel, so callers never see null.
     */
    public SearchParcel getSearchParcel() {
        if (null == searchParcel)
            searchParcel = new SearchParcel();
        return searchParcel;
    }

    private void registerLocalBroadcastListener() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps the three startup actions. STARTED shows the dialog (at most once, through
                // showProgressDialog) and FINISHED completes setup. In a PROGRESS intent, a
                // message takes precedence over a percentage, and -1 marks a missing progress
                // extra, so such an intent changes nothing.
                final String action = intent.getAction();
                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(action)) {
                    showProgressDialog();
                } else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(action)) {
                    final String message = intent.getStringExtra("message");
                    if (message != null) {
                        setDialogMessage(message);
                    } else {
                        final int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1) {
                            setBarProgress(progress);
                        }
                    }
                } else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(action)) {
                    onAppStartupTaskFinished();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        // The receiver is registered with the application context's LocalBroadcastManager, and
        // unregisterLocalBroadcastListener uses the same one.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (bm != null) {
            bm.registerReceiver(receiver, filter);
        }
    }

    private void unregisterLocalBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Adds the fragment only when none has the tag, so repeated calls keep the existing one. It
     * returns false only when the exchange throws IllegalStateException, which makes
     * onAppStartupTaskFinished stop early.
     */
    private boolean showEventDirectoryFragment() {
        // center fragment
        Fragment centerFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (centerFragment == null) {
            EventDirectoryFragment newCenterFragment = new EventDirectoryFragment();
            try {
                exchangeFragmentByTag(newCenterFragment, "centerFragment", R.id.container);
            } catch (IllegalStateException e) {
                CCLogger.error(TAG, "showEventDirectoryFragment", "illegal state exception in exchangeFragmentByTag", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs from onStart when no startup work is needed, or from the finish broadcast. It dismisses
     * the dialog, settles the prompt screens and fragment, sets up push and the security provider,
     * sets the title, starts the user refresh, and finally handles a deep link.
     */
    private void onAppStartupTaskFinished() {

        updateTheme();

        // dismiss the progress dialog
        dismissProgressDialog();
        checkShowingSearchScreen();

        if (!showEventDirectoryFragment()) {
            return;
        }

        if (PreferencesHelper.getIsScreenshotMode()) {
            //need to disable push nfs for screenshot mode.
            NotificationSyncHelper.enablePushNotifications(false);
        }
        // Asks once whether to switch push on (nothing shows once the choice is saved).
        new PushCheckerDialog(this).checkForPush();

        checkPlayServices();
        // Falls back to the default title when the "appDisplayName" setting is missing.
        String appDisplayName = AppSetting.settingValueForName("appDisplayName");
        if (appDisplayName != null) {
            this.setTitle(appDisplayName);
        } else {
            this.setTitle(getString(R.string.directory_title_default));
        }

        updateUserInfo();

        // A deep link needs intent data carrying an "event_oid" query parameter; for example, data
        // ending in "?event_oid=abc" gives "abc", and anything else returns here.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Uri deepLinkData = intent.getData();
        if (deepLinkData == null) {
            return;
        }

        String deepLinkEventOid = Uri.parse(deepLinkData.toString()).getQueryParameter("event_oid");
        if (TextUtils.isEmpty(deepLinkEventOid)) {
            return;
        }

        // The task is bound to this activity and cancels itself when the activity detaches, so
        // onPostExecute returns early instead of opening the event.
        CustomAsyncTask<String, Void, Event> fetchEventTask = new CustomAsyncTask<String, Void, Event>(this) {
            @Override
            protected void onActivityDetached() {
                super.onActivityDetached();
                cancel(true);
            }

            @Override
            protected Event doInBackground(String... aEventOid) {
                // Looks up the first stored Event with that oid; a miss yields null, which is
                // still passed on as the selected event.
                return SyncObject.findFirstByOid(Event.class, aEventOid[0]);
            }

            @Override
            protected void onPostExecute(Event result) {
                super.onPostExecute(result);
                if (isCancelled())
                    return;      // task was cancelled

                // The fetched event becomes the selected event and is also passed to
                // SplashController as an extra. The directory then finishes, so back does not
                // return to it.
                Event.setSelectedEvent(result);

                if (EventDirectoryController.this != null) {
                    Intent eventIntent = new Intent(EventDirectoryController.this, SplashController.class);
                    eventIntent.putExtra("com.pelnenix.activeEvent", result);
                    startActivity(eventIntent);

                    // Finish the directory activity after opening the deep-linked event
                    EventDirectoryController.this.finish();
                }
            }
        };

        fetchEventTask.execute(deepLinkEventOid);
    }

    /**
     * Clamps to 0..100 before use: 150 becomes 100 and -5 becomes 0. The call is ignored when no
     * progress dialog is showing.
     */
    public void setBarProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        if (progress < 0) {
            progress = 0;
        }

        // The cast relies on the tag being used only for ProgressDialogFragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (f != null) {
            ((ProgressDialogFragment) f).setProgress(progress);
        }
    }

    private void showProgressDialog() {
        // A new fragment is built on each call but shown only when none exists under the tag, so
        // repeated started broadcasts do not stack dialogs.
        DialogFragment progressDialogFragment = new ProgressDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Nothing is shown once the fragment manager is destroyed.
            if (fragmentManager.isDestroyed()) {
                return;
            }
            Fragment f = fragmentManager.findFragmentByTag("progressDialogTag");
            if (f == null) {
                progressDialogFragment.show(fragmentManager, "progressDialogTag");
            }
        }
    }

    private void dismissProgressDialog() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        // dismissAllowingStateLoss lets the dismissal go through even after the activity has saved
        // its state.
        if (f != null) {
            ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }

    public void setDialogMessage(final String message) {
        // The update is posted to the UI thread, so this may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment f = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
                if (f != null) {
                    ((ProgressDialogFragment) f).setMessage(message);
                }
            }
        });
    }

    /**
     * Keeps the message and percentage in fields, so values set before the dialog exists are
     * applied in onCreateDialog. Values set after that go straight to the dialog. The user cannot
     * cancel it.
     */
    @Instrumented
    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * The default initialization message is read from the application context when the
         * fragment is constructed.
         */
        private String message = ApplicationDelegate.getContext().getString(R.string.directory_initialize_message);
        private int percentage = 0;
        private ProgressDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new ProgressDialog(getActivity());
            // A horizontal style shows a bar whose default maximum is 100, which matches the clamp
            // in setBarProgress.
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            dialog.setCancelable(false);

            return dialog;
        }

        public void setMessage(String message) {
            this.message = message;
            if (null != this.dialog) {
                this.dialog.setMessage(this.message);
            }
        }

        public void setProgress(int percentage) {
            this.percentage = percentage;
            if (null != this.dialog) {
                this.dialog.setProgress(percentage);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reports the fragment's start and stop to the monitoring agent's
            // ApplicationStateMonitor.
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
        }
    }

    private void checkPlayServices() {
        // Installs or updates the security provider asynchronously. Success needs no action; a
        // failure the user can resolve shows the Google Play services error dialog for that code.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            /**
             * Called when installing the security provider fails. If the error can be resolved
             * by the user, an error dialog is shown.
             */
            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                if (availability.isUserResolvableError(errorCode)) {
                    availability.getErrorDialog(
                            EventDirectoryController.this,
                            errorCode,
                            9000).show();
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later reads, such as the deep-link check in
        // onAppStartupTaskFinished on the next start, see the new launch data.
        setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    public void submitSearch() {
        // Sends the submitted query to the directory fragment when it is in the container; no
        // search runs otherwise.
        Fragment f = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (f instanceof EventDirectoryFragment) {
            ((EventDirectoryFragment) f).doSearch(getSearchParcel().getSubmittedSearch().toString());
        }
    }

    @Override
    protected boolean isBadgeable() {
        // The directory is never badgeable.
        return false;
    }

}
