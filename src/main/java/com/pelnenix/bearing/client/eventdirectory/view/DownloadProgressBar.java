package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

import org.json.JSONObject;

/**
 * Progress bar of one event's download. While it is attached to a window it listens to the local
 * event download broadcasts and shows the progress (0-100) of the event set by {@link #setOid};
 * until the first report for that event arrives it runs indeterminate, so a download that is
 * already under way is picked up at its next report.
 */
public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {

    private String oid;
    private DownloadReceiver receiver;

    public DownloadProgressBar(Context context) {
        super(context);
        init();
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The maximum of 100 matches the 0-100 progress the reports carry.
        setMax(100);
        setIndeterminate(true);
    }

    /** The event whose download this bar follows. */
    public void setOid(String oid) {
        this.oid = oid;
        // Resets to indeterminate so a reused bar doesn't show the previous event's progress.
        setIndeterminate(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check prevents registering twice if the bar is attached again without a detach
        // in between.
        if (receiver == null) {
            receiver = new DownloadReceiver(this, "event");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, receiver.getIntentFilter());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the broadcast manager from holding on to this view.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDetachedFromWindow();
    }

    private boolean isMine(JSONObject download) {
        // A bar with no oid never matches.
        return oid != null && download != null && oid.equals(download.optString("oid"));
    }

    private void showProgress(int progress) {
        setIndeterminate(false);
        setProgress(progress);
    }

    @Override
    public void onDownloadStart(JSONObject download) {
        if (isMine(download)) {
            showProgress(0);
        }
    }

    @Override
    public void onDownloadUpdate(JSONObject download, int progress) {
        if (isMine(download)) {
            showProgress(progress);
        }
    }

    @Override
    public void onDownloadComplete(JSONObject download) {
        if (isMine(download)) {
            showProgress(100);
        }
    }

    /** An error report names no event: the bar waits again for the next report. */
    @Override
    public void onDownloadError(Exception e) {
        // An error resets the bar whichever event it follows.
        setIndeterminate(true);
    }
}
