/*
 * One report takes two passes through this handler. The first pass shows a confirmation dialog
 * whose two buttons each carry a fresh instance of this class. The second pass runs with the
 * dialog's answer recorded on the same request. Only a positive answer posts the flag, and only a
 * successful post continues the chain. A missing URL or an HTTP error fails the request instead.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The options of a post or comment of the activity feed: reporting it as inappropriate. The user
 * confirms in a dialog, whose answer comes back to this step; a confirmed report is sent to the
 * post's flag URL and broadcast, and the request goes on down the chain. Comments carry no flag
 * URL on the device, so they cannot be reported.
 */
public class ActivityFeedPostOptionsRequestHandler extends RequestHandler {

    static final String ACTION_REPORT = "report";

    public ActivityFeedPostOptionsRequestHandler() {
    }

    public ActivityFeedPostOptionsRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void executeRequest(Request request) {
        // Other request types are not handled here and go straight on down the chain.
        if (!(request instanceof ActivityFeedPostOptionRequest)) {
            runNextRequestHandler(request);
            return;
        }
        ActivityFeedPostOptionRequest optionRequest = (ActivityFeedPostOptionRequest) request;

        // Second pass, through the dialog's handler: BUTTON_POSITIVE reports the item, and any
        // other recorded answer cancels the request.
        if (optionRequest.hasDialogResponded()) {
            if (optionRequest.getDialogResponse() == DialogInterface.BUTTON_POSITIVE) {
                report(optionRequest);
            } else {
                optionRequest.onRequestCancelled();
            }
            return;
        }

        // When there is no flaggable item the check is skipped and the dialog is still shown.
        // getFlagIncludesYou is set by report after a successful post, so reporting the same item
        // again is refused here.
        if (optionRequest.getFlaggableItem() != null && optionRequest.getFlaggableItem().getFlagIncludesYou()) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_already_reported, Toast.LENGTH_SHORT).show();
            optionRequest.onRequestCancelled();
            return;
        }
        // The menu offers the single "report" action.
        optionRequest.setMenuActionsList(new ArrayList<String>(Collections.singletonList(ACTION_REPORT)));

        // setMainRequest hands this same request to the button handlers, so executeRequest sees it
        // again with hasDialogResponded true.
        DefaultAlertDialogFragment dialog = new DefaultAlertDialogFragment.Builder()
                .setTitle(R.string.activity_feed_report_title)
                .setMessage(R.string.activity_feed_report_message)
                .setPositiveButtonText(R.string.activity_feed_report_button)
                .setNegativeButtonText(R.string.universal_cancel)
                .setPositiveRequestHandler(new ActivityFeedPostOptionsRequestHandler())
                .setNegativeRequestHandler(new ActivityFeedPostOptionsRequestHandler())
                .setMainRequest(optionRequest)
                .build();
        // The dialog is shown only when the application context is an ApplicationDelegate.
        if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
            ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialog, DefaultAlertDialogFragment.TAG);
        }
    }

    private void report(final ActivityFeedPostOptionRequest request) {
        final FeedItem feedItem = request.getFeedItem();
        // A null feed item or a null object gives a null URL, which takes the failure branch
        // below.
        String flagUrl = feedItem != null && feedItem.getObject() != null ? feedItem.getObject().getFlagUrl() : null;
        if (TextUtils.isEmpty(flagUrl)) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_report_failed, Toast.LENGTH_SHORT).show();
            request.onRequestFailed();
            return;
        }
        CompassHttpClient.getInstance().post(flagUrl, null, new HttpClientResultCallback() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // The flag is set and saved before the broadcast and before the chain continues,
                // so listeners and later handlers both see the item as reported.
                feedItem.setFlagIncludesYou(true);
                feedItem.save();
                ActivityFeedFlagRequestHandlerKt.broadcastFeedItemForFlagResult(feedItem);
                runNextRequestHandler(request);
            }

            @Override
            public void didFinishWithError(HubError error) {
                Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_report_failed, Toast.LENGTH_SHORT).show();
                request.onRequestFailed();
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds the handler through the Parcel constructor, which restores its state with
     * readFromParcel.
     */
    public static final Parcelable.Creator<ActivityFeedPostOptionsRequestHandler> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionsRequestHandler>() {
        @Override
        public ActivityFeedPostOptionsRequestHandler createFromParcel(Parcel in) {
            return new ActivityFeedPostOptionsRequestHandler(in);
        }

        @Override
        public ActivityFeedPostOptionsRequestHandler[] newArray(int size) {
            return new ActivityFeedPostOptionsRequestHandler[size];
        }
    };
}
