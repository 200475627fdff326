/*
 * Handles PubNub subscription events for the messaging service, acting only on messages; status
 * and presence events are ignored. Each incoming payload is parsed as JSON. Payloads with a "text"
 * field become a Message, which goes first to the background callback and then to every client
 * Messenger the service model lists for that channel. Payloads without text are read as targeted
 * messages. A new-channel notice makes the service model create that channel on a background task,
 * reusing this same callback for it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback;

import android.os.AsyncTask;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a PubNub {@link com.pubnub.api.callbacks.SubscribeCallback} implementation.
 */
public class SubPnCallback extends SubscribeCallback {

    static final String TAG = SubPnCallback.class.getSimpleName();

    MessagingService.IOnMessageReceived onMessageReceivedCallback;
    MessagingServiceModel serviceModel;
    Messenger client;

    public SubPnCallback(MessagingServiceModel serviceModel,
                         MessagingService.IOnMessageReceived onMessageReceivedCallback, Messenger client) {
        super();
        this.serviceModel = serviceModel;
        this.onMessageReceivedCallback = onMessageReceivedCallback;
        this.client = client;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        String channelOid = message.getChannel();
        Message jsonMessage;
        try {
            // The payload is turned back into text and reparsed as org.json. If it arrives wrapped
            // in a "nameValuePairs" object, the inner object is used instead, so both shapes are
            // read the same way.
            JSONObject messageJsonObj = new JSONObject(message.getMessage().toString());
            if (messageJsonObj.has("nameValuePairs")) {
                messageJsonObj = messageJsonObj.getJSONObject("nameValuePairs");
            }
            // The presence of "text" is the only test between a chat message and a targeted
            // message. A parse failure in either branch is logged and the event is dropped, with
            // neither the callback nor any client notified.
            if (messageJsonObj.has("text")) {
                jsonMessage = new Message(channelOid, messageJsonObj);
            } else {
                //if the message has no text, then this must be a targeted message
                TargetedMessage targetedMessage = new TargetedMessage(messageJsonObj);
                subscribeToNewMessageChannel(targetedMessage);
                return;
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "message", "failed to parse json in message", e);
            return;
        }
        //use the callback to notify anyone background listening to the service
        onMessageReceivedCallback.onMessageReceived(jsonMessage, channelOid);
        //check to see if any client channels are listening
        List<Messenger> clients = serviceModel.getClientsForChannel(channelOid);
        if (!clients.isEmpty()) {
            //call all the clients and let them know that there's a new message
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    Messenger remoteApp = clients.get(i);

                    // The Message object travels as the obj field under the what code 109, which
                    // receiving clients must match.
                    android.os.Message remoteMessage = android.os.Message.obtain(null, 109, jsonMessage);

                    remoteApp.send(remoteMessage);

                } catch (RemoteException remoteException) {
                    /*
                     * The client is dead.  Remove it from the list;
                     */
                    CCLogger.error(TAG, "message", "Unable to send message to remote client.", remoteException);
                    clients.remove(i);
                }
            }
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {

    }

    private void subscribeToNewMessageChannel(TargetedMessage targetedMessage) {
        try {
            //is the targeted message a NEW_CHANNEL kind of message
            if (targetedMessage.getMessageType() != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                return;
            }

            TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) targetedMessage.getMetadata();

            //we have metadata! go subscribe to the new channel in the background
            new AsyncTask<TargetedMessage.NewChannelMetadata, Boolean, Void>() {

                @Override
                protected Void doInBackground(TargetedMessage.NewChannelMetadata... newChannelMetadatas) {
                    // createNewChannel runs in doInBackground, off the calling thread. It is given
                    // this callback, so messages on the new channel follow the same path as
                    // existing ones.
                    TargetedMessage.NewChannelMetadata metadata = newChannelMetadatas[0];
                    //call the create new channel method
                    serviceModel.createNewChannel(metadata.getUrl(), SubPnCallback.this);
                    return null;
                }
            }.execute(metadata);
        } catch (JSONException e) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to handle targeted message = " + targetedMessage, e);
        }

    }
}
