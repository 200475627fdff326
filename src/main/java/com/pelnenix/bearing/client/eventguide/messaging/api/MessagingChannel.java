package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing a chat channel
 */
public class MessagingChannel {
    private static final String TAG = MessagingChannel.class.getSimpleName();
    private JSONObject data;

    /* package */ final List<MessagingUser> users = new ArrayList<>();
    /* package */ String name;
    /* package */ String eventOid;

    public MessagingChannel(String name, String eventOid, List<MessagingUser> users) {
        this.name = name;
        this.eventOid = eventOid;
        if (users != null) {
            this.users.addAll(users);
        }
    }

    public MessagingChannel(JSONObject results) {
        buildChannelFromResult(results);
    }

    /**
     * Accepts either a bare channel object or one wrapped under "results"; the unwrapped object is
     * what getData returns and what gets written to the channels file. If "users" is missing,
     * parsing stops after name and eventOid are set and users stays empty.
     */
    private void buildChannelFromResult(JSONObject results) {
        try {
            data = results;

            if (results.has("results")) {
                data = results.getJSONObject("results");
            }

            // Depending on where this json came from, the field containing the channel name will either be "channel_oid" or "oid".
            if (data.has("channel_oid")) {
                name = data.getString("channel_oid");
            } else if (data.has("oid")) {
                name = data.getString("oid");
            }

            if (data.has("event_oid")) {
                eventOid = data.getString("event_oid");
            }

            JSONArray usersJson = data.getJSONArray("users");

            for (int i = 0; i < usersJson.length(); i++) {
                JSONObject userJson = usersJson.getJSONObject(i);

                if (userJson != null) {
                    MessagingUser user = new MessagingUser(userJson);
                    users.add(user);
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildChannelFromResults", "Unable to build channel, result = " + results, e);
        }
    }

    public String getName() {
        return name;
    }

    public List<MessagingUser> getUsers() {
        return users;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * oid must not be null. Only the first user with a matching oid is checked, and the result is
     * true only if that user's status is BLOCKING.
     */
    public boolean isBlockedBy(String oid) {

        for (MessagingUser user : users) {
            if (oid.equals(user.getOid())) {
                return user.getStatus().equals(MessagingUser.Status.BLOCKING);
            }
        }
        return false;
    }

    // This method returns the oid of the other user in this channel
    public String getOtherOid(String myOid) {
        // For users [A, B] and myOid A this returns B. For [B, C] it returns null because A is
        // absent. With more than one other user, the last one in list order wins.
        String otherOid = null;
        boolean foundMyOid = false;

        if (users != null && myOid != null) {
            for (MessagingUser user : users) {
                String oid = user.getOid();
                // We need to compare each oid with my oid so we can retrieve the other oid in the channel
                if (oid != null) {
                    if (oid.equals(myOid)) {
                        foundMyOid = true;
                    } else {
                        otherOid = oid;
                    }
                }
            }
        }

        // we only want to return the other oid if we found my oid in this channel.
        if (foundMyOid) {
            return otherOid;
        }

        return null;
    }

    @Override
    public String toString() {
        return super.toString() +
                "{ name = " + name + ", eventOid = " + eventOid + ", users = " + users + " }";
    }
}
