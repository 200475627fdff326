package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model that provides the functionality to manage the client interest of the messaging service. This allows the
 * service to register different types of messages to different remote clients to ensure they get the right messages.
 */
public class MessagingServiceModel {
    private static final String TAG = MessagingServiceModel.class.getSimpleName();
    /**
     * Each channel maps to at most one handler; registering a new handler for a channel replaces
     * the previous one.
     */
    private final Map<String, Messenger> filteredClients = new HashMap<String, Messenger>();
    /**
     * Handlers here get every message regardless of channel. The list never holds the same handler
     * twice when added through the single-channel register.
     */
    private final List<Messenger> globalClients = new ArrayList<Messenger>();

    /**
     * The running PubNub connection and the subscriptions it serves; null while messaging is
     * stopped.
     */
    private PubNub pubnub;
    private MessagingSubscriptions subscriptions;

    public synchronized void setPubNub(PubNub pubnub, MessagingSubscriptions subscriptions) {
        this.pubnub = pubnub;
        this.subscriptions = subscriptions;
    }
    
    /**
     * Get the list of remote message handlers that should receive a message on the specified channel. The list will
     * always contain at least the globalClients, and optionally a handler for the specified channel.
     * @param channel The channel corresponding to an incoming message. If someone has expressed interest in that
     *                channel, the returned list will contain their handler.
     * @return A list of remote message handlers that wants to receive messages on this channel.
     */
    public List<Messenger> getClientsForChannel(String channel){
        // A fresh list is built on each call, so callers can modify it without touching the
        // model's own collections.
        List<Messenger> retVal = new ArrayList<Messenger>();
        
        if (!globalClients.isEmpty()){
            retVal.addAll(globalClients);
        }
        
        if (channel != null){
            Messenger messenger = filteredClients.get(channel);
            if (messenger != null){
                retVal.add(messenger);
            }
        }else{
            // A null channel returns every global and every channel handler, so a handler can
            // appear twice if it is both global and bound to a channel.
            retVal.addAll(filteredClients.values());  
        }
                
        return retVal;
    }
    
    /**
     * Register a remote handler for messages on the channels provided. If the remote handler is not null, a success
     * message will be sent to it.
     * @param channels The channels the handler wants to receive messages for.
     * @param handler The handler that will receive messages delivered to all of these channels.
     */
    public void registerClient(List<String> channels, Messenger handler){
        for (String channel : channels){
            // Each channel maps to at most one handler, so this replaces any previous handler.
            filteredClients.put(channel, handler);

            if (handler != null){
                try {
                    // 115 is the register success message type
                    handler.send(android.os.Message.obtain(null, 115, channel));
                } catch (RemoteException e) {
                    CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", e);
                    filteredClients.remove(channel);
                }
            }
        }
    }
    
    /**
     * Register a remote handler for messages on the channel provided (or all messages if channel is empty). A success
     * message will be sent to the handler.
     * @param channel The channel the handler wants to receive messages for. An empty value implies the user wants every 
     *                message.
     * @param handler The handler that will receive messages delivered to this channel.
     */
    public void registerClient(String channel, Messenger handler){
        if (TextUtils.isEmpty(channel)){
            // Send all messages.
            if (!globalClients.contains(handler))
                globalClients.add(handler);
        }else{
            // Removing first lets the replacement be detected and logged; put would overwrite
            // anyway.
            Messenger previousValue = filteredClients.remove(channel);
            if (previousValue != null && previousValue != handler){
                CCLogger.warn(TAG, "registerClient: ", "replacing client for channel=" + channel);
            }
            filteredClients.put(channel, handler);
        }
        
        // A failed success send rolls back the registration just made, so a handler that cannot be
        // reached is not kept.
        try {
            // 115 is the register success message type
            handler.send(android.os.Message.obtain(null, 115, channel));
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", e);
            unregisterClient(channel, handler);
        }
    }

    /**
     * Unregister the remote handler from the global handlers and from the channel provided.
     * @param channel The channel the handler wants to receive messages for.
     * @param handler The handler that will receive messages delivered to all of these channels.
     * @return True if the handler was successfully unregister, false otherwise.
     */
    public boolean unregisterClient(String channel, Messenger handler){
        boolean success = false;
        
        // A handler is removed from the global list even when the channel does not match, so one
        // call can clear both registrations.
        if (globalClients.remove(handler)){
            success = true;
        }
        
        Messenger clientForChannel = filteredClients.get(channel);
        // Compared by identity, so only the exact Messenger registered for the channel is removed;
        // another client's handler on that channel is left alone.
        if (clientForChannel == handler){
            if (filteredClients.remove(channel) != null || success){
                success = true;
            }
        }
        
        return success;
    }

    /**
     * clear out remote handlers this model maintains.
     */
    public void clearClients(){
        filteredClients.clear();
        globalClients.clear();
    }    

    /**
     * Fetches a channel that was just opened to the user (announced by a targeted message) and
     * subscribes to it, so its messages reach the given subscriber. Blocks: call it off the main
     * thread.
     * @param url Where the hub serves the new channel.
     * @param callback The subscriber of the PubNub connection.
     */
    public void createNewChannel(String url, SubscribeCallback callback) {
        PubNub pubnub;
        MessagingSubscriptions subscriptions;
        synchronized (this) {
            pubnub = this.pubnub;
            subscriptions = this.subscriptions;
        }
        if (pubnub == null || subscriptions == null) {
            CCLogger.warn(TAG, "createNewChannel", "Skipping new channel - messaging is not running.");
            return;
        }
        HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
        if (!(result instanceof JsonHttpResult) || ((JsonHttpResult) result).json == null) {
            CCLogger.error(TAG, "createNewChannel", "Unable to fetch new channel at url = " + url + ", result = " + result);
            return;
        }
        MessagingChannel channel = new MessagingChannel(((JsonHttpResult) result).json);
        if (channel.getName() == null) {
            return;
        }
        subscriptions.addChannel(channel.getName(), channel);
        pubnub.subscribe().channels(Collections.singletonList(channel.getName())).execute();
    }
}
