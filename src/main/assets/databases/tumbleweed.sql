-- The app database, tumbleweed.sqlite3. The build turns this file into
-- assets/databases/tumbleweed.sqlite3, which DatabaseManager copies into place.
-- Every table of a SyncObject model has the common columns pk, oid, created_at,
-- updated_at, updated_by and last_sync.

CREATE TABLE app_settings (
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

CREATE TABLE events (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  name varchar(255),
  short_name varchar(255),
  description text,
  locality varchar(255),
  start_date datetime,
  end_date datetime,
  time_zone varchar(255),
  published boolean,
  preview boolean,
  is_private boolean,
  is_hidden boolean,
  is_downloaded boolean DEFAULT ('f'),
  event_secret varchar(255),
  features text,
  icon_url varchar(255),
  event_thumb_url varchar(255),
  directory_info_url varchar(255),
  sync_url varchar(255),
  big_sync_url varchar(255),
  changes_url varchar(255),
  deletions_url varchar(255),
  database_url varchar(255),
  game_settings_url varchar(255),
  default_home varchar(255),
  content_mode varchar(255),
  event_json text
);

CREATE TABLE users (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid varchar(255) NOT NULL UNIQUE,
  created_at datetime,
  updated_at datetime,
  updated_by varchar(255),
  last_sync datetime,
  event_oid varchar(255),
  access_token varchar(255),
  user_json text,
  last_user_json text,
  associated_events text,
  ident varchar(255)
);

PRAGMA user_version = 118;
