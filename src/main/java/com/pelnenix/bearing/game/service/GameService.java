/*
 * Runs queued game work in the background: each intent names an event, optionally a player and
 * credentials, and a player action name. onHandleWork fills in the event's current player when the
 * intent has none. processPlayerAction then records the action against the player's unfinished
 * progress, broadcasts and scores any achievement the action completes, and finally uploads stored
 * actions through PlayerActions when an access token is known. Malformed JSON and illegal
 * arguments are logged rather than rethrown, so a bad intent ends only its own work.
 */
package com.pelnenix.bearing.game.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;

public class GameService extends JobIntentService {
    private static final String TAG = GameService.class.getSimpleName();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService ties a job id to this class; R.id.game_service_job keeps one id for
        // every enqueue.
        enqueueWork(context, GameService.class, R.id.game_service_job, work);
    }

    /**
     * This will be called on a background thread.
     * @param intent the intent containing all the data we'll need to process the payload.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        String eventOid = intent.getStringExtra("event_oid");
        String playerUUID = intent.getStringExtra("player_uuid");
        String accessToken = intent.getStringExtra("player_access_token");
        String action = intent.getStringExtra("player_action");

        // Without an event there is nothing to look up, so the work is dropped silently.
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        // Work without a player (a screen's action) loads or makes the event's current player here,
        // off the main thread: its requests wait for answers the main thread delivers.
        if (TextUtils.isEmpty(playerUUID)) {
            Player player = Player.loadCurrentPlayer(getContentResolver(), eventOid);
            playerUUID = player != null ? player.getUUID() : null;
            accessToken = player != null ? player.getAccessToken() : null;
        }

        // If no current player could be found either, nothing is recorded and stored actions are
        // not uploaded.
        if (TextUtils.isEmpty(playerUUID)) {
            return;
        }

        try {
            this.processPlayerAction(eventOid, playerUUID, accessToken, action);
        } catch (JSONException e) {
            // Malformed Content
            CCLogger.warn(TAG, "onHandleWork", "Unable to save progress - " + e.getMessage());
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "onHandleWork", "Failed to save progress.", e);
        }
    }

    private void processPlayerAction(String eventOid, String playerUUID, String playerAccessToken, String name) throws JSONException {
        if (!TextUtils.isEmpty(name)) {
            try {
                PlayerAction action = new PlayerAction(name, eventOid, playerUUID);
                // valueOf throws IllegalArgumentException for an unknown trigger name, which the
                // catch below logs; progress is loaded before the update so its counts still show
                // the state before this action.
                List<PlayerProgress> progressList = PlayerProgress.loadUncompletedProgress(this.getContentResolver(), eventOid, playerUUID, PlayerAction.TriggerName.valueOf(action.getString("trigger_name")));
                // The action is stored only when some progress still waits on its trigger: the
                // short-circuit skips save for an empty list, and a failed save skips the progress
                // update.
                if (progressList.size() > 0 && action.save(this.getContentResolver())) {
                    new PlayerProgress().update(this.getContentResolver(), action);
                    for (PlayerProgress progress : progressList) {
                        // Counts were read before the update, so completed equal to total minus
                        // one means this action finishes the achievement; for example total 3 and
                        // completed 2 awards it now, while completed 1 does not.
                        if (progress.getCompleted() == (progress.getTotal() - 1)) {
                            this.updateScore(eventOid, this.sendAwardedAchievementBroadcast(eventOid, progress.getAchievementUid()));
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "processPlayerAction", "Failed to process player action for player = " + playerUUID + " and action = " + name, e);
            }
        }
        // Runs whether or not an action was named, so an intent carrying only identifiers still
        // uploads stored actions; without a token the upload is skipped.
        if (!TextUtils.isEmpty(playerAccessToken)) {
            PlayerActions playerActions = new PlayerActions(eventOid, playerUUID, playerAccessToken);
            playerActions.processStoredPlayerActions();
        }
    }

    /**
     * Updates {@link Player} score after an {@link Achievement} has been earned.
     *
     * @param eventOid The {@link Event}'s ID.
     * @param achievement The {@link Achievement} object.
     */
    private void updateScore(String eventOid, Achievement achievement) {
        // A null achievement comes from a failed load in sendAwardedAchievementBroadcast and adds
        // no points.
        if (achievement == null) {
            return;
        }

        // The player is loaded again here rather than passed in; if none is found, no points are
        // added.
        Player player = Player.loadCurrentPlayer(this.getContentResolver(), eventOid);
        if (player != null) {
            player.updateScore(this.getContentResolver(), achievement.getPoints());
        }
    }

    /**
     * Loads the achievement, announces it within the app through a local broadcast that carries it
     * under the achievements extra, and returns it so updateScore can add its points; when the
     * load finds nothing it returns null without broadcasting.
     */
    private Achievement sendAwardedAchievementBroadcast(String eventOid, String achievementUuid) {
        Achievement achievement = Achievement.load(this.getContentResolver(), eventOid, achievementUuid);
        if (achievement != null) {
            Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
            intent.putExtra("achievements", achievement);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        return achievement;
    }
}
