package com.pelnenix.bearing.client.eventguide.messaging.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around targeted messages received by the user. This is different from collaborative messages like
 * MESSAGE and INTERACTION messages because the information in this message does not come from one user of the
 * system to another - it is information the device needs to know or do something.
 */
public class TargetedMessage extends JSONObject {

    public TargetedMessage(JSONObject data) throws JSONException {
        // Copies the data by reserializing it, so later changes to the argument do not affect this
        // object.
        super(data.toString());
    }

    /**
     * Throws JSONException when message_type is missing; unrecognized values map to UNKNOWN.
     */
    public TargetedMessageType getMessageType() throws JSONException {
        return TargetedMessageType.from(getString("message_type"));
    }

    public Metadata getMetadata() throws JSONException {
        // Only NEW_CHANNEL carries metadata; every other type returns null, so callers must check
        // for null.
        switch(getMessageType()){
            case NEW_CHANNEL:
                return new NewChannelMetadata(getJSONObject("metadata"));
            default:
                return null;
        }
    }

    /**
     * A class that represents the metadata object for a NEW_CHANNEL targeted message type.
     */
    public static class NewChannelMetadata extends Metadata {

        public NewChannelMetadata(JSONObject jsonObject) throws JSONException {
            super(jsonObject.toString());
        }

        public String getSenderOid() throws JSONException {
            return getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return getString("receiver_oid");
        }

        /**
         * Where the hub serves the new channel.
         */
        public String getUrl() {
            return optString("url", null);
        }
    }

    /**
     * The base class used to represent the metadata object associated with a targeted message. This may be null for
     * some message types.
     * @see com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage.NewChannelMetadata
     */
    public static abstract class Metadata extends JSONObject {
        public Metadata(String metadata) throws JSONException {
            super(metadata);
        }
    }

    /**
     * An enum of targeted messages types that are recognized and therefore handled by the client for performing a need
     * function. Currently there are only two types.
     */
    public enum TargetedMessageType {
        NEW_CHANNEL("new channel"),
        UNKNOWN("unknown");

        String value;
        TargetedMessageType(String value){
            this.value = value;
        }

        public String value(){
            return value;
        }

        /**
         * The comparison is exact and case sensitive; null or any other string gives UNKNOWN.
         */
        public static TargetedMessageType from(String messageType){
            if (NEW_CHANNEL.value().equals(messageType)){
                return NEW_CHANNEL;
            }

            return UNKNOWN;
        }
    }
}
