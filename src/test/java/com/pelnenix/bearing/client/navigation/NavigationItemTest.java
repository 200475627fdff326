/*
 * Tests that opening a navigation item turns its nx url into a view intent on the app's own
 * "bearing" scheme. The intent copies the query parameters into extras and clears the screens
 * above home when opening home. A locked item in an event the signed-in user is not registered for
 * shows a "Not registered" dialog instead. DrawerScreen is a minimal activity that carries the
 * AccessHandler fragment the open path works with. A second test registers a fake activity for one
 * host so that NavigationType.typeForUrl can tell activity, fragment and invalid urls apart.
 */
package com.pelnenix.bearing.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A navigation item (a launch item of the drawer or bottom bar) opens its screen: the nx url goes
 * through the screen's access handler and becomes an intent for the app's own scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationItemTest {

    /** A screen with the app's navigation and its access handler, as BaseDrawerOrBottomNavActivity sets it up. */
    public static class DrawerScreen extends FragmentActivity implements DrawerNavigationHelper.NavigationDrawerCallbacks {
        /**
         * commitNow, rather than commit, attaches the handler before the test calls open.
         */
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), "access_handler").commitNow();
        }

        /**
         * Drawer callbacks do nothing, since no drawer exists in this screen.
         */
        @Override
        public void closeDrawer() {
        }

        @Override
        public void setDrawerClosedAction(Runnable drawerClosedAction) {
        }
    }

    private static LaunchItem item(String url) {
        LaunchItem item = new LaunchItem();
        item.setUrl(url);
        return item;
    }

    @Test
    public void aNavigationItemOpensItsScreenUnderTheAppsScheme() throws Exception {
        DrawerScreen screen = Robolectric.buildActivity(DrawerScreen.class).setup().get();

        // open reports true once it has started the screen. The trailing slash after the host is
        // dropped in the resulting intent's data.
        assertTrue(DrawerNavigationHelper.open("nx://speakers/?tableName=people&oid=p1", screen, item("nx://speakers/?tableName=people&oid=p1")));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("bearing://speakers?tableName=people&oid=p1", started.getDataString());
        // The oid query parameter is also copied into an intent extra.
        assertEquals("p1", started.getStringExtra("oid"));

        // Home clears the screens above an existing home instead of stacking another.
        DrawerNavigationHelper.open("nx://home", screen, item("nx://home"));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals("bearing://home", home.getDataString());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // In an event, a signed-in user not registered for it who opens a locked item is told so, not asked to log in.
        Event.setSelectedEvent(Event.fromJSON(new JSONObject().put("oid", "evt-nav").put("name", "Harbour Summit").put("features", new JSONArray())));
        AuthenticationHelper.saveAccessToken("{\"access_token\": \"tok-ada\", \"limited_to\": \"evt-nav\"}");
        LaunchItem locked = item("nx://mySchedule");
        // Marks the item as needing sign-in, which sends it through the access check.
        locked.setAuthRequired(true);
        DrawerNavigationHelper.open("nx://mySchedule", screen, locked);
        // The dialog is posted to the main looper, so the looper must run before the dialog can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not registered", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The selected event is static, so it is cleared here to keep it out of later tests.
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void anNxUrlIsAScreenWhenAnActivityTakesItsHost() {
        // Registers a fake activity whose filter claims the "bearing" scheme with host "detail".
        // This is what makes an nx url with that host count as an activity.
        ComponentName detail = new ComponentName(RuntimeEnvironment.getApplication(), "com.pelnenix.bearing.DetailScreen");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("bearing");
        filter.addDataAuthority("detail", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(detail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(detail, filter);

        assertEquals(NavigationType.ACTIVITY, NavigationType.typeForUrl("nx://detail/?tableName=activities&oid=a1"));
        // fullTextSearch counts as a fragment even with no activity registered for it, while an
        // unknown host is invalid.
        assertEquals(NavigationType.FRAGMENT, NavigationType.typeForUrl("nx://fullTextSearch"));
        assertEquals(NavigationType.INVALID, NavigationType.typeForUrl("nx://nowhere"));
        assertFalse(UrlMap.getInstance().isController(""));
    }
}
