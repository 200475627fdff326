package com.pelnenix.bearing.client.global.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.eventguide.sync.SyncHandler;
import com.pelnenix.bearing.client.eventguide.sync.SyncObservable;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.util.CCLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * Base activity that wires up the sync indicators, rotation state, the back listener and the
 * shared bitmap cache.
 */
@SuppressWarnings("deprecation")
public abstract class AViewController extends BaseGameActivity implements IScreenLockable , SharedBitmapsCacheInterface
{
    private static final String TAG = "AViewController";



    private SyncIndicatorManager syncIndicatorManager;
    private boolean activityBigSyncEnabled;
    /**
     * Written into the saved state only when not empty.
     */
    final Bundle savedBundle = new Bundle();

    protected abstract int specifyContentViewId();

    private RotationState rotationState;

    private BitmapsCacheRetainFragment bitmapsCacheFragment;

    public SyncIndicatorManager getSyncIndicatorManager()
    {
        if (syncIndicatorManager == null)
            syncIndicatorManager = new SyncIndicatorManager();
        return syncIndicatorManager;
    }

    /**
     * Maps sync states onto the UI. State 1 shows the small action bar spinner; 2 to 4 show the
     * big sync bar; 5 is failure; anything else hides both.
     */
    public class SyncIndicatorManager implements  Observer
    {
        /**
         * Starts at 0, the hide-all state. A first state equal to the stored one is ignored.
         */
        int state = 0;

        public void onStart()
        {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            // Applies the current state first so the UI is correct before any change arrives.
            if (syncHandler != null) {
                // Apply the current sync state before registering for changes.
                update(syncHandler.getObservable(), false);
            }

            // Register to handle state changes.
            if (syncHandler != null)
                syncHandler.getObservable().addObserver(this);
        }

        public void onStop()
        {
            SyncHandler syncHandler = SynchronizationClient.getInstance().getSyncHandler();
            // Must pair with onStart, or the observable keeps holding this activity after it
            // stops.
            if (syncHandler != null)
                syncHandler.getObservable().deleteObserver(this);
        }

        @Override
        public void update(Observable observable, Object  data)
        {
            // React to changes in the sync state.
            SyncObservable syncObserver = (SyncObservable) observable;
            // Repeat notifications of the same state are dropped so the bar is not rebuilt.
            if (state == syncObserver.getSyncState()) {
                return;
            }

            state = syncObserver.getSyncState();
            updateState();
        }

        /**
         * Menu items do not exist until the menu is created, so any state applied earlier is
         * applied again here.
         */
        public void onOptionsMenuCreated()
        {
            updateState();
        }

        private void updateState()
        {
            switch (state)
            {
                case SyncObservable.STATE_SYNCING:
                    hideBigSyncBar();
                    showProgressBarIndeterminateOnActionBar();
                    break;
                case SyncObservable.STATE_BIG_SYNC_DOWNLOADING:
                case SyncObservable.STATE_BIG_SYNC_UNPACKING:
                case SyncObservable.STATE_BIG_SYNC_CLEANING:
                    hideProgressBarIndeterminateOnActionBar();
                    showBigSyncBar();
                    configureBigSyncState(state);
                    break;
                // Only configures; configureBigSyncState falls through from the failed state to hide the bar
                // after showing the toast.
                case SyncObservable.STATE_BIG_SYNC_FAILED:
                    configureBigSyncState(state);
                    break;
                default:
                    hideBigSyncBar();
                    hideProgressBarIndeterminateOnActionBar();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before super.onCreate and setContentView.
        supportRequestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS ) ;

        // Call the parent method
        super.onCreate(savedInstanceState);

        // Set our view content
        if (specifyContentViewId() != -1)
        {
            setContentView( specifyContentViewId() );
        }

        Intent intent = getIntent();
        if (intent != null)
        {

            // this intent was sent as a result of a search
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                CCLogger.verbose(TAG, "onCreate", "search " + query);
            }

        }

        // Restores rotation state after recreation; a missing key creates fresh state from the
        // current configuration.
        if (savedInstanceState != null && savedInstanceState.containsKey("rotationState")) {
            rotationState = savedInstanceState.getParcelable("rotationState");
            if(rotationState != null) {
                rotationState.onCreateFromParcel(this.getResources().getConfiguration());
            }
        }
        else {
            rotationState = new RotationState(getResources().getConfiguration());
        }
        updateLockState();

        // Replaces any manager created earlier by the lazy getter.
        syncIndicatorManager = new SyncIndicatorManager();

