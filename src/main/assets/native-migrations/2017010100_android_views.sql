-- Views the Android app reads from an event database: the schedule lists of
-- EventContentProvider (a_v_*), the notifications list and the map locations.
-- A view row carries its own rowid column (views have none), for MIN(rowid) AS _id.
-- The schedule views also carry what ScheduleListItemViewModel reads: the activity's icon, main
-- image and capacity, the item's registration status, whether the user may edit it (as
-- ScheduleItem.isEditable), and the invitees other than the organizer (sent), all and not declined.
CREATE TABLE IF NOT EXISTS android_view_migrations (version INTEGER NOT NULL);

DROP VIEW IF EXISTS a_v_schedule_activity_tracks;
CREATE VIEW a_v_schedule_activity_tracks AS
SELECT activities.pk AS rowid,
       activities.oid AS oid,
       activities.oid AS activity_oid,
       activities.name AS name,
       activities.activity_description AS description,
       activities.location_name AS location_name,
       activities.location_oid AS location_oid,
       activities.featured AS featured,
       activities.start_datetime AS start_datetime,
       activities.end_datetime AS end_datetime,
       activities.track_oid AS track_oid,
       tracks.name AS track_name,
       tracks.color AS track_color,
       taggings.tag_oid AS tag_oid,
       presenters.person_oid AS speaker_oid,
       (SELECT oid FROM bookmarks WHERE entity_record_oid = activities.oid
        AND entity_table_name IN ('activities', 'v_activity_tracks', 'v_activity_topic_tags', 'v_activities_people', 'v_activities', 'v_all_activities', 'v_activity_track_groups')
        LIMIT 1) AS bookmark_oid,
       schedule_items.oid AS schedule_item_oid,
       schedule_items.appointment_type AS appointment_type,
       my_invitation.ident AS my_invitation_ident,
       my_invitation.state AS my_invitation_state,
       my_invitation.is_organizer AS my_invitation_is_organizer,
       activities.icon_name AS icon_name,
       (SELECT assets.asset_url FROM assets
        WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN'
        ORDER BY assets.sequence_number LIMIT 1) AS asset_url,
       activities.session_state AS session_state,
       activities.capacity_type AS capacity_type,
       activities.external_source AS session_external_source,
       schedule_items.registration_status AS registration_status,
       schedule_items.oid IS NOT NULL AND (schedule_items.available_actions IS NULL OR schedule_items.available_actions LIKE '%edit%') AS is_editable,
       (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = schedule_items.oid AND ifnull(sent.is_organizer, 0) IN (0, 'f')) AS sent_invitees_count,
       (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = schedule_items.oid AND ifnull(sent.is_organizer, 0) IN (0, 'f')
          AND ifnull(sent.state, '') != 'declined') AS non_declined_sent_invitees_count
FROM activities
LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid
LEFT OUTER JOIN taggings ON taggings.entity_table_name = 'activities' AND taggings.entity_record_oid = activities.oid
LEFT OUTER JOIN presenters ON presenters.activity_oid = activities.oid
LEFT OUTER JOIN schedule_items ON schedule_items.entity_table_name = 'activities' AND schedule_items.entity_record_oid = activities.oid
LEFT OUTER JOIN schedule_item_invitees my_invitation ON my_invitation.schedule_item_oid = schedule_items.oid
WHERE activities.parent_activity_oid IS NULL;

DROP VIEW IF EXISTS a_v_my_schedule_activity_tracks;
CREATE VIEW a_v_my_schedule_activity_tracks AS
SELECT schedule_items.pk AS rowid,
       schedule_items.oid AS oid,
       activities.oid AS activity_oid,
       COALESCE(schedule_items.name, activities.name) AS name,
       COALESCE(schedule_items.description, activities.activity_description) AS description,
       COALESCE(schedule_items.location, activities.location_name) AS location_name,
       activities.location_oid AS location_oid,
       COALESCE(schedule_items.start_datetime, activities.start_datetime) AS start_datetime,
       COALESCE(schedule_items.end_datetime, activities.end_datetime) AS end_datetime,
       activities.track_oid AS track_oid,
       tracks.name AS track_name,
       tracks.color AS track_color,
       schedule_items.oid AS schedule_item_oid,
       schedule_items.appointment_type AS appointment_type,
       my_invitation.ident AS my_invitation_ident,
       my_invitation.state AS my_invitation_state,
       my_invitation.is_organizer AS my_invitation_is_organizer,
       activities.icon_name AS icon_name,
       (SELECT assets.asset_url FROM assets
        WHERE assets.entity_table_name = 'activities' AND assets.entity_record_oid = activities.oid AND assets.asset_type = 'IMAGE_MAIN'
        ORDER BY assets.sequence_number LIMIT 1) AS asset_url,
       activities.session_state AS session_state,
       activities.capacity_type AS capacity_type,
       activities.external_source AS session_external_source,
       schedule_items.registration_status AS registration_status,
       schedule_items.oid IS NOT NULL AND (schedule_items.available_actions IS NULL OR schedule_items.available_actions LIKE '%edit%') AS is_editable,
       (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = schedule_items.oid AND ifnull(sent.is_organizer, 0) IN (0, 'f')) AS sent_invitees_count,
       (SELECT COUNT(*) FROM schedule_item_invitees sent
        WHERE sent.schedule_item_oid = schedule_items.oid AND ifnull(sent.is_organizer, 0) IN (0, 'f')
          AND ifnull(sent.state, '') != 'declined') AS non_declined_sent_invitees_count
