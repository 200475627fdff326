/*
 * Creates a check-in item on the V3 check-in URL through CompassHubHandler when the user is signed
 * in, and otherwise only logs a warning.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

public class CheckinHubHandler {

    public static final String TAG = "CheckinHubHandler";

    /**
     * One queue handler per instance, reused by each add.
     */
    private CompassHubHandler hubHandler = new CompassHubHandler();

    public void add(CompassItem compassItem, HttpClientResultCallback delegate) {
        // When not signed in, the delegate is never called, and a null item is skipped without a
        // warning.
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECKIN_URL);
            String compassUrl = builder.toString();
            hubHandler.doCreate(compassUrl, compassItem, delegate);
        } else if (compassItem != null) {
            CCLogger.warn(
                TAG,
                "add",
                "could not add compass item.  user is not logged in! compassItem=" +
                compassItem);
        }
    }
}
