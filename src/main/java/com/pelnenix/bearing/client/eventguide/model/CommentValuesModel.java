package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.bearing.client.model.FeedItem;

/**
 * What the comments of a feed post are read from: the post itself.
 */
public class CommentValuesModel {
    /**
     * Holds only the post; the model keeps no comments of its own, and callers read them from this
     * post.
     */
    private final FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }
}
