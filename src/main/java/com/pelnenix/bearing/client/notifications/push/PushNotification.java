/*
 * Holds a push message and its creation time. It converts them to and from a JSON string so the
 * pair can be stored as text, with the time kept as epoch milliseconds.
 */
package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.util.CCLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification
{
    /**
     * These keys are shared by the JSON constructor and toString, so renaming either one stops
     * stored text written under the old key from being read.
     */
    private static String MSG_KEY = "msg";
    private static String CREATE_KEY = "create";

    private String msg;
    private Date created;

    private static final String TAG = "PushNotification";

    public PushNotification(String msg, Date created)
    {
        this.msg = msg;
        this.created = created;
    }

    public PushNotification(String json)
    {
        try
        {
            // On a JSONException the error is only logged, so a field read before the failure
            // keeps its value and the rest stay null; for example, a valid msg with no create
            // leaves created null.
            JSONObject jsonObject = new JSONObject(json);
            this.msg = jsonObject.getString(MSG_KEY);
            this.created = new Date(jsonObject.getLong(CREATE_KEY));
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "Error parsing JSON");
        }
    }

    public PushNotification(EventNotification eventNotification)
    {
        this.msg = eventNotification.getEventMessage();
        this.created = eventNotification.getCreatedAt();
    }

    /**
     * Produces the text that the JSON constructor reads back; for example, msg "Hi" with created
     * at 1000 ms gives an object with msg "Hi" and create 1000.
     */
    @Override
    public String toString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(MSG_KEY, msg);
            jsonObject.put(CREATE_KEY, created.getTime());
        } catch (JSONException e)
        {
            CCLogger.error(TAG, "Error creating JSON object");
        }
        return jsonObject.toString();
    }

    public String getMessage()
    {
        return msg;
    }
}
