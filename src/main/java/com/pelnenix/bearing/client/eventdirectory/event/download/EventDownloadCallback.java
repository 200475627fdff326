package com.pelnenix.bearing.client.eventdirectory.event.download;

import java.util.ArrayList;

/**
 * Told how an event download or bigsync task gets on. taskType is the type the task reports (1
 * for an event download, 2 for a bigsync), eventOid the event it works on.
 */
public interface EventDownloadCallback {

    /** progress is the step the task has reached. */
    void onDownloadProgressUpdate(int taskType, int progress, String eventOid);

    /** result is 0 on success; activities names what was migrated, or is null. */
    void onDownloadCompleted(int taskType, int result, String eventOid, ArrayList<String> activities,
                             boolean isUserInitiated);

    /** exception is the cause when one is known, else null. */
    void onDownloadFailed(int taskType, int error, String eventOid, Exception exception,
                          boolean isUserInitiated);
}
