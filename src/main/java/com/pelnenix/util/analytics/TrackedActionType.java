/*
 * Lists the actions sent to the analytics tracker, each constant holding the title-case name it is
 * tracked under and returning it from toString. A constant can therefore go straight into string
 * concatenation or String.valueOf and yields the tracked name. The constants are kept in
 * alphabetical order of their constant names.
 */
package com.pelnenix.util.analytics;

/**
 * The actions sent to the analytics tracker; each is sent under its name, e.g. "Event Page Viewed".
 */
public enum TrackedActionType {
    /**
     * Inserting a constant in alphabetical order shifts the ordinal of every later one, while
     * name() and the tracked string of each stay the same.
     */
    ACCOUNT_AUTH("Account Auth"),
    APP_PAGE_VIEWED("App Page Viewed"),
    APP_SESSION_ENDED("App Session Ended"),
    APP_SESSION_STARTED("App Session Started"),
    EVENT_ALERT_ACTION("Event Alert Action"),
    EVENT_ATTACHMENT_VIEWED("Event Attachment Viewed"),
    EVENT_BEACON_TRIGGERED("Event Beacon Triggered"),
    EVENT_BOOKMARK_CREATED("Event Bookmark Created"),
    EVENT_BOOKMARK_REMOVED("Event Bookmark Removed"),
    EVENT_CONTACT_ACCEPTED("Event Contact Accepted"),
    EVENT_CONTACT_IGNORED("Event Contact Ignored"),
    EVENT_CONTACT_REMOVED("Event Contact Removed"),
    EVENT_CONTACT_SHARED("Event Contact Shared"),
    EVENT_DATA_EXPORT("Event Data Export"),
    EVENT_DIRECTORY_ACTION("Event Directory Action"),
    EVENT_DOWNLOADED("Event Downloaded"),
    EVENT_EXTERNAL_LINK_VIEWED("Event External Link Viewed"),
    EVENT_EXTRAS_OPENED("Event Extras Opened"),
    EVENT_FILTER_APPLIED("Event Filter Applied"),
    EVENT_ITEM_SELECTED("Event Item Selected"),
    EVENT_LEAD_ACTION("Event Lead Action"),
    EVENT_LOCATION_NAVIGATED("Event Location Navigated"),
    EVENT_MESSAGE_END("Event Message End"),
    EVENT_NOTE_TAKEN("Event Note Taken"),
    EVENT_PAGE_VIEWED("Event Page Viewed"),
    EVENT_PHOTO_TAKEN("Event Photo Taken"),
    EVENT_PHOTO_VIEWED("Event Photo Viewed"),
    EVENT_PUSH_NOTIFICATION_VIEWED("Event Push Notification Viewed"),
    EVENT_RATING_TAPPED("Event Rating Tapped"),
    EVENT_REMINDER_SET("Event Reminder Set"),
    EVENT_REMOVED("Event Removed"),
    EVENT_SCHEDULE_ITEM("Event Schedule Item"),
    EVENT_SESSION_ENDED("Event Session Ended"),
    EVENT_SESSION_STARTED("Event Session Started"),
    EVENT_SOCIAL_ACTION("Event Social Action"),
    EVENT_SURVEY_ACTION("Event Survey Action"),
    EVENT_TAG_TAPPED("Event Tag Tapped"),
    PROFILE_ACTION("Profile Action"),
    SESSION_RESERVATION_ERROR("Session Reservation Error");

    /**
     * Changing this string changes the name the action is tracked under, while the constant name
     * in code stays the same.
     */
    private final String parameter;

    /**
     * valueOf looks up constant names such as EVENT_PAGE_VIEWED, not tracked names such as "Event
     * Page Viewed", so a tracked name cannot be turned back into a constant that way.
     */
    TrackedActionType(String parameter) {
        this.parameter = parameter;
    }

    /** The name the action is tracked under, not the constant name. */
    @Override
    public String toString() {
        return parameter;
    }
}
