/*
 * Saves a user's rating of one record, identified by table name and oid, on a background thread.
 * It then requests a send of user data, and reports back through a callback. Existing ratings are
 * read with the same table name and oid.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.RecordMakerSimple;
import com.pelnenix.bearing.client.model.RecordManager;
import com.pelnenix.bearing.client.global.controller.MasterDataPresenter;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

public class RatingManager {
    String _tableName;
    String _oid;

    /**
     * Pass along the Table Name and OID for this rating.
     *
     * @param tableName  Name of table that contains objects having oid.
     * @param oid        oid of object to which this rating belongs.
     */
    public RatingManager(String tableName, String oid) {
        _tableName = tableName;
        _oid = oid;
    }

    /**
     * Saves rating in the background; a rating of 0 is ignored.
     * @param rating
     */
    public void saveRating(int rating, final RatingManagerCallback callback) {
        // Zero means no rating, so nothing is saved and the callback is not called.
        if (rating == 0)
            return;

        AsyncTask<Integer, Object, Void> saveTask = new AsyncTask<Integer, Object, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                int rating = integers[0];
                Rating ratingObj = newRatingForThis();
                ratingObj.setRating(rating);
                // The send request is made only when a rating record was actually created.
                boolean created = RecordManager.makeRecordForCurrentEvent(ratingObj, new RecordMakerSimple());
                if (created) {
                    MasterDataPresenter.requestSendUserData(ApplicationDelegate.getContext());
                }

                return null;
            }
            
            @Override
            protected void onPostExecute(Void v) {
                // Runs on the main thread after the background work, whether or not a record was
                // created.
                callback.onFinishSendingUserRating();
            }
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Integer[] params = {rating};
        // Runs on the shared thread pool, not the default serial executor, so the save does not
        // wait behind other tasks.
        AsyncTaskInstrumentation.executeOnExecutor(saveTask, executor, params);
    }

    public boolean hasRating() {
        return null != fetchRatingForThis();
    }

    public int getRating() {
        // Returns -1 when no rating exists. When one does, the lookup runs twice.
        return hasRating() ? fetchRatingForThis().getRating() : -1;
    }    

    protected Rating fetchRatingForThis() {
        return Rating.findRatingWithTableNameAndEntityOid(_tableName, _oid);
    }
    
    protected Rating newRatingForThis() {
        return Rating.createRatingWithTableNameAndEntityOid(_tableName, _oid);
    }
    
    
    public interface RatingManagerCallback {
        void onFinishSendingUserRating();
    }
}
