package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationDrawerFragment;
import com.pelnenix.bearing.client.eventguide.more.MoreListFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar screen with the app's navigation: a drawer opened from the toolbar, or, for NAX
 * events, a bottom navigation bar. The drawer of an app screen (the event directory) holds the
 * account menu; the drawer of an event screen its side navigation ({@link NavigationDrawerFragment});
 * the bottom bar lists the event's navigation items (its launch items), which open through
 * {@link DrawerNavigationHelper} and the screen's {@link AccessHandler}; the items the bottom bar
 * can't hold are listed under its "More".
 */
public abstract class BaseDrawerOrBottomNavActivity extends BaseToolbarActivity
        implements DrawerNavigationHelper.NavigationDrawerCallbacks {

    private static final String DRAWER_FRAGMENT_TAG = "drawerFragment";
    private static final int MAX_BOTTOM_ITEMS = 5;

    private View drawer;
    private View drawerScrim;
    private LinearLayout bottomNavigation;
    private boolean useBottomNavigation;
    private Runnable drawerClosedAction;

    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout goes inside content_frame of the wrapping layout, so the drawer and
        // bar views exist only after this.
        super.setContentView(R.layout.drawer_or_bottom_nav_layout);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, contentFrame, true);
        drawer = findViewById(R.id.drawer_container);
        drawerScrim = findViewById(R.id.drawer_scrim);
        bottomNavigation = (LinearLayout) findViewById(R.id.bottom_navigation);
        // A tap beside the open drawer closes it.
        drawerScrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag check keeps a single AccessHandler when the fragment manager restores one on
        // recreation.
        if (getSupportFragmentManager().findFragmentByTag("access_handler") == null) {
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), "access_handler").commit();
        }
        // The bottom bar is only for event screens of a NAX event; every other screen gets the
        // drawer.
        useBottomNavigation = getDBContextType() == DBContext.DBContextType.EVENT && Event.isNAXEventSelected();
        // Needs setContentView to have run: the drawer set-up is skipped without its view, and
        // bottomNavigation must be there.
        if (useBottomNavigation) {
            setUpBottomNavigation();
        } else if (drawer != null) {
            setUpDrawer(savedInstanceState);
        }
    }

    private void setUpDrawer(Bundle savedInstanceState) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_nav_drawer);
            toolbar.setNavigationContentDescription(R.string.navigation_drawer_open);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDrawerOpen()) {
                        closeDrawer();
                    } else {
                        openDrawer();
                    }
                }
            });
        }
        if (getDBContextType() == DBContext.DBContextType.APP) {
            // On recreation the fragment manager restores the drawer fragment, so it is only put
            // in on first creation.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.drawer_container, new MyAccountFragment(), DRAWER_FRAGMENT_TAG).commit();
            }
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.drawer_container, new NavigationDrawerFragment(), DRAWER_FRAGMENT_TAG).commit();
        }
    }

    private void setUpBottomNavigation() {
        List<LaunchItem> items = LaunchItem.getAllViewableItems();
        // When the bar can't hold every item, its last place is "More", which lists the rest.
        int shown = items.size() > MAX_BOTTOM_ITEMS ? MAX_BOTTOM_ITEMS - 1 : items.size();
        for (int i = 0; i < shown; i++) {
            final LaunchItem item = items.get(i);
            addBottomNavigationButton(item.getDisplayName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrawerNavigationHelper.open(item.getUrl(), BaseDrawerOrBottomNavActivity.this, item);
                }
            });
        }
        // With 7 items, shown is 4: buttons for items 0 to 3, then More listing items 4 to 6; with
        // 5 items there is no More.
        if (shown < items.size()) {
            // A copy, not a view of items, so the More list keeps its own items.
            final ArrayList<LaunchItem> moreItems = new ArrayList<LaunchItem>(items.subList(shown, items.size()));
            addBottomNavigationButton(getString(R.string.bottom_navigation_more), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the back stack, so Back returns to the screen shown before More.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, MoreListFragment.newInstance(moreItems), "centerFragment")
                            .addToBackStack(null).commit();
                }
            });
        }
        showBottomNavigationView(true);
    }

    private void addBottomNavigationButton(String title, View.OnClickListener onClickListener) {
        TextView button = new TextView(this);
        button.setText(title);
        button.setGravity(android.view.Gravity.CENTER);
        // setPadding takes pixels, so this is 24 pixels whatever the screen density.
        button.setPadding(0, 24, 0, 24);
        button.setOnClickListener(onClickListener);
        // Width 0 with weight 1 shares the bar equally: five buttons each take a fifth.
        bottomNavigation.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Shows or hides the bottom navigation; screens without one are left as they are. */
    public void showBottomNavigationView(boolean show) {
        // Does nothing on screens that use the drawer.
        if (bottomNavigation != null && useBottomNavigation) {
            bottomNavigation.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isDrawerOpen() {
        // Open means only that the drawer view is visible; opening and closing are not animated.
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer() {
        if (drawer == null || isDrawerOpen()) {
            return;
        }
        drawer.setVisibility(View.VISIBLE);
        drawerScrim.setVisibility(View.VISIBLE);
        onDrawerOpen();
    }

    @Override
    public void closeDrawer() {
        if (!isDrawerOpen()) {
            return;
        }
        drawer.setVisibility(View.GONE);
        drawerScrim.setVisibility(View.GONE);
        onDrawerClose();
        // Cleared before it runs, so it runs once, and an action set while it runs is kept for the
        // next close.
        Runnable action = drawerClosedAction;
        drawerClosedAction = null;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void setDrawerClosedAction(Runnable drawerClosedAction) {
        this.drawerClosedAction = drawerClosedAction;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /** Called once the drawer has opened. */
    protected void onDrawerOpen() {
    }

    /** Called once the drawer has closed, before its pending action runs. */
    protected void onDrawerClose() {
    }

    /** Whether the navigation marks its badgeable items (those of the event's compass). */
    protected boolean isBadgeable() {
        // Subclasses override this to turn badges off.
        return true;
    }

    /**
     * Puts the fragment into the container under the tag, in place of what the container held.
     * Throws IllegalStateException once the activity's state is saved.
     */
    protected void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }
}
