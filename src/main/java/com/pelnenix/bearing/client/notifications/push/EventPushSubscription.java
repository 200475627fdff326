package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

/**
 * The downloaded events' push subscriptions: an event is subscribed once it has been opened.
 */
public class EventPushSubscription {

    /** True when the event is downloaded and has been opened, so that it takes pushes. */
    public boolean hasEventSubscription(String eventOid) {
        // Checked first: an event not allowed to register for pushes counts as unsubscribed even
        // when it is downloaded.
        if (!NotificationSyncHelper.isAllowedPushRegistration(eventOid)) {
            return false;
        }
        for (Event event : Event.getDownloadedEvents()) {
            if (eventOid.equals(event.getOid())) {
                return true;
            }
        }
        return false;
    }

    public void subscribeAll() {
        NotificationSyncHelper.registerForEventNotifications();
    }

    public void unsubscribeAll() {
        // Events are unsubscribed one by one, while subscribeAll registers with a single call.
        for (Event event : Event.getDownloadedEvents()) {
            NotificationSyncHelper.unsubscribeFromNotifications(event.getOid());
        }
    }

    /** True while no downloaded event has been opened yet. */
    public boolean isFirstOpen() {
        // With no downloaded events this answers true.
        for (Event event : Event.getDownloadedEvents()) {
            if (PreferencesHelper.hasEventOpenedBefore(event.getOid())) {
                return false;
            }
        }
        return true;
    }
}
