package com.pelnenix.bearing.client.global.controller;

import android.content.Context;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the data the user made on the device to the hub.
 */
public class MasterDataPresenter {
    private static final String TAG = MasterDataPresenter.class.getSimpleName();

    /**
     * Posts the selected event's ratings made on the device ("C") that the hub has not taken yet
     * (those without a last sync date). When offline or logged out the hub handler queues them for the next upsync; a
     * posted rating takes the server's oid and its sync date, so it is not sent again.
     */
    public static void requestSendUserData(Context context) {
        // Without a selected event nothing is sent.
        if (Event.getSelectedEventOid() == null) {
            return;
        }
        // Only ratings made on the device ("C") that have no sync date yet.
        List<Rating> unsent = SyncObject.findByCriteria(Rating.class,
                SyncObject.ATTRIBUTES.UPDATED_BY + " = ? AND " + SyncObject.ATTRIBUTES.LAST_SYNC + " IS NULL", new String[]{"C"});
        if (unsent == null || unsent.isEmpty()) {
            return;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_RATING_URL).toString();
        // One handler posts every rating; each rating gets its own callback.
        CompassHubHandler hub = new CompassHubHandler();
        for (final Rating rating : unsent) {
            hub.doCreate(url, rating, new HttpClientResultCallback<String>() {
                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, String result) {
                    // Marked synced before the answer is read, so a rating whose answer is not
                    // JSON is still not sent again.
                    rating.setLastSync(new Date());
                    rating.update();
                    try {
                        // A null answer passes null to onSyncSuccess.
                        rating.onSyncSuccess(result != null ? new JSONObject(result) : null);
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "requestSendUserData", "rating posted, answer not JSON: " + result);
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    // The rating keeps no sync date, so the next call sends it again.
                    CCLogger.warn(TAG, "requestSendUserData", "rating not posted: " + error.getHubErrorMessage());
                }
            });
        }
    }
}
