/*
 * Represents a chat message as a JSONObject whose keys hold the text, sender and receiver oids,
 * send date and event oid; the channel name and read flag are plain fields outside the JSON. The
 * oid getters translate dash-containing oids to Attendee messaging ids, and getType compares the
 * translated sender with the current user's oid. equals and hashCode build on these translated
 * values, so equality depends on the Attendee data and user present at call time.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a single message.
 *
 */
public class Message extends JSONObject {
    public static enum Type {
        SENT(0),
        RECEIVED(1);

        private int val;
        private Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return this.val;
        }
    }

    private static final String TAG = Message.class.getSimpleName();
    /**
     * Kept outside the JSON content, so it is absent from toString; both constructors therefore
     * take it separately.
     */
    private String channel;
    /**
     * Not stored in the JSON, left out of equals and hashCode, and false until setRead is called.
     */
    private boolean read;

    /**
     * Create a Message with the passed <channel> {@link String} and
     * {@link JSONObject} of message properties.
     *
     * @param channel - {@link String} representing the channel the message
     *          was sent on
     * @param obj - {@link JSONObject} containing message data
     * @throws JSONException
     */
    public Message(String channel, JSONObject obj) throws JSONException {
        // The message is parsed from obj's JSON text rather than wrapping obj, so later changes to
        // obj do not reach it.
        super(!(obj instanceof JSONObject) ? obj.toString() : JSONObjectInstrumentation.toString(obj));
        setChannel(channel);
    }

    /**
     * Create a Message.
     *
     * @param channel
     * @param text
     * @param senderOid
     * @param receiverOid
     * @param sendDate
     * @param eventOid
     * @throws JSONException
     */
    public Message(String channel, String text, String senderOid, String receiverOid, long sendDate, String eventOid) throws JSONException {
        // A null text, oid or event oid leaves its key absent, and the matching getString-based
        // getter then throws JSONException.
        super();
        setChannel(channel);
        setText(text);
        setSenderOid(senderOid);
        setReceiverOid(receiverOid);
        setSendDate(sendDate);
        setEventOid(eventOid);
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getText() throws JSONException {
        return getString("text");
    }

    public void setText(String text) throws JSONException {
        if (text != null) {
            put("text", text);
        }
    }

    public String getSenderOid() throws JSONException {
        String oid = getString("sender_oid");
        // An oid containing '-' is looked up as an Attendee oid and replaced by that Attendee's
        // messaging id; with no match the result is "" rather than an exception.
        if (oid.contains("-")) {
            // translate such oids to message ids
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if (attendee != null) {
                oid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
                oid = "";
            }
        }
        return oid;
    }

    public void setSenderOid(String oid) throws JSONException {
        if (oid != null) {
            put("sender_oid", oid);
        }
    }

    public String getReceiverOid() throws JSONException {
        String oid = getString("receiver_oid");
        if (oid.contains("-")) {
            // translate such oids to message ids
            Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
            if (attendee != null) {
                oid = attendee.getMessagingId();
            } else {
                CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
                oid = "";
            }
        }
        return oid;
    }

    public void setReceiverOid(String oid) throws JSONException {
        if (oid != null) {
            put("receiver_oid", oid);
        }
    }

    public long getSendDate() throws JSONException {
        return getLong("send_date");
    }

    public void setSendDate(long sendDate) throws JSONException {
        put("send_date", sendDate);
    }
    /**
     * Helper function used to determine if a message is received or sent;
     * a message is sent if its sender is the User
     * @return {@link Type}
     */
    public Type getType() {
        // Defaults to RECEIVED, so a sender that cannot be read or translates to "" counts as
        // received.
        Type type = Type.RECEIVED;
        try {
            String senderOid = getSenderOid();
            if (senderOid != null && senderOid.equals(User.getInstance().getOid())) {
                type = Type.SENT;
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
        }
        return type;
    }

    public void setEventOid(String eventOid) throws JSONException {
        if (eventOid != null) {
            put("event_oid", eventOid);
        }
    }

    public String getEventOid() throws JSONException {
        return getString("event_oid");
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public String getOtherOid(String userOid) {
        try {
            String senderOid = getSenderOid();
            String receiverOid = getReceiverOid();
            // Null unless exactly one party is userOid; e.g. sender "a", receiver "b" and userOid
            // "b" give "a", while sender and receiver both "b" give null.
            if (senderOid == null || receiverOid == null ||
                (!senderOid.equals(userOid) && !receiverOid.equals(userOid)) ||
                (senderOid.equals(userOid) && receiverOid.equals(userOid))) {
                return null;
            }

            if (senderOid.equals(userOid)) {
                return receiverOid;
            } else {
                return senderOid;
            }
        } catch (JSONException ex) {
            CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", ex);
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Each field whose getter throws is skipped rather than hashed, mirroring how equals
        // treats missing keys.
        int hash = 1;
        hash = 31 * hash + (channel == null ? 0 : channel.hashCode());

        try {
            String eventOid = getEventOid();
            hash = 31 * hash + (eventOid == null ? 0 : eventOid.hashCode());
        } catch (JSONException ignore) {}

        try {
            String senderOid = getSenderOid();
            hash = 31 * hash + (senderOid == null ? 0 : senderOid.hashCode());
        } catch (JSONException ignore) {}

        try {
            String receiverOid = getReceiverOid();
            hash = 31 * hash + (receiverOid == null ? 0 : receiverOid.hashCode());
        } catch (JSONException ignore) {}

        try {
            String text = getText();
            hash = 31 * hash + (text == null ? 0 : text.hashCode());
        } catch (JSONException ignore) {}

        try {
            // The cast keeps only the low 32 bits of the send date.
            hash = 31 * hash + (int)getSendDate();
        } catch (JSONException ignore) {}

        // Type depends on the current user's oid, so the hash can change when that oid changes.
        hash = 31 * hash + getType().getVal();

        return hash;
    }

    @Override
    public boolean equals(Object o) {
        try {
            if (this == o) {
                return true;
            } else if (o == null) {
                return false;
            } else if (getClass() != o.getClass()) {
                return false;
            }

            Message other = (Message)o;
            if (channel == null) {
                if (other.channel != null) {
                    return false;
                }
            } else if (!channel.equals(other.channel)) {
                return false;
            }

            // An absent event oid or text reads as null here, as in hashCode, so copies without
            // one are still equal.
            if (optString("event_oid", null) == null) {
                if (other.optString("event_oid", null) != null) {
                    return false;
                }
            } else if (!optString("event_oid", null).equals(other.optString("event_oid", null))) {
                return false;
            }

            // Oids are compared after translation, so a party named by Attendee oid in one message
            // and by messaging id in the other still matches.
            if (getSenderOid() == null) {
                if (other.getSenderOid() != null) {
                    return false;
                }
            } else if (!getSenderOid().equals(other.getSenderOid())) {
                return false;
            }

            // A missing receiver_oid or send_date throws here, and the catch turns that into
            // false.
            if (!getReceiverOid().equals(other.getReceiverOid())) {
                return false;
            }

            if (optString("text", null) == null) {
                if (other.optString("text", null) != null) {
                    return false;
                }
            } else if (!optString("text", null).equals(other.optString("text", null))) {
                return false;
            }

            if (getSendDate() != other.getSendDate()) {
                return false;
            }

            if (getType().getVal() != other.getType().getVal()) {
                return false;
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
