/*
 * Keeps one static in-memory snapshot of the stored player row for one event, and moves player
 * data between the local content provider and the game server. The static entry points fetch,
 * loadCurrentPlayer and clear decide which row to use: a cached row, a row from the server, or a
 * device-only row. The load, merge, update and reload paths end by re-reading the snapshot from
 * the database through loadPlayerFromDb. The uuid and anonymous token are kept encrypted in the
 * row, and SecurePlayer decrypts them on each read.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64Encoder;

/**
 * Wrapper around the player values.
 */
public class Player {
    /**
     * Row snapshot for this player, keyed by player table column names; TempPlayer reads it back
     * to insert its row.
     */
    protected ValueStore values = new ValueStore();

    /**
     * Shared monitor for sequences that write the player table and then reload the snapshot, so
     * another thread cannot change the row between the save and the reload. It is separate from
     * the class monitor that the synchronized loadCurrentPlayer takes.
     */
    public static Object playerDBLock = new Object();

    private static final String TAG = "Player";

    /**
     * The current player, replaced as a whole by loadPlayerFromDb and set to null by
     * resetCurrentPlayer; it holds at most one event's player at a time.
     */
    private static Player player;

    /**
     * Converts one server player object into a row. The uuid and anonymous token are encrypted
     * before storage, and if encryption fails a null is stored. A missing rank becomes -1, a
     * missing score becomes 0, and is_local is false because the data came from the server. The
     * three flags are required: getBoolean throws JSONException if one is absent.
     */
    public static ContentValues parse(JSONObject json) throws JSONException {
        SecurePlayer securePlayer = new SecurePlayer();

        ContentValues values = new ContentValues(8);

        values.put("event_oid", json.isNull("event_oid") ? null : json.getString("event_oid"));
        values.put("uuid", json.isNull("uuid") ? null : securePlayer.encrypt("uuid", json.getString("uuid")));
        values.put("anonymous_access_token",
                json.isNull("anonymous_access_token") ? null : securePlayer.encrypt("anonymous_access_token", json.getString("anonymous_access_token")));
        values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
        values.put("score", json.isNull("score") ? 0 : json.getInt("score"));
        values.put("player_visible", json.getBoolean("player_visible"));
        values.put("visible", json.getBoolean("visible"));
        values.put("game_opt_out", json.getBoolean("game_opt_out"));
        values.put("is_local", false);

        return values;
    }

    public Player(ContentValues values) {
        this.values.setValues(values);
    }

    /**
     * Moves an anonymous player onto a registered account. It needs the registered token and this
     * player's stored anonymous token; if either is missing it returns null without touching
     * storage.
     */
    public Player merge(ContentResolver resolver, String accessToken, String eventOid) {
        if (TextUtils.isEmpty(accessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
            return null;
        }

        String anonymousAccessToken = getAnonymousAccessToken();
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
            return null;
        }

        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            payload.put("anonymous_access_token", anonymousAccessToken);
            data.put("player", payload);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
        }

        // The settings are read before clearCurrentPlayer deletes the row and nulls the snapshot,
        // so they can be applied again to the merged player.
        boolean isVisible = isVisible();
        boolean isOptedOut = isOptedOut();
        // From here the old row and its progress are gone, so if the server request below throws
        // or its save fails, the snapshot stays null and this method returns null.
        clearCurrentPlayer(resolver);

