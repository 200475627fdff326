/*
 * Hosts the user's "me" screen: a data-bound header toolbar for the current user above a
 * MeListFragment list. onCreate builds the toolbar from a MeHeaderViewModel. onResume and the
 * local user broadcasts then rebind a fresh view model and rebuild the menu. The receiver is
 * registered in onStart and unregistered in onStop, so updates arrive only while the activity is
 * started. Toolbar taps and menu items lead to the user's attendee detail page, to log in or to
 * log out, depending on whether the user is authenticated.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.databinding.ViewMeHeaderBinding;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;
import com.pelnenix.view.StyledToolbar;

public class MeActivity extends GuideActivity {

    ViewMeHeaderBinding viewBinding;
    BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideProgressBarIndeterminateOnActionBar();
        // The default action bar is hidden because initUserToolbar installs the data-bound toolbar
        // as the support action bar.
        getSupportActionBar().hide();

        initUserToolbar(new MeHeaderViewModel(User.getInstance()));

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // MeListFragment, which a replace here would swap for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MeListFragment(), MeListFragment.ME_LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        // Rebinds before super.onResume so the header shows any user change made while the
        // activity was paused.
        updateUserToolbar(new MeHeaderViewModel(User.getInstance()));
        super.onResume();
    }

    @Override
    protected void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that
        // started the activity.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.me_header_menu, menu);

        // Signed-in users lose only 'login'. Everyone else loses 'view' and 'logout', so 'login'
        // is their only action.
        int menuId = R.id.action_view;
        if (AuthenticationHelper.isAuthenticated()) {
            menuId = R.id.action_login;
        } else {
            menu.findItem(R.id.action_logout).setVisible(false);
        }

        menu.findItem(menuId).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false, leaving the item unhandled, unless this activity implements
        // MenuItemSelectionActions.
        if (!(this instanceof MenuItemSelectionHandler.MenuItemSelectionActions)) {
            return false;
        }

        int id = item.getItemId();
        switch (id) {
            case R.id.action_view:
                showProfile(User.getInstance().getOid());
                return true;
            case R.id.action_logout:
                logOut();
                return true;
            case R.id.action_login:
                logIn();
                return true;
        }

        // Item ids not matched above are still reported as handled.
        return true;
    }

    // Initial creation of the ToolBar with DataBinding inflated layout
    private void initUserToolbar(MeHeaderViewModel viewModel) {
        // Inflated without a parent; the toolbar inside it is attached below with addContentView.
        viewBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.view_me_header, null, false);

        viewBinding.setViewModel(viewModel); // Set the viewModel as the DataBinding field model variable.

        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        );

        StyledToolbar toolbar = (StyledToolbar) viewBinding.getRoot().findViewById(R.id.cc_user_toolbar);
        // The whole toolbar acts as a button: signed-in users go to their profile and others to
        // log in, but only when the view's context implements MenuItemSelectionActions.
        toolbar.setOnClickListener(v -> {
            if (v.getContext() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                if (AuthenticationHelper.isAuthenticated()) {
                    showProfile(User.getInstance().getOid());
                } else {
                    logIn();
                }
            }
        });

        // The toolbar must be in the view tree before setSupportActionBar makes it the action bar.
        addContentView(toolbar, layoutParams);
        setSupportActionBar(toolbar);
    }

    // Performs a rebind of the DataBinding class to update the ViewModel and UI states.
    private void updateUserToolbar(MeHeaderViewModel viewModel) {
        // Falls back to a full init if the binding was never created.
        if (viewBinding != null) {
            // set the ViewModel on the DataBinding field.
            viewBinding.setViewModel(viewModel);
            // The visible menu items depend on authentication state, so the menu is rebuilt
            // through onCreateOptionsMenu.
            invalidateOptionsMenu();
        } else {
            initUserToolbar(viewModel);
        }
    }

    private void registerBroadcastReceiver() {
        // The receiver is created once and then reused across start/stop cycles; only its
        // registration is repeated.
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // Both user actions rebind a new view model built from User.getInstance(); all
                    // other actions are ignored.
                    if ("com.pelnenix.userUpdated".equals(action) || "com.pelnenix.userChanged".equals(action)) {
                        updateUserToolbar(new MeHeaderViewModel(User.getInstance()));
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userChanged");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (this.receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    private void showProfile(String oid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "attendees");
        builder.appendQueryParameter("oid", oid);
        String url = builder.toString();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url);
        startActivity(intent);
    }
}
