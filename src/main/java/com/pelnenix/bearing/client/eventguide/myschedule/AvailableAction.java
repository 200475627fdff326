package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The schedule action a session's detail page offers.
 */
public enum AvailableAction {
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    /**
     * CHECKIN offers a check-in; CHECKED_IN means the check-in is already done.
     */
    CHECKIN,
    CHECKED_IN
}
