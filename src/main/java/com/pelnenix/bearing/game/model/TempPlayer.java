/*
 * Builds a device-only player for an event and stores it together with its starting progress rows.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.UUID;

/**
 * Creates a temporary player.
 */
public class TempPlayer extends Player {


    /**
     * Gives a fresh random uuid, encrypted like server uuids, no anonymous token, rank -1, score
     * 0, visible to others, not opted out, and is_local true so that loadCurrentPlayer later tries
     * to promote it.
     */
    private static ContentValues getValues(String eventOid) {

        Player.SecurePlayer securePlayer = new Player.SecurePlayer();

        ContentValues values = new ContentValues(8);

        values.put("event_oid", eventOid);
        values.put("uuid", securePlayer.encrypt("uuid", UUID.randomUUID().toString()));
        values.putNull("anonymous_access_token");
        values.put("rank", -1);
        values.put("score", 0);
        values.put("player_visible", true);
        values.put("game_opt_out", false);
        values.put("is_local", true);

        return values;
    }

    public TempPlayer(String eventOid) {

        super(getValues(eventOid));
    }
    
    /**
     * Inserts the row and then seeds progress, returning true only when the progress rows were
     * inserted too. createLocalPlayer catches the IllegalArgumentException thrown for a null
     * resolver.
     */
    public boolean save(ContentResolver resolver) {

        if (resolver == null)
            throw new IllegalArgumentException();

        boolean success = false;

        Uri uri =
                resolver.insert(
                        GameContentProvider.getUri("player"),
                        this.values.getValues());

        if (uri != Uri.EMPTY) {
            PlayerProgress progress = new PlayerProgress();
            success = progress.save(resolver, this);
        }

        return success;
    }
}
