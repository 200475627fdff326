/*
 * Checks that each listed nx url is classed as an activity and that IntentBuilder turns it into a
 * "bearing"-scheme intent. The package manager then resolves that intent to the expected screen
 * class from the manifest. Other urls are checked to be a fragment, invalid or web, and an unknown
 * host resolves to no screen at all. The shared helpers assertOpens and resolve hold the steps
 * every case repeats.
 */
package com.pelnenix.bearing.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * nx urls reach the screens the manifest gives their hosts: NavigationType asks the package
 * manager (UrlMap) and IntentBuilder turns the url into the app-scheme intent that opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class NxUrlRoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pagesWithAScreenOpenThatScreen() {
        assertOpens(EventGuideController.class, "nx://home");
        assertOpens(EventDirectoryController.class, "nx://eventDirectory");
        // A query string, and below a trailing slash, still route by the host alone.
        assertOpens(ScheduleActivity.class, "nx://activities?tab=3");
        assertOpens(ScheduleActivity.class, "nx://mySchedule");
        assertOpens(ScheduleActivity.class, "nx://invitations");
        assertOpens(MyNotesActivity.class, "nx://notes");
        assertOpens(MyAccountController.class, "nx://userEdit/?url=profile");
        assertOpens(MapDispatchActivity.class, "nx://map/?tableName=maps&oid=M1");
    }

    @Test
    public void otherUrlsAreNoScreen() {
        assertEquals(NavigationType.FRAGMENT, NavigationType.typeForUrl("nx://fullTextSearch"));
        assertEquals(NavigationType.INVALID, NavigationType.typeForUrl("nx://nowhere"));
        // An unknown host still builds an intent, but no activity of the app resolves it.
        assertNull(resolve(new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://nowhere")));
        // A plain https url is classed as a web page rather than an app screen.
        assertEquals(NavigationType.WEB, NavigationType.typeForUrl("https://example.org/"));
    }

    private void assertOpens(Class<?> screen, String nxUrl) {
        // The url is the failure message, so a failing case names itself.
        assertEquals(nxUrl, NavigationType.ACTIVITY, NavigationType.typeForUrl(nxUrl));
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, nxUrl);
        assertEquals("bearing", intent.getScheme());
        assertEquals(nxUrl, screen.getName(), resolve(intent));
    }

    private String resolve(Intent intent) {
        // setPackage limits resolution to this app's own activities. When nothing matches,
        // resolveActivity gives null and so does this helper.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        return info == null ? null : info.activityInfo.name;
    }
}
