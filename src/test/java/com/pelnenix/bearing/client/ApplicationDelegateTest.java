/*
 * Robolectric tests of ApplicationDelegate: each test drives activities through their lifecycle
 * with Robolectric controllers and then checks the application's state. They cover the foreground
 * flag and current activity, and dropping a dialog while the activity is stopped. They also cover
 * handing a CustomAsyncTask from a detached activity to an attached one, the tablet and build-kind
 * checks, and the broadcasts sent for added and removed sessions.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The application's rules: foreground state, the front activity, tasks across recreation, device and build kind. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    /**
     * A task that does nothing in the background and records each detach and attach callback in
     * the order it arrives.
     */
    static class TrackedTask extends CustomAsyncTask<Void, Void, Void> {
        final List<String> events = new ArrayList<String>();

        TrackedTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onActivityDetached() {
            events.add("detached");
        }

        @Override
        protected void onActivityAttached() {
            events.add("attached");
        }
    }

    @Test
    public void foregroundFollowsStartedActivitiesAndFrontActivityFollowsResume() {
        ApplicationDelegate app = (ApplicationDelegate) ApplicationDelegate.getContext();
        // No activity has started yet in this test, so the app is not foregrounded.
        assertFalse(ApplicationDelegate.isForegrounded());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ApplicationDelegate.isForegrounded());
        // setup runs create, start and resume, which makes the app foregrounded and this activity
        // the current one.
        assertSame(first.get(), app.getCurrentActivity());

        first.pause().stop();
        // Stopping the only started activity leaves the app no longer foregrounded.
        assertFalse(ApplicationDelegate.isForegrounded());

        first.destroy();
        // Destroying the activity clears the current activity.
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void dialogForAStoppedActivityIsDropped() {
        ApplicationDelegate app = (ApplicationDelegate) ApplicationDelegate.getContext();
        ActivityController<FragmentActivity> stopped = Robolectric.buildActivity(FragmentActivity.class).setup();
        stopped.pause().stop();

        // The only activity is stopped, so the dialog is not added to its fragment manager under
        // the tag.
        app.showDialog(new DialogFragment(), "late");

        assertNull(stopped.get().getSupportFragmentManager().findFragmentByTag("late"));
    }

    @Test
    public void taskIsHandedToTheRecreatedActivityOfTheSameClass() {
        ApplicationDelegate app = (ApplicationDelegate) ApplicationDelegate.getContext();
        Activity old = Robolectric.buildActivity(Activity.class).setup().get();
        TrackedTask task = new TrackedTask(old);
        // The constructor attaches the task to the activity it is given.
        assertSame(old, task.getActivity());

        app.detach(old);
        assertNull(task.getActivity());

        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching an activity of the same class as the detached one hands the task to it, and
        // the callbacks run detach first, then attach.
        app.attach(recreated);
        assertSame(recreated, task.getActivity());
        assertEquals(java.util.Arrays.asList("detached", "attached"), task.events);

        // Once finished the task is no longer handed activities.
        task.onPostExecute(null);
        app.detach(recreated);
        // After onPostExecute, a detach no longer reaches the task, so it keeps its last activity.
        assertSame(recreated, task.getActivity());
    }

    @Test
    public void phonesAreNotTabletsAndThisBuildIsACustomApp() {
        assertFalse(ApplicationDelegate.isTablet());
        assertTrue(ApplicationDelegate.isCustomApp());
        assertFalse(ApplicationDelegate.isAttendeeHubApp());
        assertEquals("bearing-app", ApplicationDelegate.getAppOid());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sevenInchScreensAreTablets() {
        assertTrue(ApplicationDelegate.isTablet());
    }

    @Test
    public void registrationChangesAreBroadcastWithTheSession() {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged"));

        // true sends a sessionsAdded change and false a sessionsRemoved one, each carrying the
        // session id as changedOid.
        SessionRegistrationState.sendAddRemoveBroadcast(true, "s1");
        SessionRegistrationState.sendAddRemoveBroadcast(false, "s2");
        // Local broadcasts are queued on the main looper, so it is drained before the received
        // list is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(2, received.size());
        assertEquals("sessionsAdded", received.get(0).getStringExtra("changeType"));
        assertEquals("s1", received.get(0).getStringExtra("changedOid"));
        assertEquals("sessionsRemoved", received.get(1).getStringExtra("changeType"));
        assertEquals("s2", received.get(1).getStringExtra("changedOid"));
    }
}
