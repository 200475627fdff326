package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask
{
    private final static String TAG = "UserAggregateSync";

    private static Date lastDownSync;
    private final AtomicBoolean interrupt;
    private HashSet<Class> changedTableClasses = null;
    private HashMap<String, String> aggregateMap;

	public UserAggregateSync(AtomicBoolean interrupt) {
		this.interrupt = interrupt;
	}

    /**
     * Figure out what user sync url to use in this sync.  If there has been a previous
     * user sync, we should send the date of the last one.  If the last sync is null,
     * don't append since date to the base url, it will force the server to send back
     * everything for all time.
     *
     * @return User aggregate sync url
     */
    static String getUserAggregateSyncUrl()
    {
        // Recomputes lastDownSync from the database on every call, so the since value follows what
        // was last saved with updated_by 'S' rather than any earlier in-memory value.
        resetLastDownSyncDate();

        // Retrieve downsync url (v3)
        CompassUriBuilder userSyncBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        if (lastDownSync != null)
        {
            // The since value is formatted with millisecond precision in the device's default time
            // zone handling of DateUtility; the server receives the newest server-written
            // timestamp seen locally.
            userSyncBuilder.appendQueryParameter("since", DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(lastDownSync));
        }

        return userSyncBuilder.toString();
    }

    /**
     * Find or create mapping between aggregate json names and model names
     * {"bookmarks":"bookmark", ...}
     *
     * @return Mapping between aggregate json names and model names
     */
    private Map<String, String> getUserAggregateMapping(){

        // Built lazily once per instance; maps plural aggregate keys to the wrapper key used
        // inside each row.
        if (aggregateMap == null)
        {
            aggregateMap = new HashMap<String, String>();

            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }

        return aggregateMap;
    }

    @Override
    public void sync()
    {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger)
    {
        // Without an authenticated user there is nothing to fetch, but the caller still receives
        // the done message.
        if (!AuthenticationHelper.isAuthenticated())
        {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, messenger);
            return;
        }

        if (Event.getSelectedEvent() == null)
        {
            SyncTaskHelper.sendDoneMessage(this, messenger);
            return;
        }

        // Make http request
        JSONObject jsonResult = null;
        try
        {
            // A response that is not JSON skips parsing and the timestamp save but still sends the
            // done message in finally.
            HttpResult httpresult = CompassHttpClient.getInstance().get(UserAggregateSync.getUserAggregateSyncUrl(), null, null).waitForResponse();
            if (httpresult instanceof JsonHttpResult )
            {
                jsonResult = ((JsonHttpResult)httpresult).json;

                // Parse aggregate from JsonObject
                parseUserAggregate(jsonResult);

                // Parse user badge from JsonObject
                parseUserBadge(jsonResult);

                // Having completed the sync, mark the checkpoint at this time.
                CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();

                // Broadcast user aggregate synced.
                broadcastUserAggregateSynced();
            }
        }
        catch (InterruptedException e)
        {
            CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "sync", "Error parsing response: " + jsonResult, e);
        } finally {
            // The done message is sent on every path, including errors and interrupts, so the
            // caller is never left waiting.
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }

    /**
     * Load items from (@code jsonResult) and save to StorageManager by wrapping
     * all loaded objects into a collection.
     *
     * @param jsonResult Result from aggregate service
     * @throws JSONException If expected keys from response aren't present
     * @throws InterruptedException If the background thread is canceled
     */
    private void parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException
    {
        // Throws JSONException when "aggregate" is missing, which aborts the whole sync before the
        // timestamp is saved or the broadcast is sent.
        JSONObject aggregateArrays = jsonResult.getJSONObject("aggregate");

        // Skips the commit and change reset when every array in the aggregate is empty.
        if (isEmpty(aggregateArrays))
            return;

        Iterator<String> iter = aggregateArrays.keys();
        HashSet<SyncObject> results = new HashSet<SyncObject>();
        Collection<SyncObject> deletedItemResults = null;
        // Cleared at the start of each parse so notifications only cover types changed in this
        // run.
        resetChangedTableClasses();

        /** sync each array **/
        while (iter.hasNext())
        {
            String key = iter.next();

            try
            {
                JSONArray sourceResults = aggregateArrays.getJSONArray(key);

                // Deleted items are kept apart because they are applied after all saves, in the
                // same transaction.
                if (key.equals("deleted_items")) // Treat deleted items differently.
                    deletedItemResults = syncEmbeddedType(key, sourceResults);
                else
                    results.addAll(syncEmbeddedType(key, sourceResults));
            }
            catch( JSONException jsonException )
            {
                CCLogger.error(TAG, "parseUserAggregate",
                        String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonResult , key, jsonException.getLocalizedMessage()),
                        jsonException);
            }

            // Checked after each type so a cancelled sync stops before anything is committed.
            checkInterrupt();
        }

        commitToDatabase(results, deletedItemResults);
    }

    /**
     * Broadcast local Intent "com.pelnenix.userAggregateSynced".
     */
    private void broadcastUserAggregateSynced()
    {
        Intent intent = new Intent("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Save downloaded badge values to local badge cache.
     *
     * @param jsonResult Result from aggregate service
     */
    private void parseUserBadge(JSONObject jsonResult)
    {
        MyBadgeCache userBadgeCache = new MyBadgeCache();
        // Stores the whole response under the current user's ident in the badge cache.
        userBadgeCache.add(User.getInstance().getIdent(), jsonResult).save();
    }

    private void addTableChanged(Class clazz){
        getChangedTableClasses().add(clazz);
    }

    private boolean isEmpty(JSONObject array)
    {
        Iterator<String> iter = array.keys();
        while(iter.hasNext()){
            String key = iter.next();
            // Assumes every value under "aggregate" is an array; a non-array value makes
            // optJSONArray return null here.
            if ( array.optJSONArray(key).length() > 0) {
                return false;
            }
        };

        return true;
    }

    private String singularNameForPluralType(String pluralTypeName)
    {
        return getUserAggregateMapping().get(pluralTypeName);
    }

    /**
     * Check to see if the background sync thread has been canceled.
     *
     * @throws InterruptedException If the background sync thread has been canceled
     */
    public void checkInterrupt() throws InterruptedException
    {
        // Set from another thread through the shared AtomicBoolean passed to the constructor.
        if (interrupt.get() == true)
            throw new InterruptedException();
    }

    /**
     * Reset the last down sync date to be the date of the last item in the
     * downsync table with an updatedBy of 'S' (used by downsync)
     */
    static void resetLastDownSyncDate()
    {
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        // List of sync tables
        String[] tables = {"bookmarks", "schedule_items", "compass_items", "ratings", "deleted_items", "schedule_item_invitees"};

        // Query SQL for each table
        String[] queries = new String[tables.length];
        for (int index = 0; index < tables.length; index++)
            queries[index] = String.format("SELECT max(updated_at) as updated_at FROM %s where updated_by = 'S'", tables[index]);

        // Create master query using UNION to concatenate results
        List<ContentValues> results = queryHelper.resultsForQuery("select max(updated_at) as updated_at from (" + TextUtils.join(" UNION ", queries) + ")");

        // Update the timestamp of the last sync, initialize to day 0 if this is first sync for an event.
        Date lastDownsyncDate = results.isEmpty() ? null : DateUtility.stringToDate(results.get(0).getAsString("updated_at"));
        // With no server-written rows the date falls back to the epoch, so lastDownSync is never
        // null after this call and the since parameter is always appended.
        lastDownSync = (lastDownsyncDate == null) ? new Date(0) : lastDownsyncDate;
    }

    /**
     * Create sync objects from embedded json.  Returns each sync object that
     * has last_updated_at or updated_at dates after all objects matching
     * suppliedOids.  Each returned SyncObject will have its updatedBy
     * and lastSync values set properly.
     *
     * @param classname table name of the sync object type
     * @param rows json representation of sync objects
     *
     */
    Collection<SyncObject> syncEmbeddedType(String classname, JSONArray rows)
    {
        if (rows.length()==0)
            return Collections.emptySet();

        // Table names without a registered model are parsed as CompassItem.
        Class entityClass = EntityMetadata.modelClassForTableName(classname, false);
        if (entityClass == null) // use CompassItem when class type isnt defined.
            entityClass = CompassItem.class;

        Set<SyncObject> temp = syncModelType(entityClass, rows);

        // Deleted items skip duplicate checks and the last-update filter so every tombstone sent
        // by the server is applied.
        if (classname.equals("deleted_items")) // we will definitely want to delete deleted items (so don't filter results out)
            return temp;
        
        // Every non-deleted type is dropped entirely when all of its rows already match local
        // data, so unchanged arrays cause no save and no change notification.
        if (findOrRemoveDuplicates(classname, rows, entityClass))
            return Collections.emptySet();

        List<String> oids = oidsForResultSet(singularNameForPluralType(classname), rows);
        // Only objects newer than the local copies of the listed oids are kept; the oid list comes
        // from the singular wrapper key, e.g. "bookmarks" rows read oid from row.bookmark.oid.
        Collection<SyncObject> syncObjects = CollectionUtility.filter(temp, new LastUpdatePredicate(entityClass, oids));

        /** Set each SyncObject's updatedBy and lastSync field. **/
        for (SyncObject obj : syncObjects)
        {
            // Marking rows with 'S' makes them count toward the next since date computed in
            // resetLastDownSyncDate.
            obj.setUpdatedBy("S");
            // lastDownSync is the value set when the sync URL was built earlier in this run.
            obj.setLastSync(lastDownSync);
            // some sync objects don't have a updated_at field, but downsync relies on having it for syncing purposes.
            if (obj.getUpdatedAt() == null)
                obj.setUpdatedAt(obj.getCreatedAt());
        }

        /** Note that this class's syncList contains an entity type change. **/
        if (!syncObjects.isEmpty())
            addTableChanged(entityClass);

        return syncObjects;
    }

    /**
     * Removes local schedule items and schedule item invitees that match a server row
     * but have a different oid, and counts the rows that are unchanged on the client.
     * @return TRUE if every row already exists unchanged (from a client perspective) in the clientDB
     */
    private boolean findOrRemoveDuplicates(String classname, JSONArray rows, Class clazz)
    {
        // A row counts as unchanged only when an existing local record matches it; rows that fail
        // to parse, have a null activity_oid or no local match do not count, so the method returns
        // false for them.
        int unchangedRows = 0;
        if (rows == null)
            return false;

        for (int rowIndex=0; rowIndex < rows.length(); rowIndex++)
        {
            try
            {
                if (classname.equals("schedule_items"))
                {
                    // try to find a duplicate for this this row.
                    String singularTypeName = singularNameForPluralType(classname);
                    Object oid = rows.getJSONObject(rowIndex).getJSONObject(singularTypeName).get("activity_oid");
                    if (JSONObject.NULL.equals(oid)) continue;
                    ScheduleItem dupc = MyScheduleHandler.findScheduleItemBySessionOid((String)oid);

                    if (dupc == null) continue; // there is no matching session (record for user) in this event to worry about.

                    ScheduleItem sio = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class, rows.getJSONObject(rowIndex));
                    if (sio == null) continue;

                    String serverOid = sio.getOid();
                    // A local schedule item for the same session but a different oid is deleted so
                    // the server row can replace it without leaving two entries for one session.
                    if (!dupc.getOid().equals(serverOid)){
                        dupc.delete();
                        continue;
                    } else if (dupc.sameAs(sio)) {
                        unchangedRows++;
                        continue;
                    }
                }
                // Local invitees for the same schedule_item_oid and ident but with
                // a different oid than the server row are removed.
                else if (classname.equals("schedule_item_invitees"))
                {
                    String singularTypeName = singularNameForPluralType(classname);
                    JSONObject rowObject = rows.getJSONObject(rowIndex);
                    JSONObject object = rowObject.getJSONObject(singularTypeName);
                    Object ident = object.get("ident");
                    Object scheduleItemOid = object.get("schedule_item_oid");
                    if (ident instanceof String && scheduleItemOid instanceof String) {
                        // Each local invitee with the same schedule item and ident is either
                        // deleted when its oid differs from the server row or counted as
                        // unchanged, so one row may add more than one to the count.
                        for (ScheduleItemInvitee invitee : ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class,
                                "schedule_item_oid = ? AND ident = ?",
                                new String[]{(String)scheduleItemOid, (String)ident})) {
                            if (invitee != null && !invitee.getOid().equals(object.get("oid"))) {
                                invitee.delete();
                            } else {
                                ScheduleItemInvitee sio = (ScheduleItemInvitee) AggregateDeserializer.fromJSON(ScheduleItemInvitee.class, rowObject);
                                if (sio != null && sio.hasChanged() == false)
                                    unchangedRows++;
                            }
                        }
                    }
                }
                else
                {
                    SyncObject so = (SyncObject) AggregateDeserializer.fromJSON(clazz, rows.getJSONObject(rowIndex));
                    // For other types a row counts as unchanged when the deserialized object
                    // reports no difference from local data.
                    if (so.hasChanged() == false)
                        unchangedRows++;
                }

            } catch (JSONException e)
            {
                CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + rowIndex + " rows=" + rows);
                continue;
            }
        }

        //if all rows are unchanged, there is nothing that needs to be persisted this sync.
        return unchangedRows == rows.length();
    }

    /**
     * Parse "rows" into SyncObjects using the supplied Model class.
     *
     * @param entityClass model type
     * @param rows json representation of the model type
     * @return set SyncObjects
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> entityClass, JSONArray rows)
    {
        Set<SyncObject> result = new HashSet<SyncObject>();
        for( int index = 0; index < rows.length(); index++ ){
            try
            {
                JSONObject row = rows.getJSONObject(index);
                SyncObject syncObject = (SyncObject) AggregateDeserializer.fromJSON(entityClass, row);
                result.add(syncObject);
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }

        return result;
    }

    HashSet<Class> getChangedTableClasses()
    {
        if (changedTableClasses == null)
            changedTableClasses = new HashSet<Class>();
        return changedTableClasses;
    }

    void resetChangedTableClasses(){
        getChangedTableClasses().clear();
    }

    private List<String> oidsForResultSet(String singularTypeName, JSONArray rows)
    {
        List<String> oids = new ArrayList<String>(rows.length());
        for( int rowIndex = 0; rowIndex < rows.length(); rowIndex++ )
        {
            try
            {
                oids.add((String)rows.getJSONObject(rowIndex).getJSONObject(singularTypeName).get("oid"));
            } catch (JSONException e)
            {
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + rowIndex + " rows=" + rows);
            }
        }

        return oids;
    }

    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete)
    {
        final Event event = Event.getSelectedEvent();

        // Saves and deletions share one transaction; a failed save returns false and rolls back
        // the whole batch, including deletions not yet run.
        boolean didCommitToDB = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction()
        {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder dbHolder)
            {
                if (objectsToSave != null && !objectsToSave.isEmpty()) {
                    for( SyncObject syncObject : objectsToSave ) {
                        try {
                            syncObject.save();
                        } catch (Exception e) {
                            CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, e);
                            return false; // rollback transaction
                        }

                        // Lets other database users run between rows during a long batch.
                        dbHolder.yieldIfContendedSafely();
                    }
                }

                if (objectsToDelete != null && !objectsToDelete.isEmpty()) {
                    Set<String> deletedTables = new HashSet<String>();
                    for (SyncObject obj : objectsToDelete) {
                        // Every object in the deleted collection comes from the deleted_items
                        // array and is cast to DeletedItem.
                        DeletedItem deletedItem = (DeletedItem) obj;
                        deletedTables.add(deletedItem.getEntityTableName());
                        deletedItem.deleteLocalItem();

                        dbHolder.yieldIfContendedSafely();
                    }

                    // Deletion notices need the event oid to build their URIs, so they are skipped
                    // without a selected event.
                    if (event != null && !TextUtils.isEmpty(event.getOid())) {
                        for (String tableName : deletedTables) {
                            EventContentProvider.notifyForTableDeletion(tableName, event.getOid(), ApplicationDelegate.getContext().getContentResolver());
                        }
                    }
                }

                return true;
            }
        });

        if (event == null)
            return didCommitToDB;

        // Notifications are sent even if the transaction returned false.
        notifyUriForTablesChanged(event);

        return didCommitToDB;
    }

    private void notifyUriForTablesChanged(Event event)
    {
        if(getChangedTableClasses() == null)
            return;

        if (getChangedTableClasses().isEmpty())
            return;

        Uri notifyUri = null;
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

        for (Class clazz : getChangedTableClasses())
        {
            String name = null;
            // Only schedule items and invitees have their own entity URI; other changed types
            // leave notifyUri from the previous iteration, which may notify again.
            if ( clazz.equals(ScheduleItem.class)){
                name = "schedule-items";
                notifyUri = EventContentProvider.buildEntityUri(event, name).build();
            } else if ( clazz.equals(ScheduleItemInvitee.class)){
                name = "schedule-item-invitees";
                notifyUri = EventContentProvider.buildEntityUri(event, name).build();
            }

            if (notifyUri != null)
                resolver.notifyChange(notifyUri, null);
        }

        // also be sure to notify the my schedule list content provider
        if (getChangedTableClasses().contains(ScheduleItem.class) ||
                getChangedTableClasses().contains(ScheduleItemInvitee.class))
        {
            resolver.notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }

        // and be sure to notify the activity track list content provider
        if (getChangedTableClasses().contains(ScheduleItem.class) ||
                getChangedTableClasses().contains(Bookmark.class))
        {
            resolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        }
    }
}
