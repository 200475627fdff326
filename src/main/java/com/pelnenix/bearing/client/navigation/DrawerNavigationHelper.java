/*
 * Acts on a navigation drawer choice given as an nx URL. A myBadge URL opens the badge dialog. Any
 * other URL first goes through NavigatorUrl.interceptScheduleRelatedUrl with the active event.
 * After that, activities URLs go to the fragment tagged access_handler, and home URLs restart the
 * base activity with CLEAR_TOP. Other URLs go to the access handler only when the activity
 * implements NavigationDrawerCallbacks.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

public class DrawerNavigationHelper {

    public static boolean open(String url, FragmentActivity activity, LaunchItem launchItem)
    {
        boolean actionWasTaken = false;
        
        // The lookup returns null if no fragment with this tag has been added, and that value is
        // passed on unchanged.
        AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");

        boolean isMyBadge = url.startsWith("nx://myBadge");
        // Starts out true. Only the activities branch takes its value from openWithAccessHandler,
        // so the home and other drawer branches return true whatever happens after the call.
        actionWasTaken = true;
        if (isMyBadge && activity instanceof FragmentActivity) {
            MyBadgeDialogFragment badgeDialog = new MyBadgeDialogFragment();
            badgeDialog.show(activity.getSupportFragmentManager(), "myBadgeDialog");
        } else {
            final String fetchedUrl = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(activity));
            if (fetchedUrl.startsWith("nx://activities"))
            {
                actionWasTaken = NavigationHelper.openWithAccessHandler(accessHandler, fetchedUrl, launchItem);
            }
            else if (activity instanceof NavigationDrawerCallbacks)
            {
                // Marks the next page view as coming from the menu, before either the home intent
                // or the access handler runs.
                AnalyticsEngine.setNextPageViewFromMenu(true);

                if (fetchedUrl.startsWith("nx://home"))
                {
                    Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, fetchedUrl);
                    // CLEAR_TOP finishes any activities above the target if it is already in the
                    // task, so home does not stack on top of them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                else
                {
                    NavigationHelper.openWithAccessHandler(accessHandler, fetchedUrl, launchItem);
                }
            }
            else
            {
                // The activity does not host the drawer callbacks and the URL is not an activities
                // URL, so nothing was opened.
                actionWasTaken = false;
            }
        }
        return actionWasTaken;
    }

    public interface NavigationDrawerActions
    {
        public void setDrawerClosedAction(Runnable drawerClosedAction);
    }

    public interface NavigationDrawerCallbacks extends NavigationDrawerActions
    {
        /**
         * Callback to actually close the drawer.
         */
        public void closeDrawer();
    }
}
