package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The posts of the selected event's activity feed kept on the device, newest first. Loading first
 * stores the event's activity feed (its "feeds" entry's "activity" address), then reads the posts
 * in the background and tells the delegates on the main thread.
 */
public class ActivityFeedModel extends Model<List<FeedItem>> {

    /**
     * Replaced whole on the main thread after each load, never changed in place by the background
     * task, so getCount and getItem never see a half-sorted list.
     */
    private List<FeedItem> items = new ArrayList<FeedItem>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** Takes the post out of the list, e.g. after it was removed from the feed. */
    public void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
        }
    }

    /** Every load reads the whole feed again; the stored feed has no pages. */
    @Override
    public void loadWithMore(boolean loadMore) {
        didStartLoad();
        new AsyncTask<Void, Void, List<FeedItem>>() {
            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                // Stores first, so posts fetched in this load are already in the read below.
                storeActivityFeed();
                List<FeedItem> loaded = new ArrayList<FeedItem>(FeedItem.getAllUnfilteredFeedItems());
                Collections.sort(loaded, new Comparator<FeedItem>() {
                    @Override
                    public int compare(FeedItem a, FeedItem b) {
                        Date first = a.getPublished();
                        Date second = b.getPublished();
                        // A post without a date sorts after every dated one. Two posts without
                        // dates count as equal.
                        if (first == null || second == null) {
                            return first == null ? (second == null ? 0 : 1) : -1;
                        }
                        // Reversed to put the newest first: 12:00 comes before 10:00.
                        return second.compareTo(first);
                    }
                });
                return loaded;
            }

            @Override
            protected void onPostExecute(List<FeedItem> loaded) {
                items = loaded;
                didFinishLoad();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Fetches the opened event's activity feed and keeps its posts (a failed fetch keeps the old ones). */
    private static void storeActivityFeed() {
        JSONObject eventJson = new OpenedEvent().getJSON();
        try {
            // Without an opened event the url stays null and nothing is fetched.
            String url = eventJson == null ? null : new JSONObject(eventJson.optString("feeds")).optString("activity");
            JSONObject page = TextUtils.isEmpty(url) ? null : new FetchSocialWallDataIntentService.SocialWallJSONRequester(url).requestJson();
            JSONArray fetched = page == null ? null : page.optJSONArray("items");
            // A page without "items" saves nothing. If one item fails to parse, the items saved
            // before it stay saved.
            for (int i = 0; fetched != null && i < fetched.length(); i++) {
                new FeedItem(fetched.getJSONObject(i)).save();
            }
        } catch (JSONException e) {
            // No feeds entry: only the posts already kept are shown.
        }
    }
}