        AnalyticsEngine.updateOrientation(ApplicationDelegate.getContext().getResources().getConfiguration());
    }

    /**
     * Listener consulted first when the back button is pressed; if it returns false the default handling runs.
     */
    private OnBackPressedListener onBackPressedListener;

    @Override
    public void onBackPressed()
    {
        if ( onBackPressedListener != null ) {
            // A listener that returns true has consumed the back press.
            if ( onBackPressedListener.onBackPressed() == false )
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart()
    {
        // Call the parent method
        super.onStart();

        getSyncIndicatorManager().onStart();
    }

    @Override
    protected void onStop()
    {
        // Call the parent method
        super.onStop();

        getSyncIndicatorManager().onStop();
    }


    /** The currently active menu, if available. */
    private Menu menu;

    /** Let's you define which menu xml file contains the global action bar menu items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Make sure to call the super class's implementation of this function.
        boolean result = super.onCreateOptionsMenu(menu);

        // Inflate the global action bar menu item xml file.
        final MenuInflater menuInflater = getMenuInflater();

        // Stored so the progress and search items can be found later; it stays null until the menu
        // is created.
        this.menu = menu;
        menuInflater.inflate(R.menu.menu_progress_indicator, menu);

        MenuItem progressItem = menu.findItem(R.id.action_indeterminate_progress);
        // Adds the spinner layout only if the menu XML gave no action view.
        if (progressItem != null && progressItem.getActionView() == null) {
            progressItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        // Notify any interested observers that the menu has been created.  This allows for further configuration of the
        // action bar menu items.
        getSyncIndicatorManager().onOptionsMenuCreated();

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the system handle up navigation events.
        if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves the same as back, including the listener.
            onBackPressed();
            return true;
        }

        // Items other than home are left to subclasses.
        return false;
    }


    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    /**
     * Resources depend on the context type, so an event screen can use event-specific resources.
     */
    @Override
    public Resources getResources()
    {
        // Here we determine if we need to return the application default resources, or the selected event resources.
        return getResources( getDBContextType() );
    }


    @Override
    public BitmapsCacheRetainFragment getSharedBitmapsCache(){
        // Creation is skipped while the activity is finishing or destroyed, and null is returned
        // in that case.
        if (bitmapsCacheFragment == null && !isFinishing() && !isDestroyed()) {
            // The cache is keyed per selected event, with "appTheme" used when no event is
            // selected.
            String cacheName = Event.getSelectedEventOid() != null ? Event.getSelectedEventOid() : "appTheme";
            bitmapsCacheFragment = BitmapsCacheRetainFragment.findOrCreateRetainFragment(getSupportFragmentManager(), cacheName, this);
        }
        return bitmapsCacheFragment;
    }

    /**
     * Disables device-default screen rotation to support screen lock.
     */
    public void disableScreenRotation() {
        ScreenLocker.disableScreenRotation(this);
    }

    /**
     * Enables device-default screen rotation.
     */
    public void enableScreenRotation() {
        ScreenLocker.enableScreenRotation(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saved, so onCreate can restore it.
        outState.putParcelable("rotationState", rotationState);
        if (!this.savedBundle.isEmpty()) {
            outState.putBundle("saved_bundle", savedBundle);
        }
    }

    public void updateLockState(){
        ScreenLocker.updateLockState(this);
    }

    public int getActionBarBackgroundColor(){
        // Event screens use the event's colors; other screens use the app colors.
        return (getDBContextType() == DBContext.DBContextType.EVENT ?
                getResources().getColor(R.color.nav_bar_background) :
                getResources().getColor(R.color.app_navigation_bar_color));
    }

    public int getActionBarTitleColor(){
        return (getDBContextType() == DBContext.DBContextType.EVENT ?
                getResources().getColor(R.color.nav_bar_text) :
                getResources().getColor(R.color.app_navigation_bar_text_color));
    }


    // -----------------------------------------------------------------------------------------
    // Search Operations
    // -----------------------------------------------------------------------------------------

    public boolean isSearchViewExpanded() {
        // If the menu has not been created yet, the SearchView is not expanded.
        if (menu == null) {
            return false;
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    // -----------------------------------------------------------------------------------------
    // Indeterminate Progress Operations
    // -----------------------------------------------------------------------------------------

    public void showProgressBarIndeterminateOnActionBar() {
        if (menu != null) {
            MenuItem progressItem = menu.findItem(R.id.action_indeterminate_progress);
            if (progressItem != null)
                progressItem.setVisible(true);
        }
    }

    public void hideProgressBarIndeterminateOnActionBar() {
        if (menu != null) {
            MenuItem progressItem = menu.findItem(R.id.action_indeterminate_progress);
            if (progressItem != null)
                progressItem.setVisible(false);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Big sync spinner for the title bar.
    // -----------------------------------------------------------------------------------------


    /**
     *  Set the actionbar spinner to the given resource, if there's no spinner, it does nothing.
     *  @param resource
     *   the R.drawable resource.
     *  @param view
     *   the view containing the sync spinner.
     */
    public void setSpinnerResource(int resource, View view) {
        if (view == null) {
            return;
        }
        ImageView actionbarSpinner = (ImageView) view.findViewById(R.id.big_sync_progress_spinner);
        if (actionbarSpinner == null) return;

        actionbarSpinner.setImageResource(resource);
    }

    /**
     *  Configures the big sync state on the action bar.
     *  @param state
     *   the state of the sync process.
     */
    public void configureBigSyncState(int state) {
        // Only configure when using actionbar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        final View view = actionBar.getCustomView();
        if (view == null) {
            return;
        }

        // Only configure the view if it is found.
        ImageView actionbarSpinner = (ImageView) view.findViewById(R.id.big_sync_progress_spinner);
        if (actionbarSpinner == null) return;

        // The failed state has no break, so it runs into default and hides the bar just after showing it.
        // The toast still appears.
        switch (state){
            case SyncObservable.STATE_BIG_SYNC_DOWNLOADING:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_red, view);
                setBigSyncText(R.string.big_sync_downloading, view);
                break;
            case SyncObservable.STATE_BIG_SYNC_UNPACKING:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_yellow, view);
                setBigSyncText(R.string.big_sync_unpacking, view);
                break;
            case SyncObservable.STATE_BIG_SYNC_CLEANING:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_green, view);
                setBigSyncText(R.string.big_sync_clean, view);
                break;
            case SyncObservable.STATE_BIG_SYNC_FAILED:
                showBigSyncBar();
                setSpinnerResource(R.drawable.needle_spinner_red, view);
                setBigSyncText(R.string.big_sync_fail, view);
                Toast.makeText(AViewController.this, R.string.big_sync_fail, Toast.LENGTH_LONG).show();
            default:
                hideBigSyncBar();
        }
    }

    /**
     *  Set the actionbar big sync text to the given string, if there's no spinner, it does nothing.
     *  @param text
     *   the string.
     *  @param view
     *   the view containing the sync spinner.
     */
    public void setBigSyncText(String text, View view) {
        if (view == null) {
            return;
        }
        TextView actionbarSpinnerText = (TextView) view.findViewById(R.id.big_sync_progress_text);
        if (actionbarSpinnerText != null) {
            actionbarSpinnerText.setText(text);
            actionbarSpinnerText.setTextColor(getActionBarTitleColor());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }


    /**
     *  Set the actionbar big sync text to the given string resource, if there's no spinner, it does nothing.
     *  @param text
     *   string resource.
     *  @param view
     *   the view containing the sync spinner.
     */
    public void setBigSyncText(int text, View view) {
        setBigSyncText(getResources().getString(text), view);
    }

    /**
     * Show the big sync bar.
     *
     */
    public void showBigSyncBar() {
        // The flag keeps the custom view from being inflated again and the animation from
        // restarting on repeat calls.
        if (activityBigSyncEnabled) return;

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Set only with an action bar, which hideBigSyncBar then uses.
        activityBigSyncEnabled = true;

        actionBar.setCustomView(R.layout.view_big_sync_progress);
        actionBar.setDisplayShowCustomEnabled(true);

        // Assumes the inflated layout contains the spinner ID.
        ImageView actionbarSpinner = (ImageView) actionBar.getCustomView().findViewById(R.id.big_sync_progress_spinner);

        Animation aniRotate = AnimationUtils.loadAnimation(AViewController.this, R.anim.rotation_360);
        if (aniRotate != null) {
            aniRotate.setInterpolator(new LinearInterpolator());
            actionbarSpinner.startAnimation(aniRotate);
        }
    }

    public void hideBigSyncBar() {
        // Does nothing unless showBigSyncBar set the flag.
        if (!activityBigSyncEnabled) return;

        activityBigSyncEnabled = false;

        // Turns off display of the custom view but keeps it attached. The action bar is present,
        // since the flag was set.
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }
}
