package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Something a player did that may count toward an achievement: the JSON the game server takes
 * (uuid, trigger_name, triggered_at), kept in player_actions until it is posted.
 */
public class PlayerAction extends JSONObject {

    /** The actions the game counts; the name is the trigger_name. */
    public enum TriggerName {
        ADD_SESSION,
        SEND_MESSAGE,
        VIEW_ORG_DETAIL,
        VIEW_SCHEDULE,
        VIEW_SESSION_DETAIL,
        VIEW_SPEAKER_DETAIL,
        VIEW_SPONSOR_DETAIL,
        VIEW_YOUR_PROFILE
    }

    private String eventOid;
    /**
     * Both fields stay null for an action rebuilt from ContentValues.
     */
    private String playerUUID;

    /** A new action of the trigger, done now, with a new uuid. */
    public PlayerAction(String triggerName, String eventOid, String playerUUID) throws JSONException {
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        put("uuid", UUID.randomUUID().toString());
        put("trigger_name", triggerName);
        // Second precision, formatted in UTC so the literal Z holds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        put("triggered_at", format.format(new Date()));
    }

    /** A stored action (uuid, trigger_name, triggered_at). */
    public PlayerAction(ContentValues values) throws JSONException {
        // Every column becomes a string field, whatever type it was stored as.
        for (String key : values.keySet()) {
            put(key, values.getAsString(key));
        }
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getPlayerUUID() {
        return playerUUID;
    }

    /** Keeps the action in player_actions until it is posted. Returns true when it was stored. */
    public boolean save(ContentResolver resolver) {
        ContentValues values = new ContentValues(5);
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUUID);
        values.put("uuid", optString("uuid"));
        values.put("trigger_name", optString("trigger_name"));
        values.put("triggered_at", optString("triggered_at"));
        // insert returns null when the provider stored nothing.
        Uri uri = resolver.insert(GameContentProvider.getUri("player_actions"), values);
        return uri != null;
    }
}
