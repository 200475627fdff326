/*
 * Uploads player actions kept in the content provider and removes them once the server accepts
 * them. The instance itself is the list of actions: processStoredPlayerActions refills it from the
 * stored rows for one event and player, posts them together in one request, and deletes those rows
 * on success. A class-wide lock serializes this read, post and delete cycle across instances, so
 * concurrent workers do not post the same rows at once.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.json.PlayerActionJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class PlayerActions extends ArrayList<PlayerAction> {
    private static final String TAG = PlayerActions.class.getSimpleName();
    /**
     * Static, so every instance, across all players and events, shares this one lock.
     */
    private static Lock lock = new ReentrantLock();

    private String eventOid;
    private String playerUUID;
    private String playerAccessToken;

    public PlayerActions(String eventOid, String playerUUID, String playerAccessToken) {
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
        this.playerAccessToken = playerAccessToken;
    }

    public void processStoredPlayerActions() {
        // When offline, or when any identifier or the token is missing, the call returns without
        // reading or sending anything.
        if (!NetworkAvailabilityCheck.isOnline()
                || TextUtils.isEmpty(this.eventOid)
                || TextUtils.isEmpty(this.playerUUID)
                || TextUtils.isEmpty(this.playerAccessToken)) {
            return;
        }

        // lock to avoid concurrency issues
        lock.lock();
        try {
            this.addStoredPlayerActions();
            this.postPlayerActions();
        } finally {
            lock.unlock();
        }
    }

    private void addStoredPlayerActions() {
        // Clearing first keeps a repeated call from adding the same rows twice.
        this.clear();
        Cursor c = ApplicationDelegate.getContext().getContentResolver().query(GameContentProvider.getUri("player_actions"), new String[] {
                "uuid",
                "trigger_name",
                "triggered_at",
        }, "event_oid = ? AND player_uuid = ?", new String[] {
                this.eventOid,
                this.playerUUID,
        }, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // Each row becomes one action built from its uuid, trigger name and trigger
                    // time, all copied as strings.
                    ContentValues values = new ContentValues(3);
                    DatabaseUtils.cursorStringToContentValues(c, "uuid", values);
                    DatabaseUtils.cursorStringToContentValues(c, "trigger_name", values);
                    DatabaseUtils.cursorStringToContentValues(c, "triggered_at", values);
                    this.add(new PlayerAction(values));
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            // A row that fails to parse ends the loop; actions read before it stay in the list and
            // are still posted.
            CCLogger.warn(TAG, "addStoredPlayerActions", "Unable to add queued player actions - " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void postPlayerActions() {
        // An empty list sends no request and deletes nothing.
        if (this.size() > 0) {
            // The token goes into PlayerActionJSON's class-wide header map before the request
            // object is built.
            PlayerActionJSON.HEADERS.put("Access-Token", this.playerAccessToken);
            PlayerActionJSON playerActionJSON = new PlayerActionJSON(this.eventOid, this.playerUUID, this);
            if (playerActionJSON.wasRequestSuccessful()) {
                // After a successful post every stored row for this event and player is deleted;
                // on failure the rows stay so the next call can retry them.
                ApplicationDelegate.getContext().getContentResolver().delete(GameContentProvider.getUri("player_actions"), "event_oid = ? AND player_uuid = ?", new String[] {
                        this.eventOid,
                        this.playerUUID,
                    });
            }
        }
    }
}
