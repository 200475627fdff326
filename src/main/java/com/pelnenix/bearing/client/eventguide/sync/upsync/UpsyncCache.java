/*
 * Keeps pending upsync items in a static priority queue ordered by update date, oldest first, and
 * mirrors them as a JSON array stored under one key in the event database. Each construction reads
 * that array back into the queue, and poll and enqueue write the whole queue out again after every
 * change. enqueue merges a new item with a queued item of the same oid, so an object's queued
 * operations follow the merge rules below.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

public class UpsyncCache extends ADataModelCache<JSONArray>{
    private static final String TAG = "UpsyncCache";
    private static final String CACHE_KEY = "upSyncCache";
    /**
     * Static, so every UpsyncCache instance and clearUpsyncQueue share one queue.
     */
    private static final PriorityQueue<QueuedShareItem> queue = new PriorityQueue<QueuedShareItem>(10, new QueuedShareComparator());

    protected UpsyncCache(){
        init();
    }

    private void init(){
        restoreQueue();
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected String getCacheKey() {
        return CACHE_KEY;
    }

    @Override
    protected JSONArray newCache() {
        return new JSONArray();
    }

    @Override
    protected void save(){
        final JSONArray cache = newCache();
        // PriorityQueue iteration follows heap order, not sorted order; the date order is rebuilt
        // when restoreQueue offers the items back.
        for(QueuedShareItem item : queue){
            cache.put(item.toJSON());
        }
        setCache(cache);
        super.save();
    }

    public static void clearUpsyncQueue() {
        // Clears memory only; the stored array keeps its items until the next save.
        queue.clear();
    }

    void restoreQueue() {
        JSONArray data = getCache();

        for (int i = 0; i < data.length(); i++) {
            try {
                QueuedShareItem item = QueuedShareItem.fromJson(data.getJSONObject(i));
                queue.offer(item);
            } catch (JSONException e) {
                // An unreadable entry is logged and skipped, and the remaining entries still load.
                CCLogger.warn(TAG, "restoreQueue: failed to restore from json");
            }
        }
    }

    public QueuedShareItem poll(){
        final QueuedShareItem item = queue.poll();
        save();
        return item;
    }

    public QueuedShareItem peek(){
        return queue.peek();
    }

    public void enqueue(QueuedShareItem queueItem) {
        // save runs even when the item is rejected.
        if (resolveQueueInsertion(queueItem) == true) {
            queue.offer(queueItem);
        }
        save();
    }

    /**
     * Only the first queued item with the same oid is compared. If the methods are the same, the
     * new item is a DELETE, or a new POST meets a non-POST, the old item is removed and the new
     * one added. A queued POST keeps a new PUT out. Otherwise both stay; for example, a queued
     * DELETE and a new PUT. Items with a null oid are rejected.
     */
    private static boolean resolveQueueInsertion(QueuedShareItem item) {
        if (item.getOid() == null) {
            return false;
        }
        QueuedShareItem queueWithSameOid = null;
        for (QueuedShareItem i : queue) {
            if (i.getOid().equals(item.getOid())) {
                queueWithSameOid = i;
                break;
            }
        }
        if (queueWithSameOid != null) {
            if (item.getMethod().equals(queueWithSameOid.getMethod()) == true) {
                queue.remove(queueWithSameOid);
            } else if (item.getMethod().equals(QueuedShareItem.Method.DELETE) == true) {
                queue.remove(queueWithSameOid);
            } else if (queueWithSameOid.getMethod().equals(QueuedShareItem.Method.POST) == false
                    && item.getMethod().equals(QueuedShareItem.Method.POST) == true) {
                queue.remove(queueWithSameOid);
            }
            else if (queueWithSameOid.getMethod().equals(QueuedShareItem.Method.POST) == true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the queued items by update date.  Newer items will
     * be at the end of the queue and will be processed last
     */
    private static class QueuedShareComparator implements Comparator<QueuedShareItem> {

        @Override
        public int compare(QueuedShareItem one, QueuedShareItem two) {
            return one.getUpdatedAt().compareTo(two.getUpdatedAt());
        }

    }


}
