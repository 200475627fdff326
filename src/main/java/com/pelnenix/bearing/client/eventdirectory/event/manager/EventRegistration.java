package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

/**
 * Ties a downloaded event to the user: registering associates it with the logged-in user's
 * account on the hub; unregistering drops the user's profile for the event on this device.
 */
public class EventRegistration {

    private static final String TAG = "EventRegistration";

    private final String eventOid;

    public EventRegistration(String eventOid) {
        this.eventOid = eventOid;
    }

    public void register() {
        // register() returns before the hub answers. Success is ignored, and a failure is only
        // logged, with no retry.
        User.getInstance().associateEvent(eventOid, new HttpClientResultCallback() {
            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "register", "Could not associate event " + eventOid + ": " + error);
            }
        });
    }

    public void unregister() {
        // This is local only; this class makes no hub call for it.
        User.getInstance().clearEventProfile(eventOid);
    }
}
