/*
 * Tracks per-player achievement progress rows, each counting completed actions toward a total for
 * one trigger. save seeds a device-only player's rows from the event's rule_actions, update
 * advances the open rows that match an action's trigger, and loadUncompletedProgress reads the
 * rows still open for a trigger. A row is open while completed is below total, and the reads and
 * updates of player_progress repeat that condition so finished rows are left alone.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the player progress values.
 */
public class PlayerProgress {
    public static final String TAG = "PlayerProgress";

    private ValueStore values = new ValueStore();
    
	public PlayerProgress () {
	    
	    super();
	}

	public PlayerProgress(ContentValues values) {
		
		this.values.setValues(values);
	}

	/**
	 * Builds a row from a server progress object; the event and player come from the caller, not
	 * from the JSON. total and completed are required, so a missing one throws JSONException.
	 */
	public static ContentValues parse(String eventOid, String playerUUID, JSONObject json) throws JSONException {
		
		ContentValues values = new ContentValues(6);
		
		values.put("event_oid", eventOid);
		values.put("player_uuid", playerUUID);
		values.put("achievement_uid", json.isNull("achievement_uid") ? null: json.getString("achievement_uid"));
		values.put("trigger_name", json.isNull("trigger_name") ? null: json.getString("trigger_name"));
		values.put("total", json.getInt("total"));
		values.put("completed", json.getInt("completed"));		
				
		return values;
	}

    /**
     * Returns only the rows with completed below total for this event, player and trigger,
     * matching the trigger by its enum name. When none match it returns an empty list, not null.
     */
    public static List<PlayerProgress> loadUncompletedProgress(ContentResolver resolver, String eventOid, String playerUUID, PlayerAction.TriggerName triggerName) {
    
        Cursor cursor = resolver.query(GameContentProvider.getUri("player_progress"), 
                new String[]{"achievement_uid", "trigger_name", "completed", "total"},
                "event_oid = ? and player_uuid = ? and trigger_name = ? and completed < total",
                new String[] {eventOid, playerUUID, triggerName.name()}, null);

        List<PlayerProgress> progressList = new ArrayList<PlayerProgress>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues(6);
                    
                    // The event and player columns are not selected, so they are filled from the
                    // arguments to keep each object a full row.
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUUID);
                    DatabaseUtils.cursorStringToContentValues(cursor, "achievement_uid", values);
                    DatabaseUtils.cursorStringToContentValues(cursor, "trigger_name", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "completed", values);
                    DatabaseUtils.cursorIntToContentValues(cursor, "total", values);
                    
                    progressList.add(new PlayerProgress(values));
                    
                } while (cursor.moveToNext());
            }
        } finally {
            
            if (cursor != null) {
                cursor.close();
            }
        }

        return progressList;
    }
    
    public String getAchievementUid() {
        
        return this.values.getAsString("achievement_uid");
    }

    /**
     * Unboxes the stored value, so the row must contain completed.
     */
    public int getCompleted() {
        
        return this.values.getAsInteger("completed");
    }

    public int getTotal() {
        
        return this.values.getAsInteger("total");
    }
    
    /**
     * Reads the open rows matching the trigger and writes each row its own completed+1,
     * going from the highest count down so no row is raised twice.
     */
    public void update(ContentResolver resolver, PlayerAction playerAction) {
        try {
            // The order of args matches the placeholders of both the query and the update below.
            String[] args = {playerAction.getString("trigger_name"), playerAction.getEventOid(), playerAction.getPlayerUUID()};
            
            Cursor cursor = null;
            try {
                cursor = resolver.query(GameContentProvider.getUpdateUri("player_progress"),
                        null,
                        "trigger_name = ? AND event_oid = ? AND player_uuid = ? AND completed < total",
                        args,
                        "completed DESC");

                int completed = 0;

                if (cursor != null && cursor.moveToFirst()) {
                    int previous = 0;
                    do {
                        completed = cursor.getInt(cursor.getColumnIndex("completed"));
                        if (!cursor.isFirst() && completed == previous) {
                            // Inside a do-while, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            continue;
                        }
                        previous = completed;
                        ContentValues values = new ContentValues(1);
                        values.put("completed", completed+1);
                        // Updates every row at this count in one statement, and because only rows
                        // with completed below total match, completed+1 never goes past total.
                        resolver.update(GameContentProvider.getUpdateUri("player_progress"),
                                values,
                                "trigger_name = ? AND event_oid = ? AND player_uuid = ? AND completed = ? AND completed < total",
                                new String[] {args[0], args[1], args[2], String.valueOf(completed)});
                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "update",
                    "Unable to update player progress for action " + playerAction + " - " + e.getMessage());
        }
    }
    
    /**
     * Seeds progress for a device-only player: one row for each rule_actions entry of the player's
     * event, with total taken from the rule's times and completed set to 0, all inserted in one
     * bulkInsert. player_uuid holds the decrypted uuid, while the player row stores it encrypted.
     * It returns false for a non-local player, a missing event id or uuid, or an event with no
     * rules.
     */
    public boolean save(ContentResolver resolver, Player player) {

        // Hard fail if player isn't local
        if (!player.isLocal())
            return false;

        // Hard fail on null, empty
        if (TextUtils.isEmpty(player.getEventOid()))
            return false;

        if (TextUtils.isEmpty(player.getUUID()))
            return false;

        boolean success = false;

        Cursor cursor = null;

        try {

            cursor =
                    resolver.query(
                            GameContentProvider.getUri("rule_actions"),
                            null,
                            "event_oid = ?",
                            new String[] { player.getEventOid() },
                            null);

            if (cursor != null && cursor.moveToFirst()) {
              // Sized to the row count and filled by cursor position, so each slot gets exactly
              // one row.
              ContentValues[] values = new ContentValues[cursor.getCount()];

                do {

                    ContentValues value = new ContentValues(6);

                    DatabaseUtils.cursorStringToContentValues(
                            cursor, "event_oid",
                            value, "event_oid");

                    DatabaseUtils.cursorStringToContentValues(
                            cursor, "achievement_uid",
                            value, "achievement_uid");

                    DatabaseUtils.cursorStringToContentValues(
                            cursor, "trigger_name",
                            value, "trigger_name");

                    DatabaseUtils.cursorStringToContentValues(
                            cursor, "times",
                            value, "total");

                    value.put("player_uuid", player.getUUID());

                    value.put("completed", 0);

                    values[cursor.getPosition()] = value;

                } while (cursor.moveToNext());

                // Success means at least one row was inserted.
                success =
                        resolver.bulkInsert(
                                GameContentProvider.getUri("player_progress"),
                                values) > 0;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return success;
    }
}
