/*
 * Lists the keys of the parameters sent with a tracked action, each constant holding its
 * snake_case key and returning it from toString. Every key here is its constant name in lower
 * case, e.g. LEAD_SCAN_CODE_TYPE is "lead_scan_code_type", and the constants follow the
 * alphabetical order of their names. The VIEW_TYPE_ constants are four separate keys, not four
 * values of one key.
 */
package com.pelnenix.util.analytics;

/**
 * The keys of the parameters sent with a tracked action (TrackedParameterMap.toJSON uses toString as the JSON key).
 */
public enum TrackedParameterType {
    /**
     * The ordinals follow the listing, so a constant inserted in alphabetical order renumbers all
     * later ones; only the key strings stay fixed.
     */
    ACCEPTER_OID("accepter_oid"),
    ACTION("action"),
    ACTION_CONTEXT("action_context"),
    ALERT_TYPE("alert_type"),
    APPLIED_FILTERS("applied_filters"),
    ASSET_OID("asset_oid"),
    AUTHENTICATION_STATUS("authentication_status"),
    AUTH_ACTION("auth_action"),
    AUTH_PROVIDER("auth_provider"),
    AUTH_SOURCE("auth_source"),
    BANNER_IMPRESSION_COUNT("banner_impression_count"),
    BANNER_OID("banner_oid"),
    BANNER_OIDS_VIEWED("banner_oids_viewed"),
    BOOKMARKED("bookmarked"),
    BOOKMARK_COUNT("bookmark_count"),
    CAPACITY("capacity"),
    CONTACT_OID("contact_oid"),
    CONTACT_SHARED_COUNT("contact_shared_count"),
    CORE_SURVEY_ID("core_survey_id"),
    DURATION("duration"),
    ENTITY_RECORD_OID("entity_record_oid"),
    ENTITY_TABLE_NAME("entity_table_name"),
    ENTITY_TITLE("entity_title"),
    ENTITY_VALUE("entity_value"),
    EVENT_OID("event_oid"),
    EVENT_SHORTNAME("event_shortname"),
    EXPORT_COUNT("export_count"),
    FIRST_TIME("first_time"),
    FROM_MENU("from_menu"),
    IGNORER_OID("ignorer_oid"),
    INVITEES("invitees"),
    LAYOUT("layout"),
    LEAD_OID("lead_oid"),
    LEAD_SCAN_CODE_TYPE("lead_scan_code_type"),
    LINK_URL("link_url"),
    LOCATION_NAME("location_name"),
    LOCATION_OID("location_oid"),
    MAP_TYPE("map_type"),
    MESSAGES_SENT("messages_sent"),
    METRIC_ID("metric_id"),
    MODIFIER("modifier"),
    NETWORK("network"),
    NOTES_TAKEN_COUNT("notes_taken_count"),
    PAGE_VIEWS_COUNT("page_views_count"),
    PREVIEW("preview"),
    PRIVACY_LEVEL("privacy_level"),
    PUSH_NOTIFICATION_HAS_URL("push_notification_has_url"),
    PUSH_NOTIFICATION_URL("push_notification_url"),
    RATING_VALUE("rating_value"),
    REASON("reason"),
    RELEASE_VERSION("release_version"),
    REMINDER_COUNT("reminder_count"),
    REMINDER_TIME_OFFSET("reminder_time_offset"),
    SCHEDULED_ITEM_COUNT("scheduled_item_count"),
    SHARER_OID("sharer_oid"),
    SPEAKER_COUNT("speaker_count"),
    SURVEY_OID("survey_oid"),
    SYNC_COUNT("sync_count"),
    SYNC_MAX_TIME("sync_max_time"),
    SYNC_MIN_TIME("sync_min_time"),
    SYNC_TOTAL_BIG_SYNCS("sync_total_big_syncs"),
    SYNC_TOTAL_FAILURES("sync_total_failures"),
    SYNC_TOTAL_RECORDS("sync_total_records"),
    SYNC_TOTAL_TIME("sync_total_time"),
    TAG_COUNT("tag_count"),
    TAG_NAME("tag_name"),
    TAPPED_UNREAD_NOTIFICATIONS("tapped_unread_notifications"),
    TOTAL_UNREAD_NOTIFICATIONS("total_unread_notifications"),
    TRACK_COUNT("track_count"),
    TYPE("type"),
    USER_OID("user_oid"),
    VIEW_TITLE("view_title"),
    VIEW_TYPE_CUSTOM_LIST("view_type_custom_list"),
    VIEW_TYPE_DETAIL("view_type_detail"),
    VIEW_TYPE_FILTERED_LIST("view_type_filtered_list"),
    VIEW_TYPE_LIST("view_type_list"),
    WORD_COUNT("word_count");

    /**
     * The key is what the backend receives, so renaming it changes which parameter the data lands
     * under; two constants sharing one key would overwrite each other in one JSONObject, since put
     * replaces an existing key.
     */
    private final String parameter;

    /**
     * Keys are unique within this enum, unlike the strings of TrackedParameterValue.
     */
    TrackedParameterType(String parameter) {
        this.parameter = parameter;
    }

    /** The JSON key of the parameter, not the constant name. */
    @Override
    public String toString() {
        return parameter;
    }
}
