package com.pelnenix.bearing.game;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;

/**
 * The game as a screen sees it: whether the selected event plays it, and whether the screen still
 * has to register its player action (once per screen, not again after a restore).
 */
public class GameState implements Parcelable {
    /**
     * A new screen starts at true; the parcel keeps a cleared flag across a restore, so the action
     * is not registered twice.
     */
    private boolean registerPlayerAction = true;

    public GameState() {
    }

    protected GameState(Parcel in) {
        // Must read exactly what writeToParcel writes, in the same order.
        registerPlayerAction = in.readByte() != 0;
    }

    /**
     * True when the app and the selected event have the game feature and the event's game settings
     * (game_info) say the game is on.
     */
    public boolean isGameEnabled() {
        // With no selected event there is no game.
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null || !ApplicationSettings.isFeatureEnabled("game") || !Event.isFeatureEnabled(Event.Feature.GAME)) {
            return false;
        }
        // This is a synchronous content provider query, run on every call.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(GameContentProvider.getUri("game_info"),
                new String[]{"enabled"}, "event_oid = ?", new String[]{eventOid}, null);
        try {
            // A null cursor, or no game_info row for the event, counts as off.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean shouldRegisterPlayerAction() {
        return registerPlayerAction;
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction) {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A single byte: 1 for true, 0 for false.
        out.writeByte((byte) (registerPlayerAction ? 1 : 0));
    }

    public static final Parcelable.Creator<GameState> CREATOR = new Parcelable.Creator<GameState>() {
        public GameState createFromParcel(Parcel in) {
            return new GameState(in);
        }

        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };
}
