/*
 * Replays persisted HTTP requests for one event on a shared daemon Timer. startRetryTask replaces
 * any running task and stopRetryTask cancels it. On each tick, if the device is online, each
 * stored entry is recreated through CompassHttpClient, sent and waited on. Its callback is then
 * posted to the main thread and the entry is deleted, unless the callback asks to keep retrying.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the retry task.
 */
public class HttpRetryTask extends TimerTask {

    private static final String TAG = HttpRetryTask.class.getSimpleName();

    private static final long RETRY_INTERVAL = 60000L;

    /**
     * Bound to the main looper, so callbacks run on the UI thread even though run executes on the
     * Timer thread.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            ((CallbackIntention) message.obj).process();
            return true;
        }
    });

    private final String eventOid;

    public HttpRetryTask(String eventOid) {
        this.eventOid = eventOid;
    }

    private static HttpRetryTask retryTask;
    private static Timer retryTimer;

    public static void startRetryTask(String eventOid) {
        if (retryTimer != null) {
            stopRetryTask();
        }
        // A daemon timer does not keep the process alive. The first run starts immediately and
        // later runs follow every 60 seconds.
        retryTimer = new Timer(true);
        retryTask = new HttpRetryTask(eventOid);
        retryTimer.schedule(retryTask, 0, RETRY_INTERVAL);
    }

    public static void stopRetryTask() {
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    @Override
    public void run() {
        boolean canStillConnect = NetworkAvailabilityCheck.isOnline();
        if (!canStillConnect) {
            // Still no connection, don't retry anything
            return;
        }

        // Try every expected retry
        for (CachedHttpRetry retry : CachedHttpRetry.entries(ApplicationDelegate.getContext(), eventOid)) {
            HttpRequest request = CompassHttpClient.recreateRequest(retry);
            // Blocks the Timer thread until the response arrives, so entries are sent one at a
            // time.
            HttpResult result = request.waitForResponse();
            HttpDispatch.Callback callback = HttpDispatch.getCallbackFromName(retry.callbackClassName());

            // Be sure to remove the retry if we shouldn't retry again
            boolean shouldKeepRetry = false;
            if (result instanceof ErrorHttpResult && callback != null) {
                shouldKeepRetry = callback.shouldRetry(request, (ErrorHttpResult) result);
            }
            // Leaves the loop with this entry still stored, so it and every later entry wait for
            // the next tick.
            if (shouldKeepRetry) {
                break;
            }

            // An entry is deleted even when no callback runs: on success, on a non-retryable
            // error, or when its callback class cannot be loaded.
            if (callback != null) {
                callbackHandler.sendMessage(Message.obtain(callbackHandler, 0, new CallbackIntention(callback, request, result)));
            }

            // callback called, don't retry anymore
            retry.delete(ApplicationDelegate.getContext());
        }
    }

    private static class CallbackIntention {

        private HttpDispatch.Callback callback;
        private HttpRequest request;
        private HttpResult result;

        CallbackIntention(HttpDispatch.Callback callback, HttpRequest request, HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        void process() {
            try {
                // Result types other than ErrorHttpResult and JsonHttpResult get no callback.
                // Exceptions from the handler are logged, so they do not propagate out of the
                // main-thread Handler.
                if (result instanceof ErrorHttpResult) {
                    callback.onError(request, (ErrorHttpResult) result, true);
                } else if (result instanceof JsonHttpResult) {
                    callback.onComplete(request, (JsonHttpResult) result, true);
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "processCallback", "Crash in network response handler", e);
            }
        }
    }
}
