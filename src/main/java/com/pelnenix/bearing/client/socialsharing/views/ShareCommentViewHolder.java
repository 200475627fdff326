/*
 * Binds one ShareComment into a comment card view and wires up its click actions. bindWidgets
 * looks up the child views under the given root, makes them visible, fills in the name, avatar,
 * elapsed time and body, and attaches listeners. bindWidgets must run before the public setters,
 * because they use the widget fields it assigns. The activity is held weakly, so getActivity can
 * return null; avatar loading and attendee navigation both allow for that. The listeners read the
 * shareComment field when clicked, so setShareComment changes what a click acts on, but the
 * displayed text stays the same until bindWidgets runs again.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ShareCommentViewHolder {
    /**
     * A weak reference lets the activity be collected even while this holder is still reachable.
     */
    private final WeakReference<FragmentActivity> activity;
    private final View view;
    public LinearLayout container;
    public ImageView attendeeAvatar;
    public TextView attendeeName;
    public TextView elapsedTime;
    public TextView postText;
    public ImageView postOptionsMenu;

    public ShareComment shareComment;

    public ShareCommentViewHolder(FragmentActivity activity, View view, ShareComment shareComment) {
        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.shareComment = shareComment;
    }


    /**
     * Calling this again looks up the views again and replaces the earlier click listeners.
     */
    public void bindWidgets() {
        View view = getView();

        container = (LinearLayout) view.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) view.findViewById(R.id.cc_social_feed_caption);

        // Attendee Name, Avatar Image, Elapsed Time, and Caption Text are always present in a BottomCard, so we set them to visible in all cases...
        attendeeName.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        elapsedTime.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);

        // The "Post options" menu is always shown and click-able for comments.
        postOptionsMenu = (ImageView) view.findViewById(R.id.cc_social_feed_post_options_menu);
        loadPostOptionsMenu();

        setAttendeeName(shareComment.getContactName());
        setAttendeeAvatar(shareComment.getContactAvatar());
        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);
        // The createdAt string is parsed to a Date and then shown as time elapsed since that
        // moment.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));
        setPostText(shareComment.getBody());

    }
    private void loadPostOptionsMenu() {
        postOptionsMenu.setVisibility(View.VISIBLE);
        // Each click builds a new request from the current comment's oid, the "typeComment" type
        // and the comment itself, then hands it to a new handler.
        postOptionsMenu.setOnClickListener(view -> {
            ActivityFeedPostOptionRequest activityFeedPostOptionRequest = new ActivityFeedPostOptionRequest(shareComment.getOid(),
                    "typeComment", shareComment, null);
            ActivityFeedPostOptionsRequestHandler activityFeedPostOptionsRequestHandler = new ActivityFeedPostOptionsRequestHandler();
            activityFeedPostOptionsRequestHandler.executeRequest(activityFeedPostOptionRequest);
        });
    }
    /**
     * The view is enabled here so it accepts the click listener attached next.
     */
    private void bindAttendeeClick(View view) {
        view.setEnabled(true);
        view.setOnClickListener(v -> {
            navigateToAttendee(shareComment, getActivity());
        });
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    /**
     * When the activity has been collected or is finishing, no load starts and the view keeps its
     * previous image. The options ask the loader to bypass the memory cache and cache only the
     * fetched source data on disk.
     */
    public void setAttendeeAvatar(String url) {
        if (getActivity() != null ) {
            if (getActivity().isFinishing()) {
                return;
            }
            ImageLoader.loadImage(attendeeAvatar, url, new ImageLoader.Options() {{
                skipMemoryCache = true;
                diskCacheStrategy = DiskCacheStrategy.DATA;
            }});
        }

    }

    public void setElapsedTime(Date time) {
        this.elapsedTime.setText(DateUtility.getElapsedTimeInSmartFormat(time));
    }

    public void setPostText(String text) {
        this.postText.setText(text);
    }

    public void setShareComment(ShareComment shareComment) {
        this.shareComment = shareComment;
    }

    /**
     * Navigation happens only when the activity is a CommentListActivity; for any other activity,
     * or for null, the click does nothing. With the privacy feature enabled the user always goes
     * to the attendee. Otherwise they go only if they are on the attendee list or the event is not
     * invite-only. In the remaining case, the activity's access dialog is shown if it has an
     * AccessHandler.
     */
    private void navigateToAttendee(ShareComment shareComment, FragmentActivity activity) {
        if (shareComment == null) {
            return;
        } else if (activity instanceof CommentListActivity) {

            if (ApplicationSettings.isFeatureEnabled("attendee_directory_privacy_client")) {
                NavigationHelper.navigateToAttendee(shareComment.getContactIdent(), activity);
            } else if (NavigationAccessController.isUserOnAttendeeList() || !NavigationAccessController.isEventInviteOnly()) {
                NavigationHelper.navigateToAttendee(shareComment.getContactIdent(), activity);
            } else {
                AccessHandler accessHandler = ((CommentListActivity) getActivity()).getAccessHandler();
                if (accessHandler != null) {
                    accessHandler.showIWasInvitedOrRequestAccessDialog();
                }
            }
        }
    }
}
