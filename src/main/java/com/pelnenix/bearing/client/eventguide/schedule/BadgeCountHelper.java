package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;

/**
 * The count shown on the invitations tab's badge.
 */
public class BadgeCountHelper {

    /**
     * Never instantiated; only the static method is used.
     */
    private BadgeCountHelper() {
    }

    /**
     * The number of invitations still waiting for the user's answer. Reads the database: call it
     * off the main thread.
     */
    public static int getNotificationsBadgeCount() {
        return Invitation.getBadgeCount();
    }
}
