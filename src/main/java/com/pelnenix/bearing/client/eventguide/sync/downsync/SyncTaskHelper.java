/*
 * Posts sync status messages to a Messenger. A message with what 0 reports that the named task
 * finished. A message with what 1 asks the receiver to start a big database sync, with the URL and
 * basis date in its data. A null Messenger means nothing is sent, and a RemoteException on send is
 * logged and swallowed.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * The utility class used to facilitate inter-thread communication and provide
 * more complex functionality to the {@link ISyncTask} classes.
 */
public class SyncTaskHelper {

    //--------------------------------------------------------------------------
    // CONSTANTS
    //--------------------------------------------------------------------------

    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    //--------------------------------------------------------------------------
    // HELPER METHODS
    //--------------------------------------------------------------------------

    public static void sendDoneMessage(final ISyncTask task, final Messenger callback) {
        // arg1 defaults to 0.
        sendDoneMessage(task, callback, 0);
    }

    public static void sendDoneMessage(final ISyncTask task, final Messenger callback, int arg) {
        if (null != callback) {
            Message msg = Message.obtain();
            // 0 = sync task done
            msg.what = 0;
            // obj carries only the task's simple class name, e.g. "ThemeSync".
            msg.obj = task.getClass().getSimpleName();
            msg.arg1 = arg;
            try {
                callback.send(msg);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for task " + task);
            }
        }
    }

    public static void sendBigSyncMessage(String url, DatabaseSync databaseSync, final Messenger callback) {
        if (null != callback) {
            Message msg = Message.obtain();
            // 1 = big sync requested
            msg.what = 1;
            msg.obj = databaseSync.getClass().getSimpleName();

            Bundle b = msg.getData();
            b.putString("big_sync_url", url);
            // The basis date travels as epoch milliseconds under "lastDownSyncUTC", next to the
            // download URL under "big_sync_url".
            b.putLong("lastDownSyncUTC", databaseSync.getCurrentDownSyncBasisDate().getTime());

            try {
                callback.send(msg);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for big sync task");
            }
        }
    }

}
