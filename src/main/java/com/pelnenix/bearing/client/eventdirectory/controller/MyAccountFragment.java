/*
 * Builds the account side panel as a list whose rows depend on login state, tablet layout and the
 * "login_update" feature flag, and routes row taps by comparing each row's title with localized
 * strings. The list adapter and the header are rebuilt together by refresh, which runs on every
 * resume, when a local "com.pelnenix.userUpdated" broadcast arrives, and after logout cleanup. The
 * update receiver and the photo uploader are registered in onStart and released in onStop. The
 * photo row opens the camera with request code 11, and onActivityResult hands a successful capture
 * to the uploader. Five quick taps on the avatar show a build version toast.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

public class MyAccountFragment extends ABaseListViewFragment {

    private static final String TAG = "MyAccountFragment";

    //
    // Activity Lifecycle
    //

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_my_account;
    }


    /**
     * Broadcast Intent used to notify components in My Acct tab when the user's data has been updated.
     */
    private IntentFilter getUserUpdatedFilter() {
        // A new filter is built on each call; only broadcasts with exactly this action string
        // reach the receiver.
        return new IntentFilter("com.pelnenix.userUpdated");
    }

    private ProfilePhotoUploader profilePhotoUploader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so onStart and onStop register and unregister the
        // same uploader object.
        profilePhotoUploader = new ProfilePhotoUploader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and released in onStop, so user updates are only heard while the
        // fragment is started.
        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
        profilePhotoUploader.register(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list and the header on every resume, so login state changed elsewhere is
        // shown on return.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        MyAccountItem item = (MyAccountItem) parent.getItemAtPosition(position);

        // Rows carry no action id, so dispatch compares the tapped title with the same string
        // resources the model used; a title that matches no branch ends in the warning below.
        if(getResources().getString(R.string.directory_side_nav_log_out).equals(item.title)){
            logOut();
        } else if(getResources().getString(R.string.directory_side_nav_planner_login).equals(item.title)
                || getResources().getString(R.string.login_title).equals(item.title)){
            // The flag-on row title and the flag-off row title both lead to the same login flow.
            logIn();
        } else if(getResources().getString(R.string.edit_profile_title).equals(item.title)
                && !ApplicationSettings.isFeatureEnabled("login_update")){
            // The flag check mirrors the model, which adds this row only while "login_update" is
            // off.
            showProfileSettings();
        } else if(getResources().getString(R.string.directory_side_nav_all_events).equals(item.title)
                || getResources().getString(R.string.directory_side_nav_events).equals(item.title)) {
            showMyEvents();
        } else if (getResources().getString(R.string.settings_menu_edit_profile_photo).equals(item.title)
                && !ApplicationSettings.isFeatureEnabled("login_update")) {
            // The capture intent arrives through a callback; on a null intent nothing is started.
            // Request code 11 must match the check in onActivityResult.
            CameraHandler.openCamera(getActivity(), intent -> {
                if (intent != null) {
                    startActivityForResult(intent, 11);
                }
            });
        } else {
            CCLogger.warn(TAG, "onListItemClick button not implemented: "+item);
        }
    }

    //
    // List Management
    //

    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        // Without an attached activity there is no context to build the adapter with.
        if (getActivity() == null) {
            return;
        }

        // Synchronizing on the host activity keeps two rebuilds from setting adapters at once; a
        // detached fragment keeps its current adapter.
        synchronized (this.getActivity()){
            if(!this.isDetached()){
                // A fresh model reads the current login state and flags, which is how the list
                // follows logins and logouts.
                MyAccountModel model = new MyAccountModel();
                setListAdapter(new MyAccountAdapter(getActivity(), model));
            }
        }
    }

    /**
     * Add a BroadcastReceiver that refreshes this view when the user's data has been updated.
     */
    private void registerUserUpdateReceiver() {
        // The receiver is created once and reused, so onStop unregisters the same instance that
        // onStart registered.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
    }

    /**
     * Null until the first onStart.
     */
    BroadcastReceiver receiver;

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Releases the uploader as well, pairing with its register call in onStart.
        profilePhotoUploader.unregister(getActivity());
    }

    //
    // Responding to card items
    //

    private void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null, null, getActivity());
    }

    private void logIn() {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Already authenticated users get no action here.
            if (!AuthenticationHelper.isAuthenticated()) {
                if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                    // With the data-center switch enabled the user first picks a region in a
                    // dialog, and this path skips the login redirect and the drawer close.
                    DataCenterSwitchDialog.newInstance(1).show(getFragmentManager(), null);
                    return;
                }

                AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                // On phones the drawer is closed after the login page is opened; tablets leave it
                // as it is.
                if (!ApplicationDelegate.isTablet()) {
                    slideLeft();
                }
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    private void logOut() {
        // After logout cleanup, refresh rebuilds the list into its signed-out rows and hides the
        // header.
        CleanupLogoutTaskDelegate cleanupLogoutTaskDelegate = this::refresh;
        AuthenticationHelper.logOut(getActivity(), cleanupLogoutTaskDelegate);
    }

    private void showMyEvents() {
        // On phones this row only closes the drawer; on tablets it has no effect.
        if (!ApplicationDelegate.isTablet()) {
            slideLeft();
        }
    }

    private void slideLeft() {
        // Only an EventDirectoryController host offers closeDrawer; any other host is left alone.
        if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    //
    // Account Header Management
    //

    private void initHeader() {
        // Before the view is created or after it is destroyed there is nothing to update.
        if(getView() == null){
            return;
        }

        View accountHeader = getView().findViewById(R.id.cc_myaccount_header);
        TextView userDisplayName = (TextView) getView().findViewById(R.id.cc_my_account_header_title);
        RoundedLoadableImageView userIcon = (RoundedLoadableImageView) getView().findViewById(R.id.cc_my_account_icon_async);
        // The listener is set again on each refresh but always forwards to the same lazily built
        // detector, so a tap count in progress survives a refresh.
        userIcon.setOnTouchListener((v,event) -> {
            return getTapDetector().onTouchEvent(event);
        });
        TextView dataCenterNotice = (TextView) getView().findViewById(R.id.my_account_data_center_notice);

        // Signed out: header and notice are hidden and the stale name is cleared.
        if (!AuthenticationHelper.isAuthenticated()) {
            accountHeader.setVisibility(View.GONE);
            dataCenterNotice.setVisibility(View.GONE);
            userDisplayName.setText(null);
            return;
        }

        accountHeader.setVisibility(View.VISIBLE);
        userDisplayName.setText(User.getInstance().displayName());
        userDisplayName.setVisibility(View.VISIBLE);
        // The double-brace block creates an anonymous Options subclass only to set the placeholder
        // avatar.
        ImageLoader.loadImage(userIcon, User.getInstance().getUserIconUrl(), new ImageLoader.Options() {{
            placeHolderId = R.drawable.default_avatar_round;
        }});

        // The notice shows only when the switch is enabled and the stored selection is exactly
        // "eu"; calling equals on the literal makes a null selection simply hide it.
        if (ApplicationDelegate.isDataCenterSwitchEnabled() && "eu".equals(PreferencesHelper.getSelectedAppDataCenter())) {
            dataCenterNotice.setVisibility(View.VISIBLE);
        } else {
            dataCenterNotice.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        // refresh the content of my account fragment.
        setupDataSource(null);
        // The adapter is rebuilt before the header; both read the login state at this moment.
        initHeader();
    }

    //
    // Unusual Stuff
    //

    @Override
    public void setupFastScroll() {
    }

    private MultipleTapDetector detector;

    /**
     * Built lazily on the first avatar touch; five single-finger releases inside the time window
     * show the toast.
     */
    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(MyAccountFragment.this.getActivity()).show();
                }
            };
        }
        return detector;
    }

    //
    // Activity detach / attach.
    //

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Detaches the host activity from the application object when state is saved;
        // onActivityCreated attaches it again.
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate)getActivity().getApplication()).detach(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate)getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request started from the list, a successful result and a still existing
        // view lead to an upload; cancelled captures are ignored.
        if (11 == requestCode && resultCode == Activity.RESULT_OK && getView() != null) {
            Uri imageUri = CameraHandler.getImage(getActivity(), resultCode, data);
            // The uploader returns a dialog fragment, which is shown under a fixed tag.
            profilePhotoUploader.uploadPhotoForResult(imageUri, getActivity())
                    .show(getActivity().getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    //
    // Helper classes
    //

    public static class MyAccountItem {
        /**
         * -1 marks no image on that side; the three constructors give a title-only row, a row with
         * a left icon, or a row with a right icon.
         */
        int imageLeftId;
        String title;
        int imageRightId;

        MyAccountItem(String title) {
            this.imageLeftId = -1;
            this.title = title;
            this.imageRightId = -1;
        }

        MyAccountItem(int image, String title) {
            this.imageLeftId = image;
            this.title = title;
            this.imageRightId = -1;
        }

        MyAccountItem(String title, int imageRightId) {
            this.imageLeftId = -1;
            this.title = title;
            this.imageRightId = imageRightId;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }
    }

    /**
     * Rows are fixed when the model is built, so a new instance is needed to pick up login or flag
     * changes.
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem> {

        public MyAccountModel() {
            setupItems();
        }

        /**
         * Determine the Items that will be displayed in this ListView.
         * Catering to both Authenticated and non-Authenticated User.
         */
        private void setupItems() {
            // Example: signed in on a phone with the flag on gives [all events with arrow, log
            // out]; signed out on a tablet with the flag off gives only [login].
            if (AuthenticationHelper.isAuthenticated()) {
                if (!ApplicationDelegate.isTablet()) {
                    this.add(showUpdatedLogin() ?
                            new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow) :
                            new MyAccountItem(getString(R.string.directory_side_nav_events)));
                }
                if (!showUpdatedLogin()) {
                    this.add(new MyAccountItem(getString(R.string.edit_profile_title)));
                    this.add(new MyAccountItem(getString(R.string.settings_menu_edit_profile_photo)));
                }
                this.add(new MyAccountItem(getString(R.string.directory_side_nav_log_out)));
            } else { // unsigned in
                if (showUpdatedLogin()) {
                    if (!ApplicationDelegate.isTablet()) {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    }
                    this.add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.directory_side_nav_planner_login)));
                } else {
                    if (!ApplicationDelegate.isTablet()) {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                    this.add(new MyAccountItem(getString(R.string.login_title)));
                }
            }
        }

        /**
         * The model is a static class with no fragment, so strings come from the application
         * context.
         */
        private String getString(int res) {
            return ApplicationDelegate.getContext().getResources().getString(res);
        }

        private boolean showUpdatedLogin() {
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        @Override
        public MyAccountItem[] toArray() {
            // The typed override lets the adapter take a MyAccountItem array; that array is a
            // copy, so later changes to this list do not reach an adapter built from it.
            return super.toArray(new MyAccountItem[this.size()]);
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class MyAccountItemViewHolder {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }

    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem> {
        public MyAccountAdapter(Context context, MyAccountModel model) {
            super(context, R.layout.list_item_my_account, model.toArray());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                MyAccountItemViewHolder viewHolder;
                // A row is inflated only when there is no recycled view to reuse.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.list_item_my_account, parent, false);
                    viewHolder = new MyAccountItemViewHolder();

                    viewHolder.leftImageView = (ImageView) convertView.findViewById(R.id.list_item_image_left);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.list_item_title);
                    viewHolder.rightImageView = (ImageView) convertView.findViewById(R.id.list_item_image_right);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (MyAccountItemViewHolder) convertView.getTag();
                }

                MyAccountItem item = getItem(position);
                // Visibility is set in both branches because a recycled row may still show the
                // previous item's icon.
                if (item.hasLeftImage()) {
                    viewHolder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageLeftId));
                    viewHolder.leftImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.leftImageView.setVisibility(View.GONE);
                }
                viewHolder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                viewHolder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageRightId));
                viewHolder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rightImageView.setVisibility(View.GONE);
            }

                // The title doubles as the row's accessibility description.
                convertView.setContentDescription(item.title);

            return convertView;
        }
    }

    /**
     * Counts single-finger taps whose releases fall within TIMEOUT of the first down of the
     * current window.
     */
    abstract static class MultipleTapDetector {
        /**
         * Five double-tap timeouts; for example, a 300 ms double-tap timeout would give a 1500 ms
         * window.
         */
        private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() * 5;
        private final int tapThreshold;

        private long firstDownTime = 0;
        private byte tapCount = 0;

        public MultipleTapDetector(int tapThreshold) {
            this.tapThreshold = tapThreshold;
        }

        private void reset(long downTime) {
            firstDownTime = downTime;
            tapCount = 0;
        }

        public boolean onTouchEvent(MotionEvent event) {
            boolean eventHandled = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down opens a new window when none is open or the old one has expired;
                    // inside the window the count keeps going. Down must return true for the view
                    // to deliver the matching up.
                    if (firstDownTime == 0 || event.getEventTime() - firstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    eventHandled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getPointerCount() == 1) {
                        tapCount++;
                    } else {
                        // A multi-pointer release closes the window, so the next down resets the
                        // count.
                        firstDownTime = 0;
                    }
                    // Trace with threshold 5: taps at 0, 200, 400, 600 and 800 ms reach a count of
                    // 5 inside the window, fire the callback and clear firstDownTime, so a sixth
                    // tap starts a new count.
                    if (tapCount == tapThreshold && event.getEventTime() - firstDownTime < TIMEOUT) {
                        onTapThresholdReached();
                        eventHandled = true;
                        firstDownTime = 0;
                    }
                    break;
            }
            return eventHandled;
        }

        /**
         * Runs on the up event that completes the threshold.
         */
        public abstract void onTapThresholdReached();
    }


}
