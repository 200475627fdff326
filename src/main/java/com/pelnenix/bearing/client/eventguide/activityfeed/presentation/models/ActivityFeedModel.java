package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The posts of the selected event's activity feed kept on the device, newest first. Loading reads
 * them in the background and tells the delegates on the main thread.
 */
public class ActivityFeedModel extends Model<List<FeedItem>> {

    private List<FeedItem> items = new ArrayList<FeedItem>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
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
                List<FeedItem> loaded = new ArrayList<FeedItem>(FeedItem.getAllUnfilteredFeedItems());
                Collections.sort(loaded, new Comparator<FeedItem>() {
                    @Override
                    public int compare(FeedItem a, FeedItem b) {
                        Date first = a.getPublished();
                        Date second = b.getPublished();
                        if (first == null || second == null) {
                            return first == null ? (second == null ? 0 : 1) : -1;
                        }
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
}
