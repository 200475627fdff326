// Stand-in for android.support.v4.app.JobIntentService (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that handles the work sent to it by {@link #enqueueWork}, one piece at a time on a
 * worker thread, and stops itself when the last piece is done. Work reaches it as a started
 * service (the path the real library takes before Android O).
 */
public abstract class JobIntentService extends Service {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ExecutorService mWorker;
    private volatile boolean mStopped;

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        // Ignores jobId and always calls startService, even on Android O and later, where the real
        // class schedules a job instead.
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    public static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        context.startService(new Intent(work).setComponent(component));
    }

    /** Handles one piece of work, on the worker thread. */
    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mWorker.execute(() -> {
            if (!mStopped && intent != null) {
                onHandleWork(intent);
            }
            // Stops only once this is the latest work handed to the service.
            mMain.post(() -> stopSelf(startId));
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onStopCurrentWork() {
        return true;
    }

    public boolean isStopped() {
        return mStopped;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStopped = true;
        mWorker.shutdown();
    }
}
