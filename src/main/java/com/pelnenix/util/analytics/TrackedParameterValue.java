/*
 * Lists the values sent for tracked parameters, each constant holding its string and returning it
 * from toString. Unlike the keys, the strings are not unique: "created", "dismissed" and "open"
 * each belong to two constants, so a received value alone does not say which constant produced it.
 */
package com.pelnenix.util.analytics;

/**
 * Values of tracked parameters; each is sent as its lower-case word(s), e.g. LAYOUT_TABLET as "tablet".
 */
public enum TrackedParameterValue {
    ALERT_DISMISSED_ACTION("dismissed"),
    ALERT_POLL("poll"),
    ALERT_SURVEY("survey"),
    ALERT_TAPPED_ACTION("tapped"),
    ALL_PROFILE_TYPE("all"),
    AUTH_ACTION_LOGOUT("logout"),
    AUTH_ACTION_SIGN_IN("sign_in"),
    AUTH_PROVIDER_FACEBOOK("facebook"),
    AUTH_PROVIDER_LINKEDIN("linkedin"),
    AUTH_PROVIDER_TWITTER("twitter"),
    EVENT_ACTION_CANCEL("cancel"),
    EVENT_ACTION_DELETE("delete"),
    EVENT_ACTION_DOWNLOAD("download"),
    EVENT_ACTION_OPEN("open"),
    EVENT_DATA_EXPORT_TYPE_CALENDAR("calendar"),
    EVENT_DATA_EXPORT_TYPE_CONTACTS("contacts"),
    EVENT_DATA_EXPORT_TYPE_NOTES("notes"),
    EVENT_FILTER_APPLIED_BOOKMARKED("bookmarked"),
    EVENT_FILTER_APPLIED_SPEAKER("speaker"),
    EVENT_FILTER_APPLIED_TAG("tag"),
    EVENT_FILTER_APPLIED_TRACK("track"),
    EVENT_PRIVACY_LEVEL_HIDDEN("hidden"),
    EVENT_PRIVACY_LEVEL_LOCKED("locked"),
    EVENT_PRIVACY_LEVEL_PUBLIC("public"),
    EVENT_REMINDER_SET_ACTION_CREATED("created"),
    EVENT_REMINDER_SET_ACTION_REMOVED("removed"),
    EVENT_SCHEDULE_ITEM_ACTION_ACCEPTED("accepted"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_DECLINED("declined"),
    EVENT_SCHEDULE_ITEM_REASON_EXPIRED("expired"),
    EVENT_SCHEDULE_ITEM_REASON_GENERIC("generic"),
    EVENT_SCHEDULE_ITEM_TYPE_APPOINTMENT("appointment"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity"),
    EVENT_SCHEDULE_ITEM_TYPE_PERSONAL("personal"),
    EVENT_SOCIAL_ACTION_SHARE("share"),
    EVENT_SURVEY_ACTION_OPEN("open"),
    /**
     * TRUE and FALSE hold the words "true" and "false" as strings; a value taken through toString
     * is text, not a JSON boolean.
     */
    FALSE("false"),
    LAYOUT_MOBILE("mobile"),
    LAYOUT_TABLET("tablet"),
    LEAD_ACTION_SCANNED("scanned"),
    LOGIN_PROMPT("login_prompt"),
    PROFILE_DISMISSED_ACTION("dismissed"),
    SOCIAL_SHARE_PHOTO("social_share_photo"),
    TRUE("true");

    /**
     * valueOf matches constant names, not these strings, and because some strings repeat there
     * could be no one-to-one lookup from string to constant.
     */
    private final String parameter;

    TrackedParameterValue(String parameter) {
        this.parameter = parameter;
    }

    /** The value sent, not the constant name. */
    @Override
    public String toString() {
        return parameter;
    }
}
