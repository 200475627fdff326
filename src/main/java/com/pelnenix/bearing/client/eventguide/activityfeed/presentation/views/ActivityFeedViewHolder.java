/*
 * Binds one activity feed post into a row view. The caller sets the CommentValuesModel with
 * setValuesModel before calling bindWidgets, which looks up the widgets and fills the name,
 * avatar, elapsed time and text. setCommentsNavigatable separately decides whether tapping the row
 * opens CommentListActivity. The activity is held only weakly, so each use checks that it still
 * exists.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;

/**
 * One post of the activity feed (social_post_list_item): who posted it, when, its text, and the
 * options menu; a post with comments opens them in CommentListActivity.
 */
public class ActivityFeedViewHolder extends RecyclerView.ViewHolder {

    /**
     * A weak reference keeps the row from holding the activity alive; get() returns null once it
     * is gone, so the avatar load and the comments tap both check for that.
     */
    private final WeakReference<AppCompatActivity> activity;
    private CommentValuesModel valuesModel;

    TextView attendeeName;
    ImageView attendeeAvatar;
    TextView elapsedTime;
    TextView postText;
    ImageView postOptionsMenu;

    public ActivityFeedViewHolder(AppCompatActivity activity, View view) {
        super(view);
        this.activity = new WeakReference<AppCompatActivity>(activity);
    }

    /**
     * Must come before bindWidgets, which reads the post from this model.
     */
    public void setValuesModel(CommentValuesModel valuesModel) {
        this.valuesModel = valuesModel;
    }

    /** Fills the row from the post of the values model. */
    public void bindWidgets() {
        attendeeName = (TextView) itemView.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) itemView.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) itemView.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) itemView.findViewById(R.id.cc_social_feed_caption);
        postOptionsMenu = (ImageView) itemView.findViewById(R.id.cc_social_feed_post_options_menu);

        // With no model or no post, the widgets are still looked up but keep whatever they showed
        // before.
        final FeedItem feedItem = valuesModel != null ? valuesModel.getFeedItem() : null;
        if (feedItem == null) {
            return;
        }
        FeedItem.Actor actor = feedItem.getActor();
        // A post without an actor leaves the name text empty and its avatar is not loaded.
        attendeeName.setText(actor != null ? actor.getDisplayName() : null);
        AppCompatActivity host = activity.get();
        // The avatar is loaded only while the activity exists and is not finishing.
        if (actor != null && host != null && !host.isFinishing()) {
            ImageLoader.loadImage(attendeeAvatar, actor.getRemoteImage());
        }
        elapsedTime.setText(DateUtility.getElapsedTimeInSmartFormat(feedItem.getPublished()));
        postText.setText(feedItem.getObject() != null ? feedItem.getObject().getContent() : null);

        // The options menu is shown for every bound post.
        postOptionsMenu.setVisibility(View.VISIBLE);
        postOptionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries the post's oid, the type "typePost", the post itself and
                // null.
                ActivityFeedPostOptionRequest request = new ActivityFeedPostOptionRequest(feedItem.getOid(), "typePost", feedItem, null);
                new ActivityFeedPostOptionsRequestHandler().executeRequest(request);
            }
        });
    }

    /** A post that can have comments opens them when tapped; any other post is not clickable. */
    public void setCommentsNavigatable(final FeedItem feedItem) {
        // Comments are reachable only when the post has an object with a non-empty comment url; a
        // null post gives false.
        final boolean hasComments = feedItem != null && feedItem.getObject() != null
                && !TextUtils.isEmpty(feedItem.getObject().getCommentUrl());
        itemView.setClickable(hasComments);
        // Clearing the listener when there are no comments keeps a recycled row from opening the
        // comments of a post it showed earlier.
        itemView.setOnClickListener(!hasComments ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity host = activity.get();
                if (host != null) {
                    Intent intent = new Intent(host, CommentListActivity.class);
                    // CommentListActivity reads this extra back with getParcelableExtra under the
                    // same key.
                    intent.putExtra(CommentListActivity.EXTRA_FEED_ITEM, feedItem);
                    host.startActivity(intent);
                }
            }
        });
    }
}