FROM schedule_items
LEFT OUTER JOIN activities ON schedule_items.entity_table_name = 'activities' AND schedule_items.entity_record_oid = activities.oid
LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid
LEFT OUTER JOIN schedule_item_invitees my_invitation ON my_invitation.schedule_item_oid = schedule_items.oid;

DROP VIEW IF EXISTS a_v_schedule_activity_tracks_outline;
CREATE VIEW a_v_schedule_activity_tracks_outline AS
SELECT rowid, oid, activity_oid, name, description, start_datetime, end_datetime, appointment_type, my_invitation_ident, my_invitation_state
FROM a_v_schedule_activity_tracks;

DROP VIEW IF EXISTS a_v_my_schedule_activity_tracks_outline;
CREATE VIEW a_v_my_schedule_activity_tracks_outline AS
SELECT rowid, oid, activity_oid, name, description, start_datetime, end_datetime, appointment_type, my_invitation_ident, my_invitation_state
FROM a_v_my_schedule_activity_tracks;

DROP VIEW IF EXISTS v_notifications;
CREATE VIEW v_notifications AS
SELECT n.pk AS pk, n.oid AS oid, n.created_at AS created_at, n.updated_at AS updated_at, n.updated_by AS updated_by, n.last_sync AS last_sync,
       'notifications' AS entity_table_name, n.oid AS entity_record_oid,
       NULL AS contact_display_name, NULL AS contact_organization_name, NULL AS contact_first_name, NULL AS contact_last_name,
       NULL AS contact_email, NULL AS contact_job_title, NULL AS contact_avatar_url,
       NULL AS reminder_activity_name, NULL AS reminder_activity_oid, NULL AS reminder_activity_start_datetime,
       n.message AS notification_message, n.nx_url AS notification_url, n.published_at AS received_at, n.notification_state AS notification_state
FROM notifications n
UNION ALL
SELECT r.pk, r.oid, r.created_at, r.updated_at, r.updated_by, r.last_sync,
       'reminders', r.oid,
       NULL, NULL, NULL, NULL, NULL, NULL, NULL,
       a.name, a.oid, a.start_datetime,
       r.reminder_text, NULL, r.fire_date, r.notification_state
FROM reminders r LEFT OUTER JOIN activities a ON r.entity_table_name = 'activities' AND r.entity_record_oid = a.oid
UNION ALL
SELECT c.pk, c.oid, c.created_at, c.updated_at, c.updated_by, c.last_sync,
       'contacts', c.oid,
       c.display_name, c.organization_name, c.first_name, c.last_name, c.email, c.job_title, c.avatar_url,
       NULL, NULL, NULL,
       NULL, NULL, c.created_at, c.status
FROM contacts c WHERE c.shared_or_received = 'received';

DROP VIEW IF EXISTS v_map_locations;
CREATE VIEW v_map_locations AS
SELECT a.oid || '-' || l.oid AS oid, 'activities' AS entity_table_name, a.oid AS entity_record_oid, a.name AS entity_name,
       l.oid AS location_oid, l.map_oid AS map_oid, a.start_datetime AS start_datetime, a.end_datetime AS end_datetime
FROM activities a JOIN locations l ON a.location_oid = l.oid
UNION ALL
SELECT o.oid || '-' || l.oid, 'organizations', o.oid, o.organization_name, l.oid, l.map_oid, NULL, NULL
FROM organizations o JOIN locations l ON o.location_oid = l.oid;

DELETE FROM android_view_migrations;
INSERT INTO android_view_migrations (version) VALUES (2017010100);
