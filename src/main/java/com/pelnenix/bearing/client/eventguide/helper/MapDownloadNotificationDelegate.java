/*
 * Reports progress of one map's download or unpacking in two ways: as a system notification
 * through NotificationHelper, and as a local broadcast "com.pelnenix.MAP_PROGRESS" carrying
 * progress, title and map oid. On error or completion, the helper is dropped. After that, every
 * callback returns at once, so only the first terminal call shows.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {
    private static final String TAG = "MapDownloadNotificationDelegate";

    public static enum DownloadInflate { DOWNLOAD, INFLATE }

    NotificationHelper _helper;
    String _mapName;
    /**
     * These counts are stored but not used by the methods here.
     */
    int _downloadsTotal;
    int _numberDownloading;
    DownloadInflate _mode;
    private int lastPercent;
    String oid;

    public MapDownloadNotificationDelegate(Map map, int total
            , int downloads, DownloadInflate mode, NotificationHelper helper) {
        _mapName = map.getName();
        oid = map.getOid();
        _downloadsTotal = total;
        _numberDownloading  = downloads;
        _mode = mode;
        _helper = helper;
    }

    /**
     * The notification text is the same mode string that is broadcast.
     */
    protected String makeNotificationText() {
        return this.getModeString();
    }

    protected String getModeString() {
        final Context context = ApplicationDelegate.getContext();
        final String string = (_mode == DownloadInflate.DOWNLOAD)
                ? context.getString(R.string.downloading_x, _mapName)
                : context.getString(R.string.unpacking_x, _mapName);
        return string;
    }

    @Override
    public void processDidUpdateToPercentComplete(int percentComplete) {
        if (null == _helper) return;

        _helper.showMapNotification(percentComplete, 100, this.makeNotificationText());
        // The broadcast goes out only while a helper is set.
        broadcastProgress(getModeString(), percentComplete);
    }

    @Override
    public void processDidError(String errorMessage, Exception ex) {
        if (null == _helper) return;

        // The error text is built from a string resource with the map name. The bar is shown as
        // full.
        _helper.showMapNotification(100, 100, R.string.error_processing_x, _mapName);
        _helper = null;
    }

    @Override
    public void processDidComplete(Object result) {
        if (null == _helper) return;

        _helper.showMapNotification(100, 100, this.makeNotificationText());
        _helper = null;
    }

    public void broadcastProgress(String progressString, int currentProgress) {
        Intent broadcastIntent = new Intent("com.pelnenix.MAP_PROGRESS");
        // The reported value is the larger of the previous and current percent, so one drop is
        // hidden. For example, 40 then 35 broadcasts 40 and 40. lastPercent then stores 35, not
        // the maximum.
        broadcastIntent.putExtra("progress", Math.max(lastPercent, currentProgress));
        broadcastIntent.putExtra("title", progressString);
        broadcastIntent.putExtra("oid", oid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcastIntent);
        lastPercent = currentProgress;
    }
}
