/*
 * Keeps one shared manager that watches the selected event's maps content URI and starts a
 * background MapThread when an image map lacks local tiles. The task field is the only record of
 * running work: loadMaps starts a thread only while it is null, and the handler clears it when the
 * thread reports finished (1) or failed (2). Each setContext registers the content observer, so a
 * change under the maps URI leads to updateMaps.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapInflateManager implements CCMapConstants {
    private static final String TAG = MapInflateManager.class.getSimpleName();

    private static MapInflateManager instance;
    /**
     * Running download thread, or null when idle; isWorking, loadMaps and loadSingleMap decide
     * from whether it is null.
     */
    protected MapThread task;
    /**
     * Weak reference, so getContext returns null once the context has been collected.
     */
    WeakReference<Context> contextRef;
    WeakReference<ISuccessFailure> delegateRef;
    /**
     * Receives completion messages from MapThread.notifyFinished, whose obj is always the Integer
     * 1 or 2; any other value leaves task unchanged.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message == null) return;

            // 1 = maps finished, 2 = maps failed
            if (1 == (Integer) message.obj) {
                CCLogger.verbose(TAG, "handleMessage: ", "map finished");
                task = null;
            } else if (2 == (Integer) message.obj) {
                CCLogger.verbose(TAG, "handleMessage: ", "map failed");
                task = null;
            }
        }
    };

    /**
     * Bound to handler, so change callbacks arrive through it; both onChange overloads end in
     * updateMaps, and notifications caused by this observer itself are declined.
     */
    private final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateMaps();
        }
    };

    private MapInflateManager() {
    }

    /**
     * Leaves the context untouched; if this is the first call, getContext stays null until
     * setContext or getInstance(Context) runs.
     */
    public static MapInflateManager getInstance() {
        if (instance == null) instance = new MapInflateManager();
        return instance;
    }

    /**
     * Every call replaces the held context and registers the
     * observer again.
     */
    public static MapInflateManager getInstance(Context context) {
        if (instance == null) instance = new MapInflateManager();
        instance.setContext(context);
        return instance;
    }

    Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    /**
     * The old registration is dropped only when a different, still-live context was held; the new
     * context is then stored and the observer registered on it.
     */
    public void setContext(Context context) {
        if (getContext() != null) {
            if (getContext() != context) {
                unregisterContentObserver();
            }
        }
        contextRef = new WeakReference<Context>(context);
        registerContentObserver();
    }

    protected void setDelegate(ISuccessFailure delegate) {
        delegateRef = new WeakReference<ISuccessFailure>(delegate);
    }

    /**
     * Builds the thread lazily without starting it; the thread reads the active event's oid from
     * the context once, at construction.
     */
    protected MapThread getTask() {
        if (task == null) task = new MapThread(this, getContext(), handler);
        return task;
    }

    /**
     * Gives up when there is no selected event, no Map rows or no active event, and GEO maps are
     * never checked. Example: one GEO and two image maps, one lacking tiles, give missingTileMaps
     * size 1, so MAPS_READY is set false for the event and loading starts; loadMaps does nothing
     * if a task already exists.
     */
    public void updateMaps() {
        if (Event.getSelectedEvent() == null) return; // If no event is active there are no maps

        // Start loading if any image map is missing its tiles

        List<Map> allDbMaps = SyncObject.allObjectsOfClass(Map.class);
        if (allDbMaps.isEmpty()) { return; } //This event has no maps
        List<Map> missingTileMaps = new ArrayList<Map>();
        Event activeEvent = ActiveEventHelper.getActiveEvent(getContext());
        if(activeEvent == null) { return; } //No active event
        String eventOid = activeEvent.getOid();

        for (Map m : allDbMaps) {
            if (Map.MapType.GEO == m.getType()) {
                continue;
            }
            if (!ImageMapHelper.tilesExistLocallyForMap(m, eventOid)) {
                missingTileMaps.add(m);
            }
        }

        if (missingTileMaps.size() > 0) {
            PreferencesHelper.setBooleanPreferenceForEvent(activeEvent.getOid(), PreferencesHelper.MAPS_READY, false);
            loadMaps();
        }
    }

    /**
     * Registers on the selected event's maps entity URI with descendants included, so changes
     * beneath it also notify. Needs a selected event and a live context; an
     * IllegalArgumentException from the resolver is logged, not thrown.
     */
    private void registerContentObserver() {
        Event activeEvent = Event.getSelectedEvent();
        if (activeEvent == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
            return;
        }
        if (getContext() == null) return;

        Uri uri = EventContentProvider.buildEntityUri(activeEvent, "maps").build();
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            try {
                getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", e);
            }
        } else {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
        }
    }

    private void unregisterContentObserver() {
        if (getContext() == null) return;
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    // True while a map task is running
    public boolean isWorking() {
        return task != null;
    }

    public void startMapUnpack() {
        if (!isWorking()) {
            loadMaps();
        } else {
            CCLogger.warn(TAG, "startMapUnpack already working");
        }

    }

    /**
     * A null map is ignored. A running task is cancelled and dropped only if its download list
     * lacks this map, so the following loadMaps starts a new thread; if the map is already listed,
     * the running task is left alone.
     */
    public void loadSingleMap(Map map, ISuccessFailure delegate) {
        if (map == null) { return; }
        setDelegate(delegate);
        //We will cancel the running task as its not downloading the map the user is wanting
        if (task != null && !isUpdating(map)) {
            CCLogger.warn(TAG, "loadSingleMap: interrupting running map task.");
            task.cancel();
            task = null;
        }

        loadMaps();
    }

    /**
     * Starts a thread only when none is held, so repeated calls while working do nothing.
     */
    private void loadMaps() {

        if (task == null) {
            task = getTask();
            task.start();
        }
    }

    public boolean isUpdating(Map map) {
        if (task == null) return false;

        List<Map> maps = task.getMapsToDownload();

        return maps != null && maps.contains(map);
    }

    /**
     * Queries the event's own database for rows whose map_type column equals the IMAGE type's
     * string form, passed as a bound selection argument.
     */
    protected List<Map> getAllImageMaps(String eventOid) {
        String mapOfTypeImage           = String.format("%s = ?", "map_type");
        String[] conditionMapImage      = {Map.MapType.IMAGE.toString()};

        return SyncObject.findByCriteria(false, Map.class, new DBContext.EventDb(eventOid), mapOfTypeImage, conditionMapImage, null, null);
    }

    /**
     * True when the parent folder holds more than one entry, or exactly one whose name differs
     * from the map's tile folder name; a null or empty listing gives false. Example: [1000, 2000]
     * gives true; [2000] with tile folder 2000 gives false.
     */
    protected boolean mapsNeedCleanup(Map map, File parentFile) {
        String[] allDirs = parentFile.list();
        if (allDirs != null && allDirs.length > 1) {
            return true;
        } else if (allDirs != null && allDirs.length == 1 && !map.getTileFolderName().equals(allDirs[0])) {
            return true;
        }

        return false;
    }

    /**
     * Both names are read as millisecond timestamps and the result is true only when testFolder is
     * strictly later: 2000 against 1000 gives true, 1000 against 1000 gives false. A non-numeric
     * testFolder is logged and gives false; a non-numeric compareMap name throws
     * NumberFormatException.
     */
    protected boolean folderIsNewer(String testFolder, Map compareMap) {
        Date testFolderDate;
        try {
            testFolderDate = new Date(Long.valueOf(testFolder));
        } catch (NumberFormatException numberEx) {
            String message = String.format("Error [testFolder=%s, compareMap=%s]. Error message = %s", testFolder, compareMap.getTileFolderName(), numberEx.getLocalizedMessage());
            CCLogger.error(TAG, "folderIsNewer", message, numberEx);
            return false;
        }
        Date compareMapDate = new Date(Long.valueOf(compareMap.getTileFolderName()));
        return testFolderDate.after(compareMapDate);
    }

    /**
     * Cancels only a live thread, but clears task whenever one is held so a new thread can be
     * started.
     */
    public void stop() {
        if (!isWorking()) { return; }

        if (task.isAlive()) task.cancel();

        task = null;
    }

}
