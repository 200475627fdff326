/*
 * Runs an incremental download sync of the event database. DownSyncHelper supplies per-table row
 * counts, and each table with new or updated rows is fetched by a Volley string request whose
 * reply is posted to a Handler on the thread that called sync, where a streaming deserializer
 * saves it and the table's deletes are then applied. Per-table progress is kept in the tables map
 * of TableSyncStatus, and each completion path calls checkAndFinishSync, which finishes the run
 * once every table is done or has errored. A big-sync URL or a row count of zero ends the run at
 * once without table requests. finishedExecuting records timings and analytics and sends the done
 * message, and the last down sync date is stored only when no table errored.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.SessionDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class DatabaseSync implements ISyncTask
{
    private static  final String TAG = "DatabaseSync";

    /**
     * Given the list of changed table names when the run finishes; a null entry, as when the
     * constructor got null, is skipped in sendMessage.
     */
    private List<ISyncTaskCallback> callbacks = new ArrayList<ISyncTaskCallback>();
    private long syncStartTime = 0;
    /**
     * Total rows reported by the helper; it is sent to analytics on finish and stays 0 when the
     * run fails before the counts are read.
     */
    private int totalSyncRowCount = 0;

    private DownSyncHelper helper;
    private Messenger replyTo;

    private final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * May be null, in which case interrupt() does nothing and checkInterrupt never throws.
     */
    private final AtomicBoolean interrupt;
    /**
     * Created in sync on the calling thread's Looper; Volley listeners post responses to it, so
     * deserializing and saving run on that thread and not inside the listener.
     */
    private Handler handler;
    
    /**
     * Basis date of this down sync. It is persisted as the last down sync date once
     * all tables have synced without error.
     */
    private Date currentDownSyncBasisDate;

    /**
     * Keyed by table name. It is null until a run reaches the per-table stage, and
     * onResponseThreaded uses that to drop responses that arrive before then.
     */
    protected Map<String,TableSyncStatus> tables;

    private static final int STRING_RESPONSE_MESSAGE = 1;


    /**
     * Simple container class to keep track of syncing status of individual tables.
     */
    static class TableSyncStatus
    {
        /**
         * Set directly by the outer class once the table's changes or deletes have been saved.
         */
        boolean hasSyncedUpdates;
        boolean hasSyncedDeletes;
        private final boolean needsDelete;
        private final boolean needsUpdate;
        private boolean didError;

        public TableSyncStatus(boolean needsUpdate,boolean needsDelete)
        {
            this.needsDelete = needsDelete;
            this.needsUpdate = needsUpdate;
        }

        /**
         * A table is done once it has errored, or once each kind of work it needs has been synced;
         * for example, needsUpdate true and needsDelete false is done as soon as hasSyncedUpdates
         * is set, and a table needing neither is done from the start.
         */
        public boolean isDone()
        {
            return didError || (!needsDelete || hasSyncedDeletes) && (!needsUpdate || hasSyncedUpdates);
        }

        /**
         * True when the row counts asked for any work; used to pick the table names reported to
         * callbacks.
         */
        public boolean hasChanged()
        {
            return needsUpdate || needsDelete;
        }

        public boolean didError()
        {
            return didError;
        }

        public void setDidError(boolean didError)
        {
            this.didError = didError;
        }
    }

    /**
     * interrupt may be null, and the callback is stored even when it is null.
     */
    public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interrupt)
    {
        addCallback(callback);
        this.interrupt = interrupt;
    }

    public Date getCurrentDownSyncBasisDate()
    {
        return currentDownSyncBasisDate;
    }

    /**
     * Ends the run as a failure (status 1) before the InterruptedException check, so an
     * interrupted run still counts as a failed sync in analytics but gets no CCLogger error entry.
     */
    private void logSyncFailure(Exception e)
    {
    	// Also capture this in the sync logger
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! " + e.getClass().getName() + ": " + e.getMessage() + " -----", e);
        finishedExecuting(1);

        if(e instanceof InterruptedException)
        {
        	return;
        }

        CCLogger.error(TAG, "logSyncFailure", "sync failed", e);
    }

    /**
     * Execute the download sync.
     */
    public void sync()
    {
        sync(null);
    }

    /**
     * Sets up the handler and timing, then starts the requests and returns once they are queued;
     * the run finishes later from a response, error or delete path, or at once on the early paths
     * in syncWithStreamingAPI.
     */
    public void sync(Messenger replyTo)
    {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");

        this.replyTo = replyTo;

        if (Looper.myLooper() == null)
        {
          // a looper is required before calling new Handler()
          Looper.prepare();
        }
        handler = new Handler()
        {
            @Override
            public void handleMessage(android.os.Message msg)
            {
                super.handleMessage(msg);
                // Only STRING_RESPONSE_MESSAGE messages are handled; any other message gets only
                // the base Handler handling.
                if (msg.what == STRING_RESPONSE_MESSAGE)
                {
                    StringResponseContainer container =  (StringResponseContainer)msg.obj;
                    onResponseThreaded(container);
                }
            }
        };

        // Reset so that a reused instance does not carry an earlier run's row count into
        // analytics.
        totalSyncRowCount = 0;

        syncing.set(true);
        syncStartTime = System.currentTimeMillis();
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if(syncLogger != null)
        {
        	syncLogger.logStartTime(syncStartTime);
        }

        syncWithStreamingAPI();
        
    }

    public void interrupt()
    {
        // If an interrupt AtomicBoolean was passed, set it to interrupt now.
        if (interrupt != null)
        {
            interrupt.set(true);
        }
    }

    /**
     * Chooses the path: a helper failure ends the run as failed, a big-sync URL is handed off in a
     * big-sync message and ends with status 2, zero rows ends as success, and otherwise the tables
     * map is built and the requests start.
     */
    protected void syncWithStreamingAPI()
    {
        helper = new DownSyncHelper();

        try
        {
            helper.resetDownSyncRowCounts();
        }
        catch (SyncException e)
        {
            logSyncFailure(e);
            return;
        }

        String bigSyncUrl = helper.getDatabaseDownloadUrl();
        currentDownSyncBasisDate = helper.getLastResponseDate();

        if (bigSyncUrl != null)
        {
            SyncTaskHelper.sendBigSyncMessage(bigSyncUrl, this, replyTo);
            finishedExecuting(2);
            return;
        }

        totalSyncRowCount = helper.totalSyncRowCount();
        if(totalSyncRowCount == 0)
        {
            CCLogger.verbose(TAG, "sync", "No rows to sync.");
            finishedExecuting(0);
            return;
        }

        // The map is filled completely in a first pass before any request starts, so a table that
        // finishes early, such as a deletes-only table handled on this thread, cannot find a
        // partial map and finish the whole run too soon.
        tables = new HashMap<String, TableSyncStatus>();
        List<SyncObject> syncObjects = helper.getSyncRowCounts();
        for(SyncObject syncObject : syncObjects)
        {
            if(syncObject instanceof SyncRowCount)
            {
                SyncRowCount syncRowCount = (SyncRowCount)syncObject;
                // Counts of new 0, updated 3 and deleted 2, for example, give needsUpdate true and
                // needsDelete true.
                boolean shouldDownloadChanges = syncRowCount.getNewCount() +syncRowCount.getUpdatedCount() > 0;
                boolean shouldDownloadDeletes = syncRowCount.getDeletedCount() > 0;
                TableSyncStatus tableSyncStatus = new TableSyncStatus(shouldDownloadChanges, shouldDownloadDeletes);
                tables.put(syncRowCount.getTableName(), tableSyncStatus);
            }
        }
        for(SyncObject syncObject : syncObjects)
        {
            if(syncObject instanceof SyncRowCount)
            {
                SyncRowCount syncRowCount = (SyncRowCount)syncObject;
                // A table with changes starts only its changes request, and its deletes are
                // applied in onResponseThreaded after that response is saved. A table with only
                // deletes has them applied right away on this thread.
                if (syncRowCount.getNewCount() + syncRowCount.getUpdatedCount() > 0)
                {
                    requestNewAndUpdated(syncRowCount);
                }
                else if (syncRowCount.getDeletedCount() > 0)
                {
                    requestDeletes(syncRowCount);
                }
            }
        }
    }

    /**
     * Checks if all tables have synced and inserts the final values for the sync profile rows in the database.
     *
     * returns: true if sync is complete. False otherwise.
     */
    protected boolean checkAndFinishSync() throws InterruptedException
    {
        // With an empty map nothing is finished here, and true is returned anyway.
        if (!tables.isEmpty())
        {
            // An interrupt throws before any finish work, so no done message is sent from this
            // call; each caller catches it and logs.
            checkInterrupt();
            Set<String> allTables = tables.keySet();
            for(String table : allTables)
            {
                TableSyncStatus tableSyncStatus = tables.get(table);
                if (tableSyncStatus == null)
                {
                    return false;
                }
                if (!tableSyncStatus.isDone())
                {
                    // not done yet.
                    return false;
                }
            }

            List<String> changedTables = new ArrayList<String>();
            boolean didAnyTableError = false;
            for(String table : allTables)
            {
                TableSyncStatus tableSyncStatus = tables.get(table);
                // An errored table is left out of the changed list and keeps lastDownSyncUTC from
                // being stored, so the stored date is not advanced by this run.
                if ((tableSyncStatus == null) || (tableSyncStatus.didError()))
                {
                    didAnyTableError = true;
                }
                if ((tableSyncStatus != null) && (!tableSyncStatus.didError()) && (tableSyncStatus.hasChanged()))
                {
                    changedTables.add(table);
                }
            }

            if (!changedTables.isEmpty())
            {
                // Only send a message if something actually changed
                sendMessage(changedTables);
            }

            if (!didAnyTableError)
            {
                DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", currentDownSyncBasisDate);
            }
            finishedExecuting(0);
            return true;
        }
        return true;
    }

    /**
     * Queues one string request for the table's changes URL. Success goes to SyncStringListener,
     * and failure marks the table errored and runs the finish check.
     */
    private void requestNewAndUpdated(final SyncRowCount syncRowCount)
    {
        if(syncRowCount.getUpdatedCount() + syncRowCount.getNewCount() == 0)
        {
            return;
        }

        SyncStringListener listener = new SyncStringListener(syncRowCount);

        Response.ErrorListener error = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed changes request also skips the table's deletes, because they are
                // applied only after a saved response; the error flag alone makes the table count
                // as done.
                TableSyncStatus tableSyncStatus = tables.get(syncRowCount.getTableName());

                if (tableSyncStatus != null)
                {
                    tableSyncStatus.setDidError(true);
                }

                SyncLogger.logError(
                    TAG,
                    "requestNewAndUpdated: onErrorResponse",
                    String.format(
                        "Failed to request new and updated for table = %s - statusCode=%s, message=%s",
                        syncRowCount.getTableName(),
                        ((error.networkResponse != null) ? Integer.toString(error.networkResponse.statusCode) : "unknown"),
                        ((error.networkResponse != null) ? new String(error.networkResponse.data) : error.getMessage())
                    )
                );

                try
                {
                    checkAndFinishSync();
                }
                catch (InterruptedException e)
                {
                    CCLogger.warn(TAG, "requestNewAndUpdated: onErrorResponse", "Check and finish sync was interrupted while requesting new and updated.");
                }
            }
        };

        StringRequest stringRequest = new NetworkQueue.CCStringRequest(syncRowCount.getChangesUrl(), listener, error);
        // Volley's policy here means a 30000 ms timeout, at most 1 retry, and a backoff multiplier
        // of 1.0, so the retry waits 30000 ms as well.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        NetworkQueue.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * Delete all the local entries which have been marked for deletion on the server.
     */
    private void requestDeletes(SyncRowCount syncRowCount)
    {
        // With no deleted rows nothing happens and no finish check runs here; onResponseThreaded
        // runs the check itself in that case.
        if(syncRowCount.getDeletedCount() < 1)
        {
            return;
        }

        try
        {
            // Fetched synchronously on this thread; a SyncException here goes to the catch below,
            // which marks the table errored and still runs the finish check.
            final List<DeletedItem> deletesForTable = helper.fetchDeletedFor(syncRowCount);

            StorageManager stm = StorageManager.getInstance();
            DatabaseQueryHelper sqlHelper = stm.getDatabaseQueryHelper();

            // All deletions for the table run in one transaction, with yieldIfContendedSafely
            // called on the holder after each item.
            boolean deletedSuccess = sqlHelper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction()
            {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db)
                {
                        for (DeletedItem item : deletesForTable)
                        {
                            item.deleteLocalItem();
                            db.yieldIfContendedSafely();
                        }

                        return true;
                }
            });

            // On failure the table is marked as errored and the finish check is still run here.
            if(deletedSuccess)
            {
                TableSyncStatus tableSyncStatus = tables.get(syncRowCount.getTableName());
                if (tableSyncStatus != null)
                {
	                tableSyncStatus.hasSyncedDeletes = true;
                }
            }
            else
            {
				TableSyncStatus tableSyncStatus = tables.get(syncRowCount.getTableName());
                if (tableSyncStatus != null)
                {
	                tableSyncStatus.setDidError(true);
                }
            }
            try
            {
                checkAndFinishSync();
            }
            catch (InterruptedException e)
            {
                CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
            }
        }
        catch (SyncException e)
        {
            TableSyncStatus tableSyncStatus = tables.get(syncRowCount.getTableName());
            if (tableSyncStatus != null)
            {
                tableSyncStatus.setDidError(true);
            }
            
            // only log this as an error if it's a SyncException
            if(e instanceof SyncException)
            {
                SyncLogger.logError(TAG, "requestDeletes", "Failed to delete rows for table = " + syncRowCount.getTableName(), e);
            }
            try
            {
                checkAndFinishSync();
            }
            catch (InterruptedException ex)
            {
                CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
            }
        }
    }

    /**
     * Chooses the deserializer by table name: "people" and "activities" get their own, and any
     * other name, null included, gets the generic one built with that name. The container is made
     * once per listener, so a response travels with its own table's deserializer and row counts.
     */
    private class SyncStringListener implements Response.Listener<String>
    {
        private StringResponseContainer container = new StringResponseContainer();

        public SyncStringListener(SyncRowCount syncRowCount)
        {
            String table = syncRowCount.getTableName();
            if(table != null && table.equals("people"))
            {
                container.streamingJsonDeserializer = new PersonDeserializer();
            }
            else if(table != null && table.equals("activities"))
            {
                container.streamingJsonDeserializer = new SessionDeserializer();
            }
            else
            {
                container.streamingJsonDeserializer = new StreamingJsonDeserializer(table);
            }
            container.syncRowCount = syncRowCount;
        }

        @Override
        public void onResponse(String response)
        {
            // Logging is optional. A reply that does not look like a JSON array is logged as
            // unexpected but is still posted for saving.
            SyncLogger syncLogger = SyncLogger.getSyncLogger();
            if(syncLogger != null)
            {
                if(response != null && response.startsWith("[") && response.endsWith("]"))
                {
                    try
                    {
                        // The response is parsed into a JSONArray only for the log; the save path
                        // gets the raw string.
                        syncLogger.logResponse(container.syncRowCount.getChangesUrl(), JSONArrayInstrumentation.init(response));
                    }
                    catch(JSONException e)
                    {
                        CCLogger.warn(TAG, "onResponse", "Could not log sync response - " + e.getMessage());
                    }
                }
                else
                {
                    SyncLogger.logError(TAG, "onResponse", "Unexpected response = " + response);
                }
            }

            android.os.Message msg = android.os.Message.obtain();
            msg.what = DatabaseSync.STRING_RESPONSE_MESSAGE;
            container.response = response;
            msg.obj = container;
            // Posting to the handler moves deserializing and saving to the sync thread; the same
            // container object is sent each time this listener fires.
            handler.sendMessage(msg);
        }
    }

    /**
     * Carries one raw response together with the deserializer and row counts of the table it
     * belongs to.
     */
    protected static class StringResponseContainer
    {
        String response;
        StreamingJsonDeserializer streamingJsonDeserializer;
        SyncRowCount syncRowCount;
    }

    private void addCallback(ISyncTaskCallback callback)
    {
        callbacks.add(callback);
    }

    /**
     * Synchronized on this instance; a null callback is skipped.
     */
    private synchronized void sendMessage(Object message)
    {
        for (ISyncTaskCallback cb  : callbacks)
        {
            if (cb != null)
            {
                cb.sendMessage(message);
            }
        }
    }

    public void checkInterrupt() throws InterruptedException
    {
        if (interrupt != null && interrupt.get())
        {
            throw new InterruptedException();
        }
    }

    // Log the sync timing and analytics, then notify that the sync is done.
    // status: 0 = success, 1 = failed, 2 = big sync
    private void finishedExecuting(int status)
    {
        long syncEndTime = System.currentTimeMillis();
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if(syncLogger != null)
        {
        	syncLogger.logEndTime(syncEndTime);
        }

        syncing.set(false);

        // calculate sync time
        long syncTotalTime = syncEndTime - syncStartTime;
        // A big sync only increments its own counter. Success and failure both log the duration
        // and the row changes, and failure also increments the failure count.
        if(status != 2)
        {
            AnalyticsEngine.logDownSyncDuration(syncTotalTime);
            AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
            if(status == 1)
            {
                AnalyticsEngine.incrementDownSyncFailureCount();
            }
        }
        else
        {
        	AnalyticsEngine.incrementBigSyncCount();
        }

        // The done message goes out on each finish path, big sync and failure included.
        SyncTaskHelper.sendDoneMessage(this, replyTo);

        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", syncTotalTime));
    }

    /**
     * Runs on the handler's thread. On a save failure the table is marked errored and the finish
     * check runs without applying deletes; on success the updates are marked synced and the
     * table's deletes are applied next.
     */
    protected void onResponseThreaded(StringResponseContainer container)
    {
        // Ignore responses when no table sync is in progress
        if(tables == null)
        {
            return;
        }

        try
        {
            container.streamingJsonDeserializer.deserializeAndSaveObjects(container.response);
        }
        catch (SyncException | DatabaseException e)
        {
            SyncLogger.logError(TAG, "onResponseThreaded", "Error saving response for table " + container.syncRowCount.getTableName(), e);
            TableSyncStatus tableSyncStatus = tables.get(container.syncRowCount.getTableName());
            if (tableSyncStatus != null)
            {
                tableSyncStatus.setDidError(true);
            }
            try
            {
                checkAndFinishSync();
            }
            catch (InterruptedException ex)
            {    
            }
            return;
        }

        TableSyncStatus tableSyncStatus = tables.get(container.syncRowCount.getTableName());
        if (tableSyncStatus != null)
        {
        	tableSyncStatus.hasSyncedUpdates = true;
        }
        // Returns at once when the table has no deleted rows; otherwise it runs the finish check
        // itself after applying the deletes.
        requestDeletes(container.syncRowCount);
        
        try
        {
            // A table with deletes has its finish check run inside requestDeletes, so the check
            // runs here only when the table has no deletes.
            if (container.syncRowCount.getDeletedCount() < 1) checkAndFinishSync();
        }
        catch (InterruptedException e)
        {
            CCLogger.warn(TAG, "onResponseThreaded", "Check and finish sync was interrupted for response = " + container.response);
        }
    }
    
}
