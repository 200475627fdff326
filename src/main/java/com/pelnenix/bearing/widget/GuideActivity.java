package com.pelnenix.bearing.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;

import java.util.function.IntFunction;

/**
 * Base of the event guide's screens: the toolbar, the event's navigation, a banner area
 * (sm_layout_banner) and one content container (R.id.container) that the screen fills with its
 * fragment. Screens run in the event they are started with (extra "com.pelnenix.activeEvent"), else
 * the selected event, so the event's sync runs while they are open (SyncCounter); they carry out the
 * menu's account actions.
 */
public abstract class GuideActivity extends BaseDrawerOrBottomNavActivity
        implements MenuItemSelectionHandler.MenuItemSelectionActions, ActiveEventHelper.IActiveEventContext {

    /** The event the screen was opened in. */
    private Event openedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once at creation, before onResume can change the selection; onResume restores the
        // selection from this value.
        openedIn = getActiveEvent();
    }

    /**
     * Left with Back, the directory (which clears the selected event) chose none: the screen's event
     * is selected again, so the screens opened from here have one; if it was removed there (its
     * database is gone), the screen goes back to the directory instead.
     */
    @Override
    protected void onResume() {
        // Acts only when nothing is selected; a selected event, even a different one, is left
        // alone.
        if (Event.getSelectedEvent() == null && openedIn != null) {
            if (DatabaseHelper.databaseFileExists(openedIn.getOid())) {
                Event.setSelectedEvent(openedIn);
            } else {
                // Without its database the event cannot be selected again, so the screen is left
                // instead.
                backToAllEvents();
            }
        }
        // Runs after the selection is restored, so whatever the base class does on resume sees it.
        super.onResume();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.guide_activity_layout;
    }

    @Override
    public Event getActiveEvent() {
        // The extra wins over the selection, so a screen opened for one event keeps it while
        // another is selected.
        Event event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        return event != null ? event : Event.getSelectedEvent();
    }

    @Override
    public void setActiveEvent(Event newEvent) {
        // Written into this activity's own intent, so later getActiveEvent calls return the new
        // event.
        getIntent().putExtra("com.pelnenix.activeEvent", newEvent);
    }

    @Override
    public void logIn() {
        AuthenticationHelper.redirectToLoginPage(this, false, false);
    }

    /**
     * Logs out of the app and of the screen's event; afterwards an event that needs a login is
     * left for the directory, any other stays open with its menus rebuilt for the logged-out user.
     */
    @Override
    public void logOut() {
        Event event = getActiveEvent();
        // A screen with no event logs out with a null event id.
        AuthenticationHelper.logOut(this, event != null ? event.getOid() : null, new CleanupLogoutTaskDelegate() {
            @Override
            public void onLogoutCleanupFinished() {
                // Runs only once the logout cleanup has finished.
                if (AuthenticationHelper.isUserRequiredToLogInForSelectedEvent()) {
                    backToAllEvents();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /** Fills the container with tabs over a pager: one page per title, made by pages when first shown. */
    protected void showTabs(final CharSequence[] titles, final IntFunction<Fragment> pages) {
        // With a root given, inflate attaches the layout and returns the container itself; the
        // lookups below search inside it.
        View tabs = getLayoutInflater().inflate(R.layout.guide_tabs_layout, (ViewGroup) findViewById(R.id.container));
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter keeps the fragments it made, so this is asked for a
                // position only when none exists yet; position runs from 0 to titles.length - 1.
                return pages.apply(position);
            }

            @Override
            public int getCount() {
                // The number of titles fixes the page count, so pages must handle every index
                // below it.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) tabs.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public void backToAllEvents() {
        Intent intent = new IntentBuilder().buildEventDirectoryIntent(this);
        startActivity(intent);
        // Finished so that Back from the directory does not return to this screen.
        finish();
    }
}
