package com.pelnenix.bearing.client.startup;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.StringUtility;

/**
 * A {@link JobIntentService} that runs the startup tasks in the background
 * and broadcasts the splash screen's progress.
 */
public class StartupService extends JobIntentService
{
    private static final String TAG = StartupService.class.getSimpleName();

    private StartupState state = StartupState.INIT;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, StartupService.class, R.id.startup_service_job, work);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        // resets the analytics release version
        AnalyticsEngine.resetReleaseVersion();
        // An app DB version of 0 means no bundled DB has been recorded yet, so this is treated as
        // a first run.
        boolean firstRun = (PreferencesHelper.getAppDbVersion() == 0);
        boolean eventsUnpacked = true;
        Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // set up utils, migrate db, init system directories, etc.
        broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra(
            "progress", state.totalForProgress(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        initDbAndFileSystem();

        // using the next portion
        state = StartupState.UNPACK_APP_DB;

        //handle unpacking bundled events as needed
        if (!PreferencesHelper.getIsAppStartupTaskFinished())
        {
            state = StartupState.UNPACK_EVENTS;
            // The same progress intent is reused, so the message extra stays on the later progress
            // broadcast too.
            broadcastIntent.putExtra("message",
                getResources().getString(R.string.directory_unpack_events_message));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            eventsUnpacked = unpackPackagedEvents();
        }

        // post process stuff, analytics, settings, docs and so on
        broadcastIntent.putExtra("progress", state.totalForProgress(100));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        doSecondaryStartup(firstRun);

        broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Set only after every step has returned and every bundled event was unpacked, so an
        // interrupted or failed run is repeated on the next start because startupTaskNeeded
        // checks this flag.
        PreferencesHelper.setIsAppStartupTaskFinished(eventsUnpacked);
        stopSelf();
    }

    /////
    //
    // Internals
    //
    /////

    protected void initDbAndFileSystem()
    {
        //check to see if we need to migrate/re-copy the database when an update has occurred
        if (DataMigrationManager.getInstance().databaseRecopyNeeded())
        {
            // Cleared first so bundled events are unpacked again after the DB is re-copied.
            PreferencesHelper.setIsAppStartupTaskFinished(false);
            DatabaseManager databaseManager = new DatabaseManager();
            databaseManager.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {

                @Override
                public void processDidUpdateToPercentComplete(int progress)
                {
                    // Clamped to 0–100 before broadcasting. This progress is sent raw, not
                    // weighted through StartupState.
                    progress  = (progress < 0) ? 0 : progress;
                    progress  = (progress > 100) ? 100 : progress;
                    Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra(
                        "progress", progress);
                    LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(broadcastIntent);
                }

                @Override
                public void processDidComplete(Object sender)
                {
                    // mark the current app DB version
                    PreferencesHelper.setAppDbVersion(118);
                    HostProviderManager.appDatabaseMigrationOccurred();
                }

                @Override
                public void processDidError(String stage, Exception exception)
                {}

            });
            // reload user so their preferences get applied post-migration
            User.getInstance().reload();
            Intent uploadUserIntent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(uploadUserIntent);
        }
        // initialize the asset file system
        StorageManager.initAssetFileSystem();
    }

    /**
     * Offloads to {@link BundledEventUnpacker}
     *
     * @return false if a bundled event failed to unpack
     */
    protected boolean unpackPackagedEvents()
    {
        BundledEventUnpacker beu = new BundledEventUnpacker();

        if (beu.isEmpty())
        {
            return true;
        }

        final float TOTAL_PROGRESS = 40f;
        final int COUNT = beu.getCount();
        // Each event gets an equal slice of 40, rounded up; for example, 3 events give ceil(13.33)
        // = 14, so the total can exceed 40.
        final int INCREMENT = (int) Math.ceil(TOTAL_PROGRESS / COUNT);
        int percent = 0;

        BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(
                new PublishUnpackedProgressDelegate(), INCREMENT, state.totalForProgress(0));

        boolean unpacked = true;
        for (int i = 0; i < COUNT; i++)
        {
            unpacked &= beu.next(delegate);

            percent += INCREMENT;
            // Moves the base forward so the next event's progress starts after the finished
            // slices.
            delegate.setTotalProgress(state.totalForProgress(percent));
        }
        return unpacked && !delegate._failed;
    }

    /**
     * Does secondary startup work after migration/unpacking events
     */
    public void doSecondaryStartup(boolean firstRun)
    {
        AnalyticsEngine.startAnalytics();

        String previous_version = PreferencesHelper.getAppReleaseVersion();
        // Upgrades from a release before 5.30 reset the last sync date of downloaded events; a
        // first run skips this.
        if (!firstRun && StringUtility.compareReleaseVersions(previous_version, "5.30") < 0)
        {
            EventSetting.resetLastSyncDateForDownloadedEvents(StartupService.this);
        }

        // Recorded last, so the version comparison above sees the previous release.
        PreferencesHelper.setAppReleaseVersion(getString(R.string.cc_release_version));
    }

    /////
    //
    // Statics
    //
    /////

    /**
     * Whether the startup task still needs to run.
     */
    public static boolean startupTaskNeeded()
    {
        // needed when the app DB has to be re-copied or the last startup task did not finish
        return DataMigrationManager.getInstance().databaseRecopyNeeded() ||
            !PreferencesHelper.getIsAppStartupTaskFinished();
    }

    public static class PublishUnpackedProgressDelegate
    {
        /**
         * Expects a snapshot of the progress at the time of invocation.
         */
        public void publishUnpackProgress(int progress)
        {
            Context context = ApplicationDelegate.getContext();

            if (context != null)
            {
                Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra(
                    "progress", progress);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Startup phases, each weighted for progress bar sizing.
     * The weights are given out of 85 and normalized out of 1.
     */
    private static enum StartupState {

        INIT(0, 20),
        UNPACK_EVENTS(20, 40),
        UNPACK_APP_DB(60, 25);

        // normalized values (weights divided by 85.0)
        private float _value;
        private float _maxForState;

        /**
         * Normalizes the start value and the max for this state out of 1.
         */
        private StartupState(int value, int maxForState)
        {
            _value = (float)value / 85.0f;
            _maxForState = (float)maxForState / 85.0f;
        }

        /**
         * The normalized start weight of this state.
         */
        public float value() {
            return _value;
        }

        /**
         * The normalized max weight of this state.
         */
        public float maxFoState() {
            return _maxForState;
        }

        /**
         * Weighted progress for a progress bar, given the
         * current progress of the running task for this state.
         */
        public int totalForProgress(int localProgress)
        {
            // Only the upper end is capped; negative input passes through.
            int cappedLocalProgress = (localProgress > 100) ? 100 : localProgress;
            float localPortion = ((float)cappedLocalProgress / 100.0f) * this.maxFoState();

            // For example, UNPACK_EVENTS with 0 gives ceil((20/85 + 0) * 100) = ceil(23.53) = 24.
            return (int)Math.ceil((this.value() + localPortion) * 100.0f);
        }
    }

}
