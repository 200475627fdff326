-- The event database, <oid>.sqlite3: the tables the app reads and writes.
-- Every table of a SyncObject model has the common columns pk, oid, created_at,
-- updated_at, updated_by and last_sync. An event database from the server that
-- already has these tables keeps them (IF NOT EXISTS).
CREATE TABLE IF NOT EXISTS schema_migrations (version INTEGER NOT NULL);

CREATE TABLE IF NOT EXISTS activities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  activity_description text,
  activity_code varchar(255),
  location_name varchar(255),
  location_oid varchar(255),
  start_datetime datetime,
  end_datetime datetime,
  is_all_day boolean,
  track_oid varchar(255),
  parent_activity_oid varchar(255),
  child_sort_order integer,
  custom_one text,
  custom_two text,
  custom_three text,
  custom_four text,
  custom_five text,
  icon_name varchar(255),
  external_ref varchar(255),
  external_source varchar(255),
  capacity_type varchar(255),
  session_state varchar(255),
  featured boolean
);

CREATE TABLE IF NOT EXISTS assets (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  asset_type varchar(255),
  caption varchar(255),
  asset_url varchar(255),
  asset_path varchar(255),
  asset_thumb_url varchar(255),
  asset_thumb_path varchar(255),
  asset_tablet_url varchar(255),
  asset_tablet_path varchar(255),
  sequence_number integer
);

CREATE TABLE IF NOT EXISTS attachments (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  disposition varchar(255),
  kind varchar(255),
  content_length integer,
  content_url varchar(255),
  content_checksum varchar(255),
  content text,
  deleted_at datetime
);

CREATE TABLE IF NOT EXISTS attendees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  display_name varchar(255),
  job_title varchar(255),
  organization_name varchar(255),
  avatar_url varchar(255),
  ident varchar(255),
  email varchar(255),
  email_2 varchar(255),
  phone_mobile varchar(255),
  phone_work varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  compass_url varchar(255),
  twitter_url varchar(255),
  linkedin_url varchar(255),
  facebook_url varchar(255),
  biography text,
  notes text,
  contact_id varchar(255),
  messaging_id varchar(255),
  generation integer,
  is_confirmed boolean,
  is_public boolean,
  messaging_activated boolean,
  visible_on_attendee_list boolean DEFAULT ('t'),
  sort_index varchar(255),
  sort_key varchar(255),
  organization_oid varchar(255),
  custom_fields_search_data text
);

CREATE TABLE IF NOT EXISTS banners (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  name varchar(255),
  caption varchar(255),
  asset_url varchar(255),
  asset_path varchar(255),
  asset_tablet_path varchar(255),
  asset_tablet_url varchar(255),
  url varchar(255),
  banner_interval_seconds integer
);

CREATE TABLE IF NOT EXISTS beacon_triggers (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  proximity varchar(255),
  beacon_id_uuid varchar(255),
  beacon_id_major integer,
  beacon_id_minor integer,
  start_at datetime,
  end_at datetime,
  url varchar(255),
  notify_when varchar(255)
);

CREATE TABLE IF NOT EXISTS bookmarks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS compass_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  share_type varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  message text,
  social_networks text,
  attachment_path varchar(255),
  attachment_type varchar(255),
  attachment_status varchar(255),
  status varchar(255)
);

CREATE TABLE IF NOT EXISTS contacts (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  display_name varchar(255),
  job_title varchar(255),
  organization_name varchar(255),
  avatar_url varchar(255),
  ident varchar(255),
  email varchar(255),
  email_2 varchar(255),
  phone_mobile varchar(255),
  phone_work varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  compass_url varchar(255),
  is_public boolean,
  twitter_url varchar(255),
  linkedin_url varchar(255),
  facebook_url varchar(255),
  biography text,
  notes text,
  is_saved boolean,
  source varchar(255),
  status varchar(255),
  shared_or_received varchar(255),
  is_linkedin_connection boolean DEFAULT ('f'),
  custom_fields_search_data text
);

CREATE TABLE IF NOT EXISTS custom_list_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  list_name varchar(255),
  sort_index integer,
  list_item_name varchar(255),
  subtitle varchar(255),
  section_header varchar(255),
  url varchar(255),
  asset_url varchar(255),
  asset_path varchar(255)
);

CREATE TABLE IF NOT EXISTS deleted_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS entity_policies (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  policy_type varchar(255),
  parameters text
);

CREATE TABLE IF NOT EXISTS entity_policy_memberships (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_policy_oid varchar(255),
  entity_type varchar(255),
  entity_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS event_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  attribute_name varchar(255),
  attribute_value text,
  is_user_setting boolean
);

CREATE TABLE IF NOT EXISTS feed_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  verb varchar(20),
  published datetime,
  actor text,
  object text,
  target text,
  removed boolean
);

CREATE TABLE IF NOT EXISTS group_memberships (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  group_oid varchar(255),
  person_oid varchar(255),
  job_title varchar(255),
  company_name varchar(255)
);

