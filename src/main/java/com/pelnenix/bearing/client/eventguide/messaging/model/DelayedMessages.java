/*
 * Holds back, per channel name, messages whose sender has no local Attendee record yet, until that
 * record exists. delay decides whether a message is held, getReadyMessages picks out held messages
 * whose sender is now known, and getMessages creates a channel's list on first use.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DelayedMessages extends HashMap<String, ArrayList<Message>> {

    public boolean delay(Message message) {
        try {
            String senderOid = message.getSenderOid();
            // An empty sender oid, including one that could not be translated, or an unreadable
            // one, leaves the message undelayed and returns false.
            if (!TextUtils.isEmpty(senderOid)) {
                String channelName = message.getChannel();
                Attendee attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", senderOid);
                // Held only when no Attendee has the sender's messaging id and the sender is not
                // the current user; a known sender or the user's own message is instead dropped
                // from the channel's list.
                if (attendee == null && !User.getInstance().getOid().equals(senderOid)) {
                    ArrayList<Message> messages = getMessages(channelName);
                    // A message already held, by Message.equals, is not added twice but still
                    // counts as delayed.
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                    return true;
                } else {
                    remove(channelName, message);
                }
            }
        } catch (JSONException e) {};
        return false;
    }


    public List<Message> getReadyMessages(String channelName) {
        List<Message> items = new ArrayList<>();
        // Ready messages are only copied out; they stay in the map until remove is called.
        for (Message message : getMessages(channelName)) {
            try {
                String senderOid = message.getSenderOid();
                if (!TextUtils.isEmpty(senderOid)) {
                    Attendee attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", senderOid);
                    if (attendee != null) {
                        items.add(message);
                    }
                }
            } catch (JSONException e) {};
        }
        return items;
    }

    public ArrayList<Message> getMessages(String channelName) {
        ArrayList<Message> messages = get(channelName);
        if (messages == null) {
            messages = new ArrayList<>();
            put(channelName, messages);
        }
        return messages;
    }

    public boolean remove(String channelName, Message message) {
        // super.get avoids creating an empty list for an unknown channel, which getMessages would
        // do.
        ArrayList<Message> messages = super.get(channelName);
        return messages != null && messages.remove(message);
    }
}
