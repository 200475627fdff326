/*
 * Lists the comments of one feed post. onCreate adds a ListView with an ArrayAdapter to the
 * container, then reads the post from the intent and starts a background task. The task follows
 * the comment pages through CommentListModel until there is no next page. On the main thread it
 * replaces the adapter's contents and shows a toast if a page failed.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of one activity feed post (the FeedItem in EXTRA_FEED_ITEM), read from the hub page
 * by page in the background and listed oldest first as the hub gives them.
 */
public class CommentListActivity extends GuideActivity {

    /**
     * Tag for the warning logged when reading comments fails.
     */
    private static final String TAG = CommentListActivity.class.getSimpleName();
    /**
     * Key shared with ActivityFeedViewHolder, which puts the tapped post under it.
     */
    public static final String EXTRA_FEED_ITEM = "feedItem";

    /**
     * Created in onCreate and filled only in onPostExecute.
     */
    private ArrayAdapter<ShareComment> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_feed_comments_title);

        ListView list = new ListView(this);
        // The layout resource is 0 because getView is overridden and inflates
        // social_post_list_item itself.
        adapter = new ArrayAdapter<ShareComment>(this, 0, new ArrayList<ShareComment>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.social_post_list_item, parent, false);
                // A new ShareCommentViewHolder binds each row, whether the row view is new or
                // reused.
                new ShareCommentViewHolder(CommentListActivity.this, row, getItem(position)).bindWidgets();
                return row;
            }
        };
        list.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.container)).addView(list,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no post, or a post without an object, nothing is loaded and the list stays empty.
        FeedItem feedItem = getIntent().getParcelableExtra(EXTRA_FEED_ITEM);
        if (feedItem != null && feedItem.getObject() != null) {
            loadComments(feedItem);
        }
    }

    /** The access handler of this screen, for the dialogs of attendees the user may not see. */
    public AccessHandler getAccessHandler() {
        // Returns the handler AccessHandler.get gives for this activity.
        return AccessHandler.get(this);
    }

    private void loadComments(final FeedItem feedItem) {
        new AsyncTask<Void, Void, List<ShareComment>>() {
            // Set in doInBackground and read in onPostExecute, which runs on the main thread after
            // the background work ends.
            private boolean failed;

            @Override
            protected List<ShareComment> doInBackground(Void... params) {
                List<ShareComment> comments = new ArrayList<ShareComment>();
                CommentListModel model = new CommentListModel();
                CommentValuesModel values = new CommentValuesModel(feedItem);
                String url = feedItem.getObject().getCommentUrl();
                try {
                    // Pages are appended in the order fetched. For example, the first url returns
                    // 10 comments and getNext gives a second url, which returns 4 comments and
                    // getNext gives null. The loop then stops with 14 comments.
                    while (url != null) {
                        comments.addAll(model.fetchComments(url, values));
                        url = model.getNext();
                    }
                } catch (Exception e) {
                    CCLogger.warn(TAG, "loadComments", "comments could not be read: " + e);
                    failed = true;
                }
                return comments;
            }

            @Override
            protected void onPostExecute(List<ShareComment> comments) {
                // A finishing activity is left untouched, so no rows or toast are added to it.
                if (isFinishing()) {
                    return;
                }
                // Clearing first means the list shows exactly the loaded comments.
                adapter.clear();
                adapter.addAll(comments);
                if (failed) {
                    Toast.makeText(CommentListActivity.this, R.string.activity_feed_comments_load_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
