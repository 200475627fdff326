/*
 * Turns local download broadcasts into calls on a delegate. Action names have the form
 * "com.pelnenix.<type>.Download<Start|Update|Complete|Error>", so a sender reaches a receiver only
 * when both use the same type; the static getters let senders build those names. The delegate is
 * held weakly, and once it is collected every intent is dropped. getIntentFilter builds the filter
 * used at registration, so setIntentActionFilters has to be called before it to change which
 * actions are listened for.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent filter to automate and help standardize what these Download classes intend to do
 */
public class DownloadReceiver extends BroadcastReceiver {
    public interface DownloadReceiverDelegate {
        void onDownloadComplete(JSONObject downloadJSONObject);

        void onDownloadError(Exception e);

        void onDownloadStart(JSONObject downloadJSONObject) throws JSONException;

        void onDownloadUpdate(JSONObject downloadJSONObject, int progress) throws JSONException;
    }

    /**
     * Weak so the receiver does not keep its delegate alive; get() returns null after the delegate
     * is collected.
     */
    private WeakReference<DownloadReceiverDelegate> _delegate;
    private String _downloadType;
    private String[] _intentFilters;

    /**
     * @param delegate
     * @param downloadType download type of this receiver, messages will only fit the type given, null = empty type
     */
    public DownloadReceiver(DownloadReceiverDelegate delegate, String downloadType) {
        _delegate = new WeakReference<DownloadReceiverDelegate>(delegate);
        _downloadType = downloadType;

        // By default listens for all four actions of this type. This runs after _downloadType is
        // set because the getters read it.
        _intentFilters = new String[]{
                getStartAction(),
                getCompleteAction(),
                getUpdateAction(),
                getErrorAction()
        };
    }

    /**
     * Change the filters on what Intents this receiver will actually care about.
     *
     * @param actions an array of intent actions to receive, ie {getCompleteAction()}
     */
    public void setIntentActionFilters(String... actions) {
        // Replaces the list rather than adding to it, and only affects filters built by later
        // getIntentFilter calls.
        _intentFilters = actions;
    }

    protected DownloadReceiverDelegate getDelegate() {
        if (_delegate == null)
            return null;

        return _delegate.get();
    }

    public String getStartAction() {
        if (_downloadType != null) {
            return "com.pelnenix." + _downloadType + ".DownloadStart";
        }

        // A null type gives an empty segment, e.g. "com.pelnenix..DownloadStart", so a sender
        // must use the same empty type to match.
        return "com.pelnenix..DownloadStart";
    }

    public String getUpdateAction() {
        if (_downloadType != null) {
            return "com.pelnenix." + _downloadType + ".DownloadUpdate";
        }

        return "com.pelnenix..DownloadUpdate";
    }

    public String getCompleteAction() {
        if (_downloadType != null) {
            return "com.pelnenix." + _downloadType + ".DownloadComplete";
        }

        return "com.pelnenix..DownloadComplete";
    }

    public String getErrorAction() {
        if (_downloadType != null) {
            return "com.pelnenix." + _downloadType + ".DownloadError";
        }

        return "com.pelnenix..DownloadError";
    }

    public IntentFilter getIntentFilter() {
        // Built fresh on each call from the current action list.
        IntentFilter filter = new IntentFilter();
        for (String action : _intentFilters) {
            filter.addAction(action);
        }

        return filter;
    }

    /**
     * Unlike the instance getters, a null type here is turned into the text "null", e.g.
     * "com.pelnenix.null.DownloadStart", which does not match the receiver's default.
     */
    public static String getStartAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadStart";
    }

    public static String getUpdateAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadUpdate";
    }

    public static String getCompleteAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadComplete";
    }

    public static String getErrorAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadError";
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (getDelegate() == null || intent == null)
            return;

        if (intent.getExtras() == null)
            return;

        // Bundle.getInt gives 0 when "progress" is absent.
        int progress = intent.getExtras().getInt("progress");
        final String json = intent.getExtras().getString("downloadJSONObject");
        JSONObject downloadJSONObject = null;

        Exception exception = null;

        try {
            // A missing payload leaves downloadJSONObject null, which sends the intent down the
            // no-payload branch below.
            if (json != null) {
                downloadJSONObject = new JSONObject(json);
            }

            if (intent.getAction() != null) {
                // Without a JSON payload only error intents are delivered; start, update or
                // complete intents with no payload are just logged.
                if (downloadJSONObject == null) {
                    if (intent.getAction().contentEquals(getErrorAction())) {
                        // If the "exception" extra is absent or not an Exception, the delegate
                        // still gets onDownloadError, with null.
                        if (intent.getExtras().get("exception") instanceof Exception) {
                            exception = (Exception) intent.getExtras().get("exception");
                            getDelegate().onDownloadError(exception);
                        }
                        else {
                            getDelegate().onDownloadError(exception);
                        }
                    }
                    else {
                        CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());
                    }
                }
                else {
                    // Actions are compared with this receiver's own four names, so any other
                    // action that carries a payload is ignored without a log.
                    if (intent.getAction().contentEquals(getStartAction())) {
                        getDelegate().onDownloadStart(downloadJSONObject);
                    }
                    else if (intent.getAction().contentEquals(getCompleteAction())) {
                        if (getDelegate() != null) {
                            getDelegate().onDownloadComplete(downloadJSONObject);
                        }
                    }
                    else if (intent.getAction().contentEquals(getUpdateAction())) {
                        // progress is the "progress" extra, or 0 when none was sent.
                        getDelegate().onDownloadUpdate(downloadJSONObject, progress);
                    }
                }
            }
        }
        catch (JSONException e) {
            // Both JSON parse failures and JSONExceptions thrown by the delegate's onDownloadStart
            // or onDownloadUpdate end here and are only logged.
            CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event " + e.getMessage());
        }
    }
}
