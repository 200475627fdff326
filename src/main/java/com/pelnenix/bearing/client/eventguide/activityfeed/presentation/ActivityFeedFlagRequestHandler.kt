/*
 * Tells in-app listeners that a feed item's or share comment's flag state changed, by sending a
 * local broadcast through the application context. Both functions send the same action, so a
 * receiver tells them apart by the extra present: changedFeedItemFlag or changedShareComment.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.model.ShareComment
import com.pelnenix.bearing.client.model.FeedItem

internal fun broadcastFeedItemForFlagResult(feedItem: FeedItem) {
    val localIntent = Intent("com.pelnenix.activityfeed.feedItemFlagChanged")
    localIntent.putExtra("changedFeedItemFlag", feedItem)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(localIntent)
}

internal fun broadcastShareCommentForFlagResult(shareComment: ShareComment) {
    val localIntent = Intent("com.pelnenix.activityfeed.feedItemFlagChanged")
    localIntent.putExtra("changedShareComment", shareComment)
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(localIntent)
}
