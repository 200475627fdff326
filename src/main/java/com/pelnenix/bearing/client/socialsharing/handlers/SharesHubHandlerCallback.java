package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

/**
 * Dispatch callback of a share posted to the hub (SharesHubHandler): once the hub has the post,
 * the social wall is fetched again so that it shows the post.
 */
public class SharesHubHandlerCallback extends HttpDispatch.Callback {

    @Override
    public void onComplete(HttpRequestDetails completedRequest, JsonHttpResult result, boolean fromRetry) {
        // The result and fromRetry are not read: any completed dispatch, retries included,
        // refreshes the wall.
        FetchSocialWallDataIntentService.refreshSocialWall(ApplicationDelegate.getContext());
    }
}
