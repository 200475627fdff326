package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What earns an achievement: a player action (trigger) done a number of times (table rule_actions:
 * event_oid, achievement_uid, trigger_name, times).
 */
public class RuleAction {

    /** The rows of the rule_actions JSON array of a game, for the event. */
    public static ContentValues[] parse(String eventOid, JSONArray json) throws JSONException {
        // Makes one row per element. A missing achievement_uid, trigger_name or times throws
        // JSONException, and then no rows are returned.
        ContentValues[] ruleActions = new ContentValues[json.length()];
        for (int i = 0; i < json.length(); i++) {
            JSONObject ruleAction = json.getJSONObject(i);
            ruleActions[i] = new ContentValues(4);
            ruleActions[i].put("event_oid", eventOid);
            ruleActions[i].put("achievement_uid", ruleAction.getString("achievement_uid"));
            ruleActions[i].put("trigger_name", ruleAction.getString("trigger_name"));
            ruleActions[i].put("times", ruleAction.getInt("times"));
        }
        return ruleActions;
    }
}