        try {
            // The request sends the registered token in the Access-Token header and the anonymous
            // token in the body under player.
            PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, data);
            synchronized (playerDBLock) {
                // Save the merged player to the local data.
                if (playerJSON.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);

                    // If the player merged successfully and there is a pending player setting to update, update it.
                    if (getCurrentPlayer() != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid)) {
                        // Settings that update stored only locally after a failed server call are
                        // pushed now, using the values captured before the clear.
                        getCurrentPlayer().update(resolver, isVisible, isOptedOut);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "merge", "Failed to merge player.", e);
        }

        return getCurrentPlayer();
    }

    /**
     * Fetches a player for the event from the server and caches it when the save succeeds; a
     * failure leaves the snapshot as it was.
     */
    private static void loadAnonymousPlayer(ContentResolver resolver, String eventOid) {
        try {
            PlayerJSON playerJSON = new PlayerJSON(eventOid);
            synchronized (playerDBLock) {
                if (playerJSON.save(resolver))
                    loadPlayerFromDb(resolver, eventOid);
            }
        }
        catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "loadAnonymousPlayer", "Failed to load remote player.", e);
        }
    }

    /**
     * Last fallback: TempPlayer inserts a device-only row with a random uuid and seeds its
     * progress. The snapshot is reloaded only if both the insert and the seeding succeed.
     */
    private static void createLocalPlayer(ContentResolver resolver, String eventOid) {
        try {
            TempPlayer tempPlayer = new TempPlayer(eventOid);
            synchronized (playerDBLock) {
                if (tempPlayer.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        }
        catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "createLocalPlayer", "Failed to create local player.", e);
        }
    }

    /**
     * Promotes the current local player to a server player by building PlayerJSON from it. Any
     * exception, not just IllegalArgumentException, is logged and dropped, so the local player
     * stays in place.
     */
    private static void createRemotePlayer(ContentResolver resolver, String eventOid) {
        try
        {
            PlayerJSON playerJSON = new PlayerJSON(Player.getCurrentPlayer());
            synchronized (playerDBLock) {
                if (playerJSON.save(resolver)) {
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "createRemotePlayer", "Failed to create remote player.", e);
        }
    }

    /**
     * The fallbacks run in order, and each later step runs only while the earlier ones left no
     * usable player. Example: on a first launch offline with no row, the db read gives null, the
     * server step fails and a TempPlayer is created; on the next launch online, that local row is
     * read and promotion to a remote player is tried. The method is synchronized on the class, so
     * concurrent callers do not both create a player through this path.
     */
    public static synchronized Player loadCurrentPlayer(ContentResolver resolver, String eventOid) {
        // Load game settings.
        loadGameSettings(resolver, eventOid);

        // Load 'cached' player values from the local database into memory.
        if (getCurrentPlayer() == null || !eventOid.equals(getCurrentPlayer().getEventOid())) {
            loadPlayerFromDb(resolver, eventOid);
        }

        // If this is a temp player and we are online, create a new remote player.
        if (getCurrentPlayer() != null && getCurrentPlayer().isLocal()) {
            if (NetworkAvailabilityCheck.isOnline()) {
                createRemotePlayer(resolver, eventOid);
            }
        }

        // If we still don't have a player, load the player from the server.
        if (getCurrentPlayer() == null) {
            loadAnonymousPlayer(resolver, eventOid);
        }

        // If we still don't have a player, create a local player.
        if (getCurrentPlayer() == null) {
            createLocalPlayer(resolver, eventOid);
        }

        return getCurrentPlayer();
    }

    /**
     * Downloads and stores the event's game settings only when they are not stored yet and the
     * opened event supplies a settings URL. Failures are logged and do not stop the player load.
     */
    private static void loadGameSettings(ContentResolver resolver, String eventOid) {
        GameJSON game  = new GameJSON();
        if (!game.isDownloaded(eventOid, resolver))
        {
            String gameSettingsUrl = new OpenedEvent().getGameSettingsUrl();
            if(!TextUtils.isEmpty(gameSettingsUrl)) {
                try {
                    game = new GameJSON(gameSettingsUrl);
                    game.save(resolver);
                } catch (IllegalArgumentException e) {
                    CCLogger.warn(TAG, "loadGameSettings", "Unable to load game settings - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the player from the local database into memory.
     */
    private static void loadPlayerFromDb(ContentResolver resolver, String eventOid) {
        // Selects the event's player row; only the first matching row is used.
        Cursor cursor = resolver.query(
                GameContentProvider.getUri("player"),
                new String[] {"event_oid", "uuid",
                        "anonymous_access_token", "rank",
                        "score", "player_visible",
                        "visible", "game_opt_out",
                        "is_local"},
                "event_oid = ?",
                new String[] {eventOid}, null);

        try {
            // When there is no row the snapshot is cleared, so callers check getCurrentPlayer for
            // null to detect a missing player.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(7);

                // Each column is copied as a string, rank, score and the flags included; the typed
                // getters depend on ContentValues converting these values when they are read.
                DatabaseUtils.cursorStringToContentValues(cursor, "event_oid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "uuid", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "anonymous_access_token", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "rank", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "score", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "player_visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "visible", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "game_opt_out", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "is_local", values);

                player = new Player(values);
            }
            else
                player = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Deletes the event's player row; deleting zero rows is only logged, not treated as an error.
     */
    static void clearPlayer(ContentResolver resolver, String eventOid) {
        int rows = resolver.delete(
                GameContentProvider.getUri("player"),
                "event_oid = ?",
                new String[] {eventOid});

        if (rows < 1)
            CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
    }

    /**
     * Deletes every progress row of the event, whatever player uuid it carries.
     */
    static void clearPlayerProgress(ContentResolver resolver, String eventOid) {
        int rows = resolver.delete(
                GameContentProvider.getUri("player_progress"),
                "event_oid = ?",
                new String[] {eventOid});

        if (rows < 1)
            CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
    }

    /**
     * Deletes the stored row and progress of the current player's event, or of the currently
     * opened event when no player or event id is cached, then drops the snapshot.
     */
    public static void clearCurrentPlayer(ContentResolver resolver) {
        String eventOid = null;
        if (player == null || TextUtils.isEmpty(player.getEventOid()))
            eventOid = new OpenedEvent().getOid();
        else
            eventOid = player.getEventOid();

        clearPlayer(resolver, eventOid);
        clearPlayerProgress(resolver, eventOid);

        resetCurrentPlayer();
    }

    public static void resetCurrentPlayer() {

        player = null;
    }

    /**
     * Downloads this player's data again using its uuid and the active token (the registered
     * user's first, otherwise the anonymous one), then re-reads the snapshot. With no token it
     * only logs and returns the current snapshot unchanged.
     */
    public Player reloadPlayer(ContentResolver resolver, String eventOid) {
        String accessToken = getAccessToken();

        if (TextUtils.isEmpty(accessToken))
            CCLogger.warn(TAG, "reloadPlayer", "Could not reload progress - accessToken = " + accessToken);
        else {
            try {
                PlayerJSON player = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, getUUID());
                synchronized (playerDBLock) {
                    if (player.save(resolver))
                        loadPlayerFromDb(resolver, eventOid);
                }
            }
            catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "reloadPlayer", "Failed to reload player.", e);
            }
        }

        return getCurrentPlayer();
    }

    /**
     * Deletes the event's stored player and progress; the current player is forgotten when it is
     * the event's.
     */
    public static void clear(String eventOid) {
        // The two deletes are grouped under playerDBLock. The snapshot reset happens outside the
        // lock and only when the snapshot belongs to this event, so clearing another event keeps
        // the current player.
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        synchronized (playerDBLock) {
            clearPlayer(resolver, eventOid);
            clearPlayerProgress(resolver, eventOid);
        }
        if (player != null && eventOid != null && eventOid.equals(player.getEventOid())) {
            resetCurrentPlayer();
        }
    }

    /**
     * Loads the event's player (from the device, else the server, else a local one) and, with
     * reload, fetches its progress from the server again. Blocks: call it off the main thread.
     */
    public static Player fetch(String eventOid, boolean reload) {
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        Player current = loadCurrentPlayer(resolver, eventOid);
        // Local players have no server copy to reload; Boolean.TRUE.equals also treats a missing
        // is_local flag as not local.
        if (reload && current != null && !Boolean.TRUE.equals(current.isLocal())) {
            current = current.reloadPlayer(resolver, eventOid);
        }
        return current;
    }

    public static Player getCurrentPlayer() {

        return player;
    }

    /**
     * Sends visibility and opt-out to the server first; a player without an event id is ignored.
     */
    public void update(ContentResolver resolver, boolean isVisible, boolean isOptedOut) {
        String eventOid = getEventOid();
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        // Stays false on any failure so the local fallback below runs.
        boolean isUpdated = false;

        try {
            PlayerJSON player = new PlayerJSON(getHeadersWithAccessToken(getAccessToken()), eventOid, getUUID(), isVisible, isOptedOut);
            synchronized (playerDBLock) {
                isUpdated = player.save(resolver);
                if (isUpdated) {
                    // A successful server write clears the pending flag that merge checks.
                    PreferencesHelper.setPlayerSettingsUpdated(eventOid, false);
                    loadPlayerFromDb(resolver, eventOid);
               }
            }
        }
        catch (JSONException e) {
            CCLogger.warn(TAG, "update", "Failed to update player - " + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "update", "Failed to update player.", e);
        }

        if (!isUpdated) {
            // Since the update to the player API failed, we will set the database fields to the appropriate values and note
            // that they will need to be posted to the game service when the USER registers and merges their player.
            synchronized (playerDBLock) {
                // updateSettings returns 0 when nothing changed, so unchanged settings never mark
                // work as pending.
                int rows = updateSettings(resolver, eventOid, isVisible, isOptedOut);
                if (rows > 0) {
                    PreferencesHelper.setPlayerSettingsUpdated(eventOid, true);
                    loadPlayerFromDb(resolver, eventOid);
                }
            }
        }
    }

    /**
     * Adds points to the cached score and writes the sum, matching the row by its stored,
     * still-encrypted uuid text. Example: a cached score of 40 plus 15 points writes 55. The
     * database value is not read first, so the total is only correct if the snapshot is current.
     */
    public void updateScore(ContentResolver resolver, int pointsToAdd) {
        ContentValues values = new ContentValues(1);
        values.put("score", pointsToAdd + getScore());
        resolver.update(GameContentProvider.getUpdateUri("player"), values, "uuid = ?", new String[] {this.values.getAsString("uuid")} );
        loadPlayerFromDb(resolver, getEventOid());
    }

    public String getEventOid() {

        return this.values.getAsString("event_oid");
    }

    /**
     * Stored encrypted and decrypted on every call; returns null when nothing is stored or when
     * decryption fails.
     */
    public String getUUID() {
        String value = this.values.getAsString("uuid");

        if (TextUtils.isEmpty(value))
            return null;

        return new SecurePlayer().decrypt("uuid", value);
    }

    /**
     * A signed-in user's token takes precedence over this player's anonymous token.
     */
    public String getAccessToken() {
        if (AuthenticationHelper.isAuthenticated()) {
            return User.getInstance().getAccessToken();
        }
        return getAnonymousAccessToken();
    }

    /**
     * Follows the same decrypt-on-read rule as getUUID, applied to the anonymous token.
     */
    public String getAnonymousAccessToken() {
        String value = this.values.getAsString("anonymous_access_token");

        if (TextUtils.isEmpty(value))
            return null;

        return new SecurePlayer().decrypt("anonymous_access_token", value);
    }

    public Integer getRank() {
        return this.values.getAsInteger("rank");
    }

    public Integer getScore() {
        return this.values.getAsInteger("score");
    }

    public Boolean isVisible() {
        return this.values.getAsBoolean("player_visible");
    }

    /**
     * Only parse sets visible, from server data, while player_visible is the player's own setting
     * that update writes.
     */
    public Boolean isVisibleOnLeaderboard() {
        return this.values.getAsBoolean("visible");
    }

    public Boolean isOptedOut() {
        return this.values.getAsBoolean("game_opt_out");
    }

    public Boolean isLocal() {
        return this.values.getAsBoolean("is_local");
    }

    /**
     * Writes both settings when either one differs from the snapshot. Example: with a snapshot of
     * visible true and opted out false, new values true and true cause one update; new values
     * equal to the snapshot return 0 without a write.
     */
    private int updateSettings(ContentResolver resolver, String eventOid, boolean newIsVisible, boolean newIsOptedOut) {
        int rows = 0;
        boolean oldIsVisible = isVisible();
        boolean oldIsOptedOut = isOptedOut();

        // Only update the stored settings if they changed.
        if (oldIsVisible != newIsVisible || oldIsOptedOut != newIsOptedOut) {
            ContentValues values = new ContentValues(2);
            values.put("player_visible", newIsVisible);
            values.put("game_opt_out", newIsOptedOut);

            rows = resolver.update(
                    GameContentProvider.getUri("player"),
                    values,
                    "event_oid = ?", new String[] {eventOid});
        }

        return rows;
    }

    /**
     * Creates a header map with the access token included.
     *
     * @param accessToken
     *            the access token.
     *
     * @return the headers map.
     */
    private Map<String, String> getHeadersWithAccessToken(String accessToken)
    {
        // Copies the shared PlayerJSON header map, so adding Access-Token does not change it for
        // other requests.
        Map<String, String> headers = new HashMap<String, String>(PlayerJSON.HEADERS);
        headers.put("Access-Token", accessToken);
        return headers;
    }

    /**
     * Per-column encryption for the player table, built on SecureKey's cipher setup; values are
     * stored as Base64 text.
     */
    public static class SecurePlayer extends SecureKey {
        /**
         * Generate the key that will be used for the cipher.
         */
        protected byte[] generateKey(String eventOid) throws UnsupportedEncodingException, NoSuchAlgorithmException {
            // The key is kept in preferences for each argument value: the first call derives and
            // stores it, and later calls reuse it, so rows encrypted earlier stay readable.
            byte[] key = PreferencesHelper.getPlayerKey(eventOid);

            if (key == null) {
                key = getEncodedKey(eventOid);
                PreferencesHelper.setPlayerKey(eventOid, key);
            }
            return key;
        }

        protected String getTableName() {
            return "player";
        }

        /**
         * Encodes the text as UTF-8, encrypts it and Base64-encodes the result. It returns null
         * when no cipher is available or any step throws, and parse and TempPlayer then store that
         * null.
         */
        public String encrypt(String columnName, String unencryptedString) {
            String encryptedString = null;

            try {
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, columnName);
                if (cipher != null) {
                    byte[] plainTextBytes = unencryptedString.getBytes("UTF-8");
                    byte[] buf = cipher.doFinal(plainTextBytes);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    new Base64Encoder().encode(buf, 0, buf.length, stream);
                    encryptedString = stream.toString();
                } else {
                    CCLogger.warn(TAG, "encrypt", "Unable to encrypt value due to invalid cipher.");
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "encrypt", "Unable to encrypt value due to unexpected error.", e);
            }

            return encryptedString;
        }

        /**
         * Reverses encrypt: it Base64-decodes the text, decrypts it and builds a String. It
         * returns null on a missing cipher or any error, and getUUID and getAnonymousAccessToken
         * pass that null on to their callers.
         */
        public String decrypt(String columnName, String encryptedString) {
            String decryptedString = null;

            try {
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE, columnName);
                if (cipher != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    new Base64Encoder().decode(encryptedString, stream);
                    byte[] secret = stream.toByteArray();
                    byte[] plainTextBytes = cipher.doFinal(secret);
                    decryptedString = new String(plainTextBytes);
                } else {
                    CCLogger.warn(TAG, "decrypt", "Unable to decrypt value due to invalid cipher.");
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);
            }

            return decryptedString;
        }
    }
}