CREATE TABLE IF NOT EXISTS group_restrictions (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  group_oid varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS http_retry (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  httpMethod integer,
  url text,
  body text,
  context text,
  callbackClassName varchar(255)
);

CREATE TABLE IF NOT EXISTS launch_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  display_name varchar(255),
  url varchar(255),
  sequence_number integer,
  icon_name varchar(255),
  auth_required boolean,
  app_url varchar(255),
  dynamic_url varchar(255)
);

CREATE TABLE IF NOT EXISTS list_templates (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  list_name varchar(255),
  list_level integer,
  javascript_template text,
  bind_variables text
);

CREATE TABLE IF NOT EXISTS locations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  map_oid varchar(255),
  name varchar(255),
  location_description text,
  main_sponsor varchar(255),
  latitude real,
  longitude real,
  coordinates text,
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  is_persisted boolean,
  website varchar(255),
  website_2 varchar(255),
  phone_mobile varchar(255),
  phone_work varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  email varchar(255),
  email_2 varchar(255),
  twitter_url varchar(255),
  linkedin_url varchar(255),
  facebook_url varchar(255)
);

CREATE TABLE IF NOT EXISTS map_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  map_oid varchar(255),
  name varchar(255),
  value text
);

CREATE TABLE IF NOT EXISTS maps (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  map_type varchar(255),
  tile_package_url varchar(255),
  image_updated_at datetime
);

CREATE TABLE IF NOT EXISTS md_entities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  db_table_name varchar(255),
  model_class_base_name varchar(255),
  singular_display_name varchar(255),
  plural_display_name varchar(255)
);

CREATE TABLE IF NOT EXISTS md_views (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  view_name varchar(255),
  entity_table_name varchar(255)
);

CREATE TABLE IF NOT EXISTS meetings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  group_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS message_history (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  key_name varchar(255),
  key_value text
);

CREATE TABLE IF NOT EXISTS notifications (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  message text,
  published_at datetime,
  nx_url varchar(255),
  notification_state varchar(255)
);

CREATE TABLE IF NOT EXISTS organizations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  organization_name varchar(255),
  organization_description text,
  location_name varchar(255),
  location_oid varchar(255),
  sponsorship_level_oid varchar(255),
  is_sponsor boolean,
  featured boolean,
  lead_retrieval_survey_oid varchar(255),
  email varchar(255),
  phone_work varchar(255),
  website varchar(255),
  twitter_url varchar(255),
  linkedin_url varchar(255),
  facebook_url varchar(255)
);

CREATE TABLE IF NOT EXISTS pages (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  content text,
  sequence_number integer
);

CREATE TABLE IF NOT EXISTS people (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  first_name varchar(255),
  last_name varchar(255),
  suffix varchar(255),
  display_name varchar(255),
  job_title varchar(255),
  organization_name varchar(255),
  avatar_url varchar(255),
  ident varchar(255),
  email varchar(255),
  email_2 varchar(255),
  phone_mobile varchar(255),
  phone_work varchar(255),
  phone_other varchar(255),
  phone_other_type varchar(255),
  address varchar(255),
  address_2 varchar(255),
  city varchar(255),
  state varchar(255),
  country varchar(255),
  zipcode varchar(255),
  website varchar(255),
  website_2 varchar(255),
  compass_url varchar(255),
  is_public boolean,
  twitter_url varchar(255),
  linkedin_url varchar(255),
  facebook_url varchar(255),
  biography text,
  notes text,
  featured boolean
);

CREATE TABLE IF NOT EXISTS posts (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  user_oid varchar(255),
  message text,
  job_title varchar(255),
  company_name varchar(255)
);

CREATE TABLE IF NOT EXISTS presenters (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  activity_oid varchar(255),
  person_oid varchar(255),
  sort_order_key varchar(255)
);

CREATE TABLE IF NOT EXISTS ratings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  rating integer,
  comment text
);

CREATE TABLE IF NOT EXISTS related_activities (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  activity_oid_one varchar(255),
  activity_oid_two varchar(255)
);

CREATE TABLE IF NOT EXISTS reminders (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  reminder_text text,
  fire_date datetime,
  viewed boolean,
  start_datetime datetime,
  notification_state varchar(255),
  event_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS schedule_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  name varchar(255),
  description text,
  location varchar(255),
  latitude real,
  longitude real,
  start_datetime datetime,
  end_datetime datetime,
  organizer varchar(255),
  appointment_type varchar(255),
  available_actions text,
  registration_status varchar(255),
  registration_status_url varchar(255),
  status varchar(255)
);

CREATE TABLE IF NOT EXISTS schedule_item_invitees (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  schedule_item_oid varchar(255),
  ident varchar(255),
  state varchar(255),
  is_organizer boolean
);

CREATE TABLE IF NOT EXISTS socialwall_items (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  verb varchar(20),
  published datetime,
  actor text,
  object text,
  target text,
  content text,
  link varchar(255),
  image varchar(255),
  lowres varchar(255),
  highres varchar(255)
);

