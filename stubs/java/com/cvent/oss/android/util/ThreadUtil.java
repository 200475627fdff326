// Stand-in for the maker's OSS library class com.cvent.oss.android.util.ThreadUtil: main-thread
// checks and hand-offs through the main Looper.
package com.cvent.oss.android.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task now when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        if (isOnMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void runOnMainThreadDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }
}
