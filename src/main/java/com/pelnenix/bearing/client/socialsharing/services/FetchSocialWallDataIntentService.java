/*
 * Fetches social wall posts for the currently opened event in the background and stores them in
 * the event database's socialwall_items table. Callers use refreshSocialWall or
 * loadMoreSocialWall, which tag an intent with an action and queue it as a JobIntentService job.
 * onHandleWork reads the event's feeds JSON, picks a URL for the action, downloads and saves the
 * items, and records the next page URL. A refresh announces new data with a local broadcast, while
 * a load-more notifies content observers. Load-more depends on an earlier fetch having saved a
 * non-empty next page URL.
 */
package com.pelnenix.bearing.client.socialsharing.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSocialWallDataIntentService extends JobIntentService {
    private static final String TAG = FetchSocialWallDataIntentService.class.getSimpleName();

    /**
     * Intent extra key whose value is either "refresh" or "loadMore"; onHandleWork switches on it.
     */
    private static final String ACTION = "action";

    public static void refreshSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra(ACTION, "refresh");
        FetchSocialWallDataIntentService.enqueueWork(context, intent);
    }

    public static void loadMoreSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra(ACTION, "loadMore");
        FetchSocialWallDataIntentService.enqueueWork(context, intent);
    }

    /**
     * Every call passes the same job id resource, because JobIntentService expects one consistent
     * id for each service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FetchSocialWallDataIntentService.class, R.id.fetch_social_wall_data_service_job, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String intentAction = intent.getStringExtra(ACTION);
        final OpenedEvent openedEvent = new OpenedEvent();

        JSONObject eventJson = openedEvent.getJSON();

        // Without the opened event's JSON there is no feeds configuration, so the job ends
        // silently.
        if (eventJson == null) {
            return;
        }

        // The feeds value is itself a JSON string that is parsed at the next step; when it is
        // empty there is nothing to fetch.
        String feeds = eventJson.optString("feeds");
        if (TextUtils.isEmpty(feeds)) {
            return;
        }

        try {
            JSONObject feedsObject = new JSONObject(feeds);
            final String eventOid = openedEvent.getOid();
            // Both branches fetch and save the same way and differ only in how listeners learn of
            // the change: a local broadcast for refresh, or a content change on the event's
            // socialwall_items URI for load-more.
            switch (intentAction) {
                case "refresh":
                    // The result is null when no URL is configured; parseAndSaveResult then does
                    // nothing, but the refreshed broadcast is still sent.
                    JSONObject result = fetchSocialWallContent(intentAction, feedsObject);
                    parseAndSaveResult(intentAction, result);
                    Intent refreshedIntent = new Intent("com.pelnenix.socialwall.refreshed");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refreshedIntent);
                    break;
                case "loadMore":
                    result = fetchSocialWallContent(intentAction, feedsObject);
                    parseAndSaveResult(intentAction, result);
                    Uri notifyUri = EventContentProvider.buildEntityUri(eventOid, "socialwall_items").build();
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(notifyUri, null);
                    return;
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Each item is first deleted by oid and then inserted, so an item that arrives on two pages
     * replaces its earlier row instead of duplicating it. On refresh the whole table is cleared,
     * but only after an "items" array is found, so a response without items keeps the old rows.
     */
    private void parseAndSaveResult(String action, JSONObject result) {
        if (result != null) {
            JSONArray jsonItems;
            try {
                jsonItems = result.getJSONArray("items");
                if ("refresh".equals(action)) {
                    StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "socialwall_items");
                }
                for (int i = 0; i < jsonItems.length(); i++) {
                    SocialWallItem socialWallItem = new SocialWallItem(jsonItems.getJSONObject(i));
                    StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "socialwall_items", "oid = ?", new String[]{socialWallItem.getOid()});
                    StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, "socialwall_items", "published", socialWallItem.getContentValues());
                }
            } catch (JSONException e) {
                //If there aren't any items none of the get* can be processed to find the items, however the pagination urls they still need to be used
                CCLogger.warn(TAG, "parseAndSaveResult", "Unable to save social wall items " + result);
            }
            // This runs outside the try so pagination still advances when items fail to parse. A
            // missing "next" saves an empty string, which makes a later load-more fetch nothing.
            EventSetting.saveSettingValueForName(result.optString("next", ""), "socialWallItemsNextPageUrl");
        }
    }

    /**
     * For example, refresh returns feeds' "social" value, load-more returns the saved next page
     * URL, and any other action returns "", which makes fetchSocialWallContent skip the request.
     */
    protected String getSocialWallUrl(JSONObject feeds, String action) {
        String url;
        switch (action) {
            case "refresh":
                url = feeds.optString("social", "");
                break;
            case "loadMore":
                url = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
                break;
            default:
                url = "";
                break;
        }
        return url;
    }

    /**
     * Returns null without any network call when the URL for the action is empty; otherwise
     * returns whatever the requester's requestJson yields.
     */
    protected JSONObject fetchSocialWallContent(String action, JSONObject feeds) {
        JSONObject result = null;
        String socialWallUrl = getSocialWallUrl(feeds, action);
        if (!TextUtils.isEmpty(socialWallUrl)) {
            SocialWallJSONRequester requester = new SocialWallJSONRequester(socialWallUrl);
            result = requester.requestJson();
        }
        return result;
    }

    /**
     * Supplies only the URL to the JSONRequester base class, which carries out the request.
     */
    public static class SocialWallJSONRequester extends JSONRequester {

        private final String url;

        public SocialWallJSONRequester(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
