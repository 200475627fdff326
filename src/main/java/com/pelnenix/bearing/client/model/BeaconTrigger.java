/*
 * Holds one synced beacon trigger record: which beacon it matches, how near, when it is active and
 * the url it acts on. The nested Type enum classifies an action url into a kind of action. Column
 * declarations add the trigger's fields to the parent's. The created, updated and last-sync dates
 * are listed as UTC columns and written through putUTC, while start_at and end_at go through
 * putEventTimeZone.
 */
package com.pelnenix.bearing.client.model;

import android.net.Uri;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {

    public enum Type {
        ACTIVITY_ACTION("ActivityAction"),
        ORGANIZATION_ACTION("OrganizationAction"),
        URL_ACTION("UrlAction"),
        NOTIFICATION_ACTION("NotificationAction"),
        UNSUPPORTED_ACTION("UnsupportedAction");

        /**
         * Text form of the action kind, returned by getValue.
         */
        String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Checks run in order: an http or https scheme means a url action even if the authority is
         * beaconNotification. The nx scheme with detail authority maps the tableName query value
         * organizations or activities; any other table name, or none, stays unsupported. Any other
         * scheme with beaconNotification authority gives a notification action, and a null uri
         * gives unsupported.
         */
        public static Type typeForUri(Uri uri) {
            Type type = UNSUPPORTED_ACTION;

            if (uri != null) {
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    type = URL_ACTION;
                } else if ("nx".equals(uri.getScheme()) && "detail".equals(uri.getAuthority())) {
                    String tableName = uri.getQueryParameter("tableName");
                    if ("organizations".equals(tableName)) {
                        type = ORGANIZATION_ACTION;
                    } else if ("activities".equals(tableName)) {
                        type = ACTIVITY_ACTION;
                    }
                } else if ("beaconNotification".equals(uri.getAuthority())) {
                    type = NOTIFICATION_ACTION;
                }
            }

            return type;
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        // Re-putting a key the parent map already has replaces its type but keeps its original
        // position, as LinkedHashMap does not reorder on re-insert.
        map.put("oid", String.class);
        map.put("name", String.class);
        map.put("proximity", String.class);
        map.put("beacon_id_uuid", String.class);
        map.put("beacon_id_major", Integer.class);
        map.put("beacon_id_minor", Integer.class);
        map.put("start_at", Date.class);
        map.put("end_at", Date.class);
        map.put("url", String.class);
        map.put("notify_when", String.class);

        map.put("created_at", Date.class);
        map.put("updated_at", Date.class);
        map.put("last_sync", Date.class);

        return map;
    }

    @Override
    public Set<String> propertyNamesForUTCDateColumns() {
        // A new set on each call; it names exactly the three columns whose setters below use
        // putUTC.
        Set<String> s = new HashSet<String>();
        s.add("created_at");
        s.add("updated_at");
        s.add("last_sync");

        return s;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }

    @Override
    public void setOid(String oid) {
        put("oid", oid);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setStartAt(Date startAt) {
        // Start and end times are stored in the event's time zone, not UTC, and are not in the UTC
        // column set.
        putEventTimeZone("start_at", startAt);
    }

    public void setEndAt(Date endAt) {
        putEventTimeZone("end_at", endAt);
    }

    public void setProximity(String proximity) {
        put("proximity", proximity);
    }

    public void setBeaconIdUuid(String beaconIdUuid) {
        put("beacon_id_uuid", beaconIdUuid);
    }

    public void setBeaconIdMajor(Integer beaconIdMajor) {
        put("beacon_id_major", beaconIdMajor);
    }

    public void setBeaconIdMinor(Integer beaconIdMinor) {
        put("beacon_id_minor", beaconIdMinor);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setNotifyWhen(String notifyWhen) {
        put("notify_when", notifyWhen);
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        // Written as UTC to match its listing in propertyNamesForUTCDateColumns; updated_at and
        // last_sync follow the same rule.
        putUTC("created_at", createdAt);
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        putUTC("updated_at", updatedAt);
    }

    @Override
    public void setLastSync(Date lastSync) {
        putUTC("last_sync", lastSync);
    }
}
