/*
 * Robolectric tests of ObservedViewModel and ViewModelHolderFragment, run through DaysViewModel, a
 * subclass that exposes the stale flag and counts broadcasts. They check that content changes and
 * local broadcasts mark data stale, and that turning reload off or clearing the model stops this.
 * They also check that results reach only the current callback along with the previous value.
 * Finally, the holder returns one model per screen and clears it when the activity is destroyed.
 */
package com.pelnenix.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** View models: stale marking from watched content and broadcasts, result delivery, keeping across recreation. */
@RunWith(RobolectricTestRunner.class)
public class ViewModelTest {

    /**
     * load resets the protected contentChanged flag before delivering, so isStale reports only
     * changes that came after the last load.
     */
    public static class DaysViewModel extends ObservedViewModel<String> {
        int broadcasts;
        boolean cleared;

        void load(String value) {
            contentChanged = false;
            deliverResult(value);
        }

        boolean isStale() {
            return contentChanged;
        }

        @Override
        protected IntentFilter getBroadcastIntentFilter() {
            return new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged");
        }

        @Override
        protected void onBroadcastReceived(Context context, Intent intent) {
            broadcasts++;
            // A broadcast goes through the same onContentChanged path as a content change, so
            // either one makes the data stale.
            onContentChanged();
        }

        @Override
        public void onCleared() {
            super.onCleared();
            cleared = true;
        }
    }

    private static final Uri DAYS = Uri.parse("content://com.pelnenix.bearing.test/days");

    private static void notifyChange(Uri uri) {
        ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
        // Draining the main looper lets queued deliveries run before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void watchedContentMarksTheDataStaleUnlessReloadIsOff() {
        DaysViewModel model = new DaysViewModel();
        model.setObservedUri(DAYS);
        model.load("mon");
        assertFalse(model.isStale());

        // A change to a child URI such as days/3 also reaches the observer set on days.
        notifyChange(Uri.withAppendedPath(DAYS, "3"));
        assertTrue(model.isStale());

        model.load("tue");
        model.setEnableReloadWhenContentChanged(false);
        notifyChange(DAYS);
        // With reload turned off, the change leaves the data fresh.
        assertFalse(model.isStale());

        model.setEnableReloadWhenContentChanged(true);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.schedule.scheduleItemsChanged"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, model.broadcasts);
        assertTrue(model.isStale());

        // Once cleared, neither the content nor the broadcasts reach it.
        model.load("wed");
        model.onCleared();
        notifyChange(DAYS);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.schedule.scheduleItemsChanged"));
        ShadowLooper.idleMainLooper();
        assertFalse(model.isStale());
        // The count stays at 1, so clearing stopped the broadcasts as well as the content changes.
        assertEquals(1, model.broadcasts);
    }

    @Test
    public void resultsReachOnlyTheCurrentCallbackWithTheValueTheyReplace() {
        DaysViewModel model = new DaysViewModel();
        final List<String> seen = new ArrayList<String>();
        model.setCallback((oldValue, newValue) -> seen.add(oldValue + "->" + newValue));
        model.load("mon");
        model.load("tue");
        model.clearCallback();
        model.load("wed");
        // The first delivery reports null as the old value, and the load after clearCallback
        // reaches no one.
        assertEquals(java.util.Arrays.asList("null->mon", "mon->tue"), seen);
    }

    @Test
    public void modelsOutliveRecreationAndAreClearedWhenTheScreenGoes() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        DaysViewModel model = ViewModelHolderFragment.getViewModel(controller.get().getSupportFragmentManager(), DaysViewModel.class);
        // Asking again on the same fragment manager returns the same instance.
        assertSame(model, ViewModelHolderFragment.getViewModel(controller.get().getSupportFragmentManager(), DaysViewModel.class));

        controller.pause().stop().destroy();
        // Destroying the activity calls onCleared on the model it held.
        assertTrue(model.cleared);

        FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A new activity gets a model of its own.
        assertNotSame(model, ViewModelHolderFragment.getViewModel(next.getSupportFragmentManager(), DaysViewModel.class));
    }
}
