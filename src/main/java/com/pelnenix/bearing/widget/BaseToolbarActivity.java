/*
 * Base activity that installs a CCToolbar as the support action bar and tints it and the status
 * bar from the action bar title and background colors. Those colors are applied when the activity
 * starts and whenever a local "com.pelnenix.themeUpdated" broadcast arrives. The broadcast
 * receiver is registered in onStart and unregistered in onStop, so theme updates are only handled
 * between those calls. Expand and collapse events of the menu's search item are passed on to
 * registered delegates. The navigation button can be hidden, shown as up, or shown as cancel.
 */
package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.view.util.CCToolbar;
import com.pelnenix.view.util.MenuStyleHelper;
import com.pelnenix.view.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseToolbarActivity extends AViewController {

    protected CCToolbar toolbar;

    /**
     * Set by showCancelButton after it replaces the navigation icon; showUpButton reads it and
     * then clears it.
     */
    private boolean isNavIconChanged;

    private BroadcastReceiver receiver;

    /**
     * Delegates are called in the order they were added; addExpandSearchDelegate skips any
     * delegate already in the list (by equals), so each one is called at most once per event.
     */
    private List<ExpandSearchDelegate> expandDelegates = new ArrayList<ExpandSearchDelegate>();

    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem searchMenuItem);

        void onCollapseSearchView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // This must run after initActionBar, because hideUpButton returns early when no support
        // action bar is set.
        hideUpButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateTheme();
        // A new receiver is created on every start, and onStop unregisters the current one, so
        // registrations do not pile up across start and stop cycles.
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            // This uses the same application context as registration, so the receiver is removed
            // from the same manager it was registered with.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            if (manager != null) manager.unregisterReceiver(receiver);
        }
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For the menu key, this returns true without calling super, so that key-up is consumed
        // here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:

                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        themeToolbar();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The expand listener is set again each time the menu is prepared; returning true from
        // both callbacks lets the item expand and collapse.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            onExpandSearchView(item);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            onCollapseSearchView(item);
                            return true;
                        }
                    });
        }

        themeToolbar();
        return true;
    }

    protected void initActionBar() {
        // Layouts without R.id.toolbar leave toolbar null, and themeToolbar then does nothing.
        toolbar = (CCToolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.pelnenix.themeUpdated":
                        // Stored color values under the decor view are refreshed before
                        // updateTheme re-tints the status bar and toolbar.
                        StyleManager.refreshColorValues(getWindow().getDecorView());
                        updateTheme();
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.themeUpdated");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (manager != null) {
            manager.registerReceiver(receiver, filter);
        }
    }

    protected void updateTheme() {
        tintStatusColor();
        themeToolbar();
    }

    /**
     * The toolbar is re-themed before delegates run on expand; collapse does not re-theme.
     */
    protected void onExpandSearchView(MenuItem searchMenuItem) {
        themeToolbar();
        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onExpandSearchView(searchMenuItem);
        }
    }

    protected void onCollapseSearchView(MenuItem searchMenuItem) {
        for (ExpandSearchDelegate delegate : expandDelegates) {
            delegate.onCollapseSearchView();
        }
    }

    private void themeToolbar() {
        if (toolbar == null) {
            return;
        }

        toolbar.updateTheme(this,
            getActionBarTitleColor(),
            getActionBarBackgroundColor());
    }


    public void hideUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void showUpButton() {
        if (getSupportActionBar() == null) {
            return;
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        // If showCancelButton swapped in the close icon, display-home-as-up is switched off before
        // it is switched on again below, and the flag is cleared so this happens only once per
        // cancel.
        if (isNavIconChanged) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            isNavIconChanged = false;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    public void showCancelButton() {
        if (getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_nav_close);
        toolbar.setNavigationContentDescription(R.string.universal_cancel);
        isNavIconChanged = true;
        MenuStyleHelper.tintDrawerUpButton(toolbar, getActionBarTitleColor());
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        if (expandDelegates.contains(delegate)) {
            return;
        }
        expandDelegates.add(delegate);
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandDelegates.remove(delegate);
    }

    protected void tintStatusColor() {
        Window window = getWindow();

        // The translucent-status flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added,
        // or setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        int actionBarBackgroundColor = getActionBarBackgroundColor();

        float[] hsv = new float[3];
        Color.colorToHSV(actionBarBackgroundColor, hsv);

        float darkerValue = hsv[2];
        // Brightness and saturation each move by 0.1, toward the middle of the range. For example,
        // saturation 0.5 and value 0.9 become saturation 0.6 and value 0.8.
        hsv[2] = darkerValue < 0.8 ? darkerValue + 0.1f : darkerValue - 0.1f;

        float darkerSaturation = hsv[1];
        hsv[1] = darkerSaturation < 0.8 ? darkerSaturation + 0.1f : darkerSaturation - 0.1f;

        int darkerColor = Color.HSVToColor(hsv);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(darkerColor);
    }
}