CREATE TABLE IF NOT EXISTS sponsorship_levels (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  sequence_number integer
);

CREATE TABLE IF NOT EXISTS surveys (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  cvent_survey_id varchar(255),
  status varchar(255),
  published_at datetime,
  end_at datetime,
  related_entities text,
  survey_type varchar(255),
  caption varchar(255),
  sequence_number integer,
  context_uuid_generator_type varchar(255)
);

CREATE TABLE IF NOT EXISTS taggings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  tag_oid varchar(255),
  entity_table_name varchar(255),
  entity_record_oid varchar(255)
);

CREATE TABLE IF NOT EXISTS tags (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  tag_type varchar(255)
);

CREATE TABLE IF NOT EXISTS themes (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  theme_json text
);

CREATE TABLE IF NOT EXISTS tracks (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  color varchar(255)
);

CREATE TABLE IF NOT EXISTS translations (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  entity_table_name varchar(255),
  entity_record_oid varchar(255),
  column_name varchar(255),
  locale varchar(255),
  value text
);

CREATE TABLE IF NOT EXISTS user_groups (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255)
);

CREATE VIRTUAL TABLE IF NOT EXISTS full_text_search USING fts4(entity_table_name, entity_record_oid, title, content);

-- The list views the app's SQL reads (SessionRow, ItemsAtLocationModel, the list templates through
-- JavaScriptListQueryCursor): each row with its main image (asset_path, asset_url) and bookmark.
CREATE VIEW IF NOT EXISTS v_all_activities AS
SELECT a.*, a.name AS activity_name,
       (SELECT asset_path FROM assets WHERE entity_table_name = 'activities' AND entity_record_oid = a.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_path,
       (SELECT asset_url FROM assets WHERE entity_table_name = 'activities' AND entity_record_oid = a.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_url,
       (SELECT oid FROM bookmarks WHERE entity_table_name = 'activities' AND entity_record_oid = a.oid LIMIT 1) AS bookmark_oid
FROM activities a;

CREATE VIEW IF NOT EXISTS v_activities AS
SELECT * FROM v_all_activities WHERE parent_activity_oid IS NULL;

CREATE VIEW IF NOT EXISTS v_activity_tracks AS
SELECT v.*, t.name AS track_name, t.color AS track_color
FROM v_activities v JOIN tracks t ON t.oid = v.track_oid;

CREATE VIEW IF NOT EXISTS v_activities_people AS
SELECT v.*, p.person_oid AS person_oid
FROM v_activities v JOIN presenters p ON p.activity_oid = v.oid;

CREATE VIEW IF NOT EXISTS v_activity_topic_tags AS
SELECT v.*, t.oid AS tag_oid, t.name AS tag_name
FROM v_activities v JOIN taggings g ON g.entity_table_name = 'activities' AND g.entity_record_oid = v.oid JOIN tags t ON t.oid = g.tag_oid;

CREATE VIEW IF NOT EXISTS v_related_activities AS
SELECT activity_oid_one, activity_oid_two FROM related_activities
UNION SELECT activity_oid_two, activity_oid_one FROM related_activities;

CREATE VIEW IF NOT EXISTS v_organizations AS
SELECT o.*,
       (SELECT asset_path FROM assets WHERE entity_table_name = 'organizations' AND entity_record_oid = o.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_path,
       (SELECT asset_url FROM assets WHERE entity_table_name = 'organizations' AND entity_record_oid = o.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_url,
       (SELECT oid FROM bookmarks WHERE entity_table_name = 'organizations' AND entity_record_oid = o.oid LIMIT 1) AS bookmark_oid
FROM organizations o;

CREATE VIEW IF NOT EXISTS v_organization_category_tags AS
SELECT v.*, t.oid AS tag_oid, t.name AS tag_name
FROM v_organizations v JOIN taggings g ON g.entity_table_name = 'organizations' AND g.entity_record_oid = v.oid JOIN tags t ON t.oid = g.tag_oid;

CREATE VIEW IF NOT EXISTS v_people AS
SELECT p.*,
       (SELECT asset_path FROM assets WHERE entity_table_name = 'people' AND entity_record_oid = p.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_path,
       (SELECT asset_url FROM assets WHERE entity_table_name = 'people' AND entity_record_oid = p.oid AND asset_type = 'IMAGE_MAIN' ORDER BY sequence_number LIMIT 1) AS asset_url,
       (SELECT oid FROM bookmarks WHERE entity_table_name = 'people' AND entity_record_oid = p.oid LIMIT 1) AS bookmark_oid
FROM people p;

CREATE VIEW IF NOT EXISTS v_presenters AS
SELECT * FROM v_people WHERE oid IN (SELECT person_oid FROM presenters);

DELETE FROM schema_migrations;
INSERT INTO schema_migrations (version) VALUES (2017010100);
