/*
 * Once write-calendar permission is granted, starts the calendar export as a background task with
 * the stored context and background color.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

public class WriteCalendarPermissionDelegate  extends PermissionDelegate {

    private final Context context;

    private final Integer backgroundColor;

    public WriteCalendarPermissionDelegate(Context context, String[] permissions, Integer backgroundColor) {
        super(context, permissions);

        this.context = context;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onPermissionGranted() {
        // THREAD_POOL_EXECUTOR lets the export run in parallel instead of waiting behind other
        // tasks on AsyncTask's default serial executor.
        new ExportToCalendarAsync(context, backgroundColor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
