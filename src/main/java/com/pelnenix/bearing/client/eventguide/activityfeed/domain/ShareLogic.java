package com.pelnenix.bearing.client.eventguide.activityfeed.domain;

import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class provides an intermediary for common logic shared between the activity streams view 
 * and its post FeedItems and the view for a chain of comments related to that post and their 
 * associated CommentItem.
 */
public class ShareLogic {
    
    /**
     * Whether or not the user can send a private message for this post.
     * 
     * @return Whether the user can send a private message to the post's author
     */
    public static boolean canSendMessage(String posterIdent) {
        Event event = Event.getSelectedEvent();
        
        // Messaging needs a selected event with messaging enabled and a user not blocked from it,
        // and is offered only for posts by someone else.
        return  event != null &&
                event.featureEnabled(Event.Feature.MESSAGING) &&
                !User.getInstance().isBlockedFromEvent(event.getOid()) &&
                !isPostedByUser(posterIdent);
    } 
    
    /**
     * Whether or not the user can share the post to external services.
     * 
     * @return Whether the user can share the post to external services.
     */
    public static boolean canSharePost(String posterIdent) {
        Event event = Event.getSelectedEvent();
        
        // External sharing uses the same event and block checks as messaging but is the reverse
        // case: only the user's own posts can be shared.
        return  event != null &&
                event.featureEnabled(Event.Feature.EXTERNAL_SHARING) &&
                !User.getInstance().isBlockedFromEvent(event.getOid()) &&
                isPostedByUser(posterIdent);
    }
    
    protected static boolean isPostedByUser(String posterIdent) {
        // An empty or null poster ident never counts as the user's own post, so such a post can be
        // messaged about but not shared.
        return  !TextUtils.isEmpty(posterIdent) &&
                posterIdent.equals(User.getInstance().getIdent());
    }
    
    
    /**
     * Builds the Intent for external app sharing (social networks, messaging apps, etc).
     * 
     * @param title
     *        The title of the Intent
     * @param oid
     *        The oid of the referred post or comment
     * @param feedItem
     *        The FeedItem object for the post to retrieve the target or object type to put into the metrics map, nullable
     * @param metricsContext
     *        The location where a user tried to share the post, nullable
     * @return An Intent cast as a chooser to get back to the client through other local apps
     */
    public static Intent getAppChooserShareIntent(String title, String oid, FeedItem feedItem, TrackedParameterContext metricsContext) {
        // The share URL is built from the oid alone; the feed item and context only shape the
        // analytics map, which is null when feedItem is null.
        return new IntentBuilder().buildAppChooserIntent(title, CompassUriBuilder.getSocialShareUrl(oid), getMetricsMap(oid, feedItem, metricsContext));
    }
    
    /**
     * Gets the Map of tracked parameters used during analytics for the social sharing action.
     * 
     * @param oid
     *        The oid of the post or comment to share
     * @param feedItem
     *        The FeedItem that provides the type of the post or comment to share
     * @param metricsContext
     *        Where the user tried to share the post or comment
     * @return A map representing all of the grouped tracked parameters used to capture the sharing action
     */
    protected static Map<String, String> getMetricsMap(String oid, FeedItem feedItem, TrackedParameterContext metricsContext) {
        // Without a feed item no metrics map is built at all, even though the oid and context are
        // known; callers get null rather than an empty map.
        if (feedItem == null) {
            return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        
        FeedItem.FeedItemObject object = feedItem.getObject();
        FeedItem.Target target = feedItem.getTarget();
        
        // A photo object takes precedence for the table name; otherwise the target's object type
        // is used only when present and non-empty, so the key may be absent.
        if (object != null && object.getObjectType() == FeedItem.ObjectType.PHOTO) {
            map.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), TrackedParameterValue.SOCIAL_SHARE_PHOTO.toString());            
        } else if (target != null && !TextUtils.isEmpty(target.getObjectType())) {
            map.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), target.getObjectType());
        }
        
        // The oid is always recorded, even when it is null.
        map.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), oid);
        
        if (metricsContext != null) {
            map.put(TrackedParameterType.ACTION_CONTEXT.toString(), metricsContext.toString());
        }
      
        return map;
    }
}
