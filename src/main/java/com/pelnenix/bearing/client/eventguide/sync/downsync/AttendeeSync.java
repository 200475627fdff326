package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSync implements ISyncTask {
    private static final String TAG = AttendeeSync.class.getSimpleName();

    // True on devices whose memory class is 64 MB or less.
    static boolean syncSequentially;
    static final AtomicBoolean isRunning = new AtomicBoolean();
    private final AtomicBoolean interrupt;

    private static AttendeeHandler handler;

    /**
     * Creates a new AttendeeSync.
     */
    public AttendeeSync() {
        this(new AtomicBoolean());
    }

    /**
     *
     * @param interrupt used to interrupt this task.
     *                  A value of true will stop the task. A value of false will do nothing.
     *                  This value must start in the false state.
     */
    public AttendeeSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;

        // The handler is static, so a new AttendeeSync replaces the handler used by every
        // instance, including stopAttendeeSync on older ones.
        handler = new AttendeeHandler(this);

        // The memory class is in megabytes, so devices at 64 or below get sequential mode: no
        // consumer thread and no temporary files.
        syncSequentially = getMaxAllowedMemory() <= 64;
    }

    /** Starts the sync task unless one is already running. */
    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    /** Starts the sync task unless one is already running. */
    @Override
    public void sync(Messenger messenger) throws InterruptedException {

        // getAndSet ensures only one caller starts a sync. The flag is cleared by the handler's
        // stop(), or here when the sync is interrupted before it starts loading.
        if(!isRunning.getAndSet(true)) {
            try {
                loadRemoteData(messenger);
            } catch (InterruptedException e) {
                isRunning.set(false);
                throw e;
            }
        } else {
            CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
        }
    }

    /** Checks if the interrupt boolean was changed to true, and if it was it throws an Interrupted Exception. */
    public void checkInterrupt() throws InterruptedException {
        if(interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /** Interrupts the task. */
    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * @return the maximum number of megabytes of memory each app is allowed to allocate.
     */
    private int getMaxAllowedMemory() {
        return ((ActivityManager) ApplicationDelegate.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public static boolean isSyncRunning() {
        return isRunning.get();
    }

    public void stopAttendeeSync() {
       handler.stop();
    }

    /**
     * Stops in screenshot mode, otherwise starts loading the entire attendee list.
     */
    private void loadRemoteData(Messenger messenger) throws InterruptedException {
        if(PreferencesHelper.getIsScreenshotMode()) {
            stopAttendeeSync();
            return;
        } else {
            checkInterrupt();

            handler.getEntireAttendeeList(messenger);
        }
    }

    /**
     * Checks the EventSettings for the remaining urls, but it doesn't load any of them.
     * This is used to check if the sync completely retrieved all its data.
     *
     * @return true if there are still URLs in EventSettings that aren't fully retrieved.
     */
    public static boolean hasRemainingAttendeesToSync() {
        String remainingUrlString = EventSetting.settingValueForName("attendeeRemainingUrls");

        if(TextUtils.isEmpty(remainingUrlString)) {
            return false;
        }

        try {
            JSONArray remainingArray = JSONArrayInstrumentation.init(remainingUrlString);

            // An unparsable stored value is treated the same as nothing remaining.
            return remainingArray.length() != 0;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Simple container for the number of changed attendees and whether the current user was added. */
    static class AttendeeSyncResult {
        long size;
        boolean userAdded;
    }


    /** Keeps track of and loads all the attendee pages. */
    public static class AttendeeHandler {
        private static final String TAG = "AttendeeSync$AttendeeHandler";

        final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        int statusCode;
        boolean hasFailure;
        private AttendeeSync attendeeSync;

        private Messenger replyTo;

        /**
         * Empty Constructor.
         */
        public AttendeeHandler() {

        }

        public AttendeeHandler(AttendeeSync attendeeSync) {
            this.attendeeSync = attendeeSync;
        }

        /**
         * Gets the attendee list.
         *
         * If we have no remaining URLs, it will get the first page of the attendee list from the 'next_sync'
         * that is stored in the event settings.  If one does not exist, it will request the attendee list for the
         * first time.  Then, if the server indicates additional pages, it will fetch each of them in turn.
         */
        public void getEntireAttendeeList(Messenger messenger) {
            // The attendees table is altered before any thread starts writing to it.
            StorageManager.getInstance().getDatabaseQueryHelper().alterAttendeesTable();
            replyTo = messenger;
            hasFailure = false;
            setupAttendeesProducerAndConsumer();
        }

        /**
         * Sets up the Producer and Consumer threads.
         */
        private void setupAttendeesProducerAndConsumer() {
            queue.clear();
            AttendeeJsonObjectProducer producer = new AttendeeJsonObjectProducer();
            new Thread(producer).start();
            if (!syncSequentially) {
                AttendeeJsonObjectConsumer consumer = new AttendeeJsonObjectConsumer();
                new Thread(consumer).start();
            }
        }

        /**
         * Starts loading the attendee pages.
         */
        private class AttendeeJsonObjectProducer implements Runnable {

            @Override
            public void run() {
                loadNextPage();
            }
        }
        /**
         * Consumes attendee data files from the queue and saves them in the db in the sequential order.
         * This is only used if syncSequentially is set to false.
         */
        private class AttendeeJsonObjectConsumer implements Runnable {

            public AttendeeJsonObjectConsumer(){

            }

            @Override
            public void run() {
                try {
                    // The 5 second delay lets the producer fetch and queue its first pages before
                    // draining begins. If the sleep is interrupted, stop() ends the sync, but the
                    // loop still runs until it takes the poison marker.
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    stop();
                }
                while (true) {
                    String filePath;
                    try {
                        filePath = queue.take();
                    } catch (InterruptedException ie) {
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "Thread interrupted.", ie);
                        // An interrupted take() is logged and retried, so only the poison marker
                        // or a missing selected event ends this loop.
                        continue;
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        continue;
                    }
                    String eventOid = Event.getSelectedEventOid();
                    // The poison marker, or no selected event, ends the consumer. The queue is
                    // cleared first so files queued after the stop are not read, and the consumer
                    // calls stop() itself so the done message is also sent when the event was
                    // deselected.
                    if (filePath.equals("THIS_IS_POISON") || TextUtils.isEmpty(eventOid)) {
                        queue.clear();
                        stop();
                        return;
                    }
                    File file = new File(filePath);
                    String saveString = null;
                    String url = null;

                    try {
                        BufferedReader br = null;
                        if (!TextUtils.isEmpty(eventOid)) {
                            FileReader fileReader = new FileReader(file);
                            br = new BufferedReader(fileReader);

                            final StringBuilder sb = new StringBuilder();
                            String line;
                            url = br.readLine();

                            // A file written for a different event (its first line is the request
                            // URL) is skipped, so pages fetched before an event switch are never
                            // saved into the new event's tables. The file is still deleted in the
                            // finally block.
                            if (url.contains(eventOid)) {
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }

                                // The trailing newline keeps saveString non-empty whenever the URL
                                // matched, even if the body lines were empty. The JSON parser then
                                // reports that case instead of the continue below silently
                                // skipping it.
                                saveString = sb.append("\n").toString();
                            }

                            br.close();
                        }
                    } catch (IOException ioe) {
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer", "Failed to read file.", ioe);
                    } finally {
                        if (!file.delete()) {
                            CCLogger.warn(TAG, "AttendeeJsonObjectConsumer", "Failed to delete file: path = " + filePath);
                        }
                    }

                    if (TextUtils.isEmpty(saveString)) {
                        continue;
                    }

                    try {
                        JSONObject remoteObject = JSONObjectInstrumentation.init(saveString);
                        saveAndUpdateJSON(remoteObject, url);
                    } catch (JSONException je) {
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "JSONException : ", je);
                    }
                }
            }
        }

        /**
         * Takes a parsed response, saves all data from it, removes the url from the remaining urls
         * in the EventSettings and notifies observers of the attendees.
         *
         * @param remoteObject The JSONObject response.
         * @param url the url that was used to make the request.
         */
        final void saveAndUpdateJSON(JSONObject remoteObject, String url) {
            long size = parseAndHandleResult(remoteObject);

            // parseAndHandleResult returns the saved-plus-deleted count, so a value of -1 never
            // comes from it. When the save completes the URL is removed from the remaining list,
            // and in sequential mode that removal also triggers the next page. The first page,
            // which names the remaining pages, is not in that list: loadRemainingUrls stores the
            // list and follows it, or stops when it is empty.
            if(size != -1 && remoteObject.optJSONArray("remaining") == null) { //If we successfully parsed.
                removeProcessedUrlFromRemaining(url);
            }

            // Observers are notified when rows changed, or when nothing remains to sync, so the
            // list refreshes once the last page lands even if that page was empty.
            if(size > 0 || !hasRemainingAttendeesToSync()) {
                String openedEventOid;
                if (Event.getSelectedEvent() != null) {
                    openedEventOid = Event.getSelectedEvent().getOid();
                } else {
                    openedEventOid = new OpenedEvent().getOid();
                }
                ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
                if (!TextUtils.isEmpty(openedEventOid)) {
                    Uri attendeeUri = EventContentProvider.buildEntityUri(openedEventOid, "attendees").build();
                    cr.notifyChange(attendeeUri, null);
                }
            }
        }

        /** For synchronization with the database transaction. */
        private synchronized long parseAndHandleResult(final JSONObject remoteObject) {
            final AttendeeSyncResult attendeeSyncResult = new AttendeeSyncResult();
            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    saveAttendeeList(remoteObject, db, attendeeSyncResult);
                    return true;
                }
            });

            // The broadcast is sent after the transaction returns, so listeners reacting to it can
            // query the committed rows.
            if (attendeeSyncResult.userAdded) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
            }

            return attendeeSyncResult.size;
        }

        /**
         * Load the next page from the server and jsonify the response
         *
         * @param url the URL of this attendee list page to get from the server
         * @param loadRemainingUrls if this is true, then this will also call loadRemainingUrls.
         */
        private void loadNextPage(final String url, final boolean loadRemainingUrls) {
            // Pages still being requested after stop() cleared isRunning are dropped. This is also
            // what ends the parallel paging loop early.
            if (!isRunning.get()) {
                stop();
                return;
            }

            if (TextUtils.isEmpty(url)) {
                stop();
                return;
            }

            final NetworkQueue.CCJsonObjectRequest jsObjRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(final JSONObject response) {
                    // statusCode only records the last response and is read only for logging in
                    // writeToFile.
                    statusCode = 200;
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Sequential mode saves inline on a pool thread and then pages through
                            // removeProcessedUrlFromRemaining. Parallel mode only writes the
                            // response to a file and queues its path for the single consumer
                            // thread, which saves pages in queue order.
                            if(syncSequentially) {
                                saveAndUpdateJSON(response, url);
                            } else {
                                String filePath = writeToFile(url, response);
                                queue.add(filePath);
                            }

                            // Only the first page carries the "remaining" list. Later pages must
                            // not reload it, or every page would fan out the whole set again.
                            if (loadRemainingUrls) {
                                loadRemainingUrls(response);
                            }

                            return null;
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;

                    if(networkResponse!=null) {
                        statusCode = networkResponse.statusCode;
                        CCLogger.error(TAG,"onErrorResponse:", "encountered error requesting attendee directory from server. message="+error.getMessage()+" statusCode="+networkResponse.statusCode);
                    } else {
                        CCLogger.error(TAG,"onErrorResponse:", "encountered error", error);
                    }

                    // Setting hasFailure makes removeProcessedUrlFromRemaining keep the persisted
                    // remaining list unchanged. A later sync then resumes from the same URLs.
                    hasFailure = true;
                    stop();
                }
            });

            if (AuthenticationHelper.isAuthenticated()) {
                jsObjRequest.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
            }

            // 10 second timeout with one retry.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));

            NetworkQueue.getInstance().addToRequestQueue(jsObjRequest);
        }

        /**
         * Loads the first page from the Attendee Directory.
         * @param url the next_sync url stored or the default initial url to load the attendee directory.
         */
        private void loadFirstPage(String url) {

            loadNextPage(url, true);
        }

        /**
         * Calls loadNextPage(String, boolean), but the boolean will be set to false.
         * This should be used for all paging and subsequent calls.
         * @param url the next_sync url stored or the default initial url to load the attendee directory.
         */
        private void loadNextPage(String url) {
            loadNextPage(url, false);
        }

        /**
         * Writes the JSON to a file.
         * @param url the full URL of the request including query parameters.
         * @param remoteObject the JSON that was the result of the network request.
         * @return the Path to the file that was written.
         */
        final String writeToFile(String url, JSONObject remoteObject) {
            // The file name is the event oid plus the current time in milliseconds. Two responses
            // written in the same millisecond would share a name and overwrite each other.
            String filename = Event.getSelectedEventOid() + "-" + System.currentTimeMillis();
            String filePath = FilesystemUtil.getFullLocalPathFor(filename, false);
            File file = new File(filePath);
            FileWriter fw;

            try {
                fw = new FileWriter(file);
                // The first line holds the URL and the rest holds the JSON. The consumer relies on
                // this layout, reading one line for the URL and joining the remaining lines for
                // the body.
                fw.write(url);
                fw.write("\n");
                fw.write(remoteObject instanceof JSONObject ? JSONObjectInstrumentation.toString(remoteObject) : remoteObject.toString());
                fw.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onResponse: ", "Failed to write file : status = " + statusCode, e);
            }
            return filePath;
        }

        /**
         * Removes a URL from the remaining URLs list in EventSettings.
         * @param url the url that has already been processed.
         */
        protected synchronized void removeProcessedUrlFromRemaining(String url) {
            String remainingUrlString = EventSetting.settingValueForName("attendeeRemainingUrls");

            if (TextUtils.isEmpty(remainingUrlString)) {
                // In sequential mode an empty list with no failure means paging is done. In
                // parallel mode, stopping here would poison the queue while other pages may still
                // be pending.
                if (syncSequentially && !hasFailure)
                    stop();

                return;
            }

            try {
                JSONArray remainingArray = JSONArrayInstrumentation.init(remainingUrlString);
                JSONArray newArray = new JSONArray();

                for (int i = 0; i < remainingArray.length(); i++) {
                    // After a failure the loop stops early and nothing is saved, so the stored
                    // list keeps every unfinished URL, including this one.
                    if (hasFailure) {
                        break;
                    }

                    if (!remainingArray.getString(i).equals(url)) {
                        newArray.put(remainingArray.getString(i));
                    }
                }

                if (!hasFailure) {
                    EventSetting.saveSettingValueForName(newArray, "attendeeRemainingUrls");

                    if (newArray.length() == 0) {
                        stop();
                    } else {
                        // Sequential mode chains one request at a time: each processed page
                        // fetches the first URL still remaining. Parallel mode already issued all
                        // of them in loadRemainingUrls.
                        if(syncSequentially) {
                            loadNextPage(newArray.getString(0));
                        }
                    }
                }
            } catch (JSONException e) {
                stop();
            }
        }

        private void loadRemainingUrls(JSONArray urls) {
            try {
                if(syncSequentially) {
                    // Sequential mode starts only the first URL. The rest follow one by one from
                    // removeProcessedUrlFromRemaining.
                    loadNextPage(urls.getString(0));
                } else {
                    for (int i = 0; i < urls.length(); i++) {
                        if (!isRunning.get()) {
                            break;
                        }
                        loadNextPage(urls.getString(i));

                        try {
                            // Requests are spaced one second apart in parallel mode. An
                            // interrupted sleep is ignored and the loop continues.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            //noop
                        }
                    }
                }
            } catch (JSONException e) {
                // noop
            }
        }

        private void loadRemainingUrls(JSONObject remoteObject) {
            JSONArray remainingUrls = remoteObject.optJSONArray("remaining");

            if(remainingUrls != null && remainingUrls.length() > 0) {
                // The list is persisted before any fetch, so an interrupted sync resumes from
                // these URLs through loadNextPage().
                EventSetting.saveSettingValueForName(remainingUrls, "attendeeRemainingUrls");

                loadRemainingUrls(remainingUrls);
            } else {
                stop();
            }
        }

        /**
         * Checks if EventSettings has existing remaining urls and loads them.
         * If it doesn't then it loads the next sync, if there isn't one, it loads the
         * default URL.
         */
        private void loadNextPage() {
            if(hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
                stop();
                return;
            }

            String remainingUrlString = EventSetting.settingValueForName("attendeeRemainingUrls");

            // Order of preference: resume stored remaining URLs, then the stored next_sync URL,
            // then the default directory URL. A corrupt stored list falls through to next_sync
            // instead of ending the sync.
            if (!TextUtils.isEmpty(remainingUrlString)) {
                try {
                    //Load remaining urls
                    JSONArray remainingArray = JSONArrayInstrumentation.init(remainingUrlString);
                    if (remainingArray.length() > 0) {
                        loadRemainingUrls(remainingArray);
                        return;
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message="+e.getMessage());
                    // Catching this, so it won't stop running sync.
                }
            }

            String attendeeNextSync = EventSetting.settingValueForName("attendeeNextSync");

            if (TextUtils.isEmpty(attendeeNextSync)) { //Nothing is stored
                CompassUriBuilder compassUriBuilder = getAttendeeListUrl();

                if(compassUriBuilder.isInitialized()) {
                    attendeeNextSync = compassUriBuilder.toString();
                } else {
                    stop();
                    return;
                }
            }

            loadFirstPage(attendeeNextSync);
        }

        /**
         * Shared shutdown path for every exit: clears isRunning, sends the done message to
         * replyTo, and queues the poison marker so a waiting consumer thread exits. It can run
         * more than once per sync (error listener, empty remaining list, poison), so each step
         * must tolerate repeats.
         */
        final void stop() {
            isRunning.set(false);
            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
            queue.add("THIS_IS_POISON");
        }

        protected CompassUriBuilder getAttendeeListUrl() {
            CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);
            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if (event != null && !TextUtils.isEmpty(event.getEventSecret())) {
                compassUriBuilder.appendQueryParameter("secret", event.getEventSecret());
            }

            return compassUriBuilder;
        }

        /**
         * Saves an attendee list.
         *
         * @param attendeeListParsed A json object of list of attendees
         * @param db the opened database to execute the query against.
         * @param result receives the number of attendees saved or deleted and whether the current user was added.
         */

        protected void saveAttendeeList(JSONObject attendeeListParsed, SQLiteDatabaseHolder db, AttendeeSyncResult result) {
            if (attendeeListParsed == null) {
                return;
            }

            String attendeeNextSync = null;

            if (!attendeeListParsed.isNull("next_sync")) {
                attendeeNextSync = attendeeListParsed.optString("next_sync");
            }

            if(!TextUtils.isEmpty(attendeeNextSync)) {
                EventSetting.saveSettingValueForName(attendeeNextSync, "attendeeNextSync");
            }

            String currentSearchViewAttendeeMode = EventSetting.settingValueForName("attendee_list_display_mode");
            String server_search_view_mode = attendeeListParsed.optString("search_view");

            // ignore server's search_view_mode in case it's 'search_only' and current client's search_view_mode is 'temp_browse'
            if (!"temp_browse".equals(currentSearchViewAttendeeMode) || !"search_only".equals(server_search_view_mode)) {
                if (TextUtils.isEmpty(server_search_view_mode)) { // if the value is empty remove the local setting.
                    EventSetting.deleteSettingForName("attendee_list_display_mode");
                } else {
                    EventSetting.saveSettingValueForName(server_search_view_mode, "attendee_list_display_mode");
                }
            }

            JSONArray attendeeListArray = attendeeListParsed.optJSONArray("attendees");

            if (attendeeListArray == null) {
                return;
            }

            Attendee fromAttendee = new Attendee();
            Date date = new Date();
            List<String> toDelete = new ArrayList<String>();
            String thisUserIdent = User.getInstance().getIdent();

            result.size = 0;
            result.userAdded = false;

            ContentValues cv = new ContentValues();

            int latest = attendeeListArray.length() - 1;

            // The array is walked from the last entry down to the first. fromAttendee and cv are
            // reused for every entry, which is why cv is cleared each time.
            for (int index = latest; index >= 0; --index) {
                try {
                    JSONObject attendeeJSONOBJ = attendeeListArray.getJSONObject(index);
                    String oid = attendeeJSONOBJ.optString("oid");
                    boolean shouldRemove = attendeeJSONOBJ.optBoolean("removed");

                    if (shouldRemove) {
                        toDelete.add(oid);
                    } else {
                        cv.clear();
                        fromAttendee = Attendee.parseAttendee(attendeeJSONOBJ, fromAttendee, cv);

                        // Entries that fail to parse, or that are not the most recent version, are
                        // skipped and not counted.
                        if (fromAttendee == null || !fromAttendee.isMostRecent()) {
                            continue;
                        }

                        if (fromAttendee.getIdent().equals(thisUserIdent)) {
                            result.userAdded = true;
                        }

                        fromAttendee.saveWithUpdatedAt(date);
                        result.size++;
                        // Lets other threads get at the database during long pages while the
                        // transaction is held.
                        db.yieldIfContendedSafely();
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server " + e.getMessage());
                }
            }

            if (toDelete.size() > 0) {
                String[] removeOids = toDelete.toArray(new String[toDelete.size()]);
                // Removed oids are deleted in one batch after the loop, and the deleted count is
                // added to size. For example, 3 saves and 2 deletions give 5.
                result.size += Attendee.delete(Attendee.class, removeOids);
            }
        }
    }
}
