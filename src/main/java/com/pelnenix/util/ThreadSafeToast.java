/*
 * Shows a toast with a string resource on the main thread whatever thread calls show: on the main
 * thread the toast is made at once, and elsewhere the same Runnable is posted to the main looper.
 */
package com.pelnenix.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A toast that may be shown from any thread: it is posted to the main thread.
 */
public class ThreadSafeToast {

    private final int textResId;
    private final int duration;

    public ThreadSafeToast(int textResId, int duration) {
        this.textResId = textResId;
        this.duration = duration;
    }

    public void show() {
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationDelegate.getContext(), textResId, duration).show();
            }
        };
        // The direct call shows the toast within the current call rather than after the current
        // main-thread message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
