/*
 * Wraps a bound messaging service. When the system calls onServiceConnected, a Messenger to the
 * service is kept, and each request method packs a Message with a code and an optional payload and
 * sends it through that Messenger. Requests that expect answers set replyTo to the inner handler's
 * Messenger. That handler dispatches replies by code to a weakly held MessagingListener and passes
 * this connection, so listeners can send follow-up requests and take the shared lock. A runnable
 * given to setDoAfterConnect runs once on the next connection. Requests made while unconnected are
 * dropped: some methods log a warning, others drop them silently.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * The connection to the Messaging Service.
 */

public class MessagingServiceConnection implements ServiceConnection {

    /**
     * Constant false, so every debug log call guarded by it is skipped.
     */
    private static final Boolean DEBUG = false;
    static final String TAG = MessagingServiceConnection.class.getSimpleName();

    private Runnable doAfterConnect;
    private Messenger messenger;
    /**
     * Created together with the connection, so the handler uses the looper of the thread that
     * constructs this object, and service replies are handled on that thread.
     */
    private Messenger directMessageHandler = new Messenger(new DirectMessageHandler());
    /**
     * Held weakly so the connection does not keep a listener alive. Once the listener is
     * collected, replies are logged and dropped.
     */
    private WeakReference<MessagingListener> listenerRef;
    /**
     * Held by listeners while they load what a reply brought, so two loads do not interleave.
     */
    private final Lock lock = new ReentrantLock();

    public Lock getLock() {
        return lock;
    }

    protected MessagingListener getListener() {
        return (listenerRef != null) ? listenerRef.get() : null;
    }
    public void setListener(MessagingListener listener) {
        // Replaces any earlier listener. Passing null makes getListener return null.
        listenerRef = new WeakReference<>(listener);
    }

    public MessagingServiceConnection() {

    }

    /**
     * If you want to send a message or call a method on the service immediately after connection,
     * register that code with this method.
     * @param doAfterConnect Runnable block to execute after the service is connected.
     */
    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    public boolean isConnected() {
        // True from onServiceConnected until onServiceDisconnected clears the messenger.
        return messenger != null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (DEBUG) { CCLogger.log(TAG, "onServiceConnected", "Bound to service = " + iBinder); }
        // The messenger is set before the queued block runs, so that block can send requests right
        // away.
        messenger = new Messenger(iBinder);
        if (doAfterConnect != null) {
            doAfterConnect.run();
        }
        // Cleared after one run, so a reconnect does not repeat the block unless it is set again.
        doAfterConnect = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (DEBUG) { CCLogger.log(TAG, "onServiceDisconnected", "Service disconnected."); }
        // Requests after this point are dropped until the next connection.
        messenger = null;
    }

    /**
     * Start the pubnub connection for receiving any incoming messages.
     */
    public void startPubnub() {
        if (DEBUG) { CCLogger.log(TAG, "startPubnub", "Starting pubnub."); }
        try {
            // Replies come back through directMessageHandler, which maps codes 116 and 125 to the
            // listener's started and not-ready callbacks.
            Message msg = Message.obtain(null, 112);
            msg.replyTo = directMessageHandler;
            // When unconnected, the message is dropped without any log, unlike the methods that
            // check up front and warn.
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startPubnub", "Unable to start pubnub.", e);
        }
    }

    /**
     * Stops the pubnub connection and clears the in memory message count.
     */
    public void stopPubnub() {
        // Suspends first, then clears the shared in-memory count and broadcasts the
        // unread-messages action so its receivers can refresh.
        suspendPubnub();
        PendingNotificationsCount.getInstance().clear();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                new Intent("com.pelnenix.unreadMessages"));
    }

    /**
     * Stops the pubnub connection without clearing the in memory message count.
     */
    public void suspendPubnub() {
        try {
            // No replyTo is set, so no reply to this request reaches the listener.
            Message msg = Message.obtain(null, 121);
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "suspendPubnub", "Unable to stop pubnub.", e);
        }
    }

    /**
     * Unregisters the messaging client from the service with the given client Id
     * @param clientId The Unique id of the messaging client
     */
    public void unregisterClient(String clientId) {
        try {
            // The client id is carried as obj. unregisterClientAllChannels sends the same code
            // with no obj.
            Message msg = Message.obtain(null, 103, clientId);
            msg.replyTo = directMessageHandler;
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClient", "Unable to send request to unregister client with service for channel = " + clientId, e);
        }
    }

    public void registerClientAllChannels() {
        if (DEBUG) { CCLogger.verbose(TAG, "registerClientAllChannels: ", null); }
        // Same code as registerClient but without a client id.
        Message msg = Message.obtain(null, 102);
        msg.replyTo = directMessageHandler;
        try{
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClientAllChannels", "Unable to send request to register client with service.", e);
        }
    }

    /**
     * Registers (Adds) the messaging client to the service with the given client Id
     * @param clientId The Unique id of the messaging client
     */
    public void registerClient(String clientId) {
        if (DEBUG) { CCLogger.log(TAG, "registerClient", "Registering client for channel = " + clientId); }
        // The handler routes a reply with code 115 to handleRegisterSuccess.
        Message msg = Message.obtain(null, 102, clientId);
        msg.replyTo = directMessageHandler;
        try{
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClient", "Unable to send request to register client with service.", e);
        }
    }

    /**
     * Called to stop the receiving messages from the given channel
     * @param clientId The Unique id of the messaging client
     * */
    public void stopReceivingMessages(String clientId) {
        // Unlike the register methods, this checks the connection before building the message and
        // logs a warning when there is none.
        if (messenger == null) {
            CCLogger.warn(TAG, "stopReceivingMessages",
                    "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }

        // No replyTo is set, so this request gets no routed reply.
        Message msg = Message.obtain(null, 117, clientId);

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "stopReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + clientId);
        }
    }

    /**
     * Called to start the receiving messages from the given channel
     * @param clientId The Unique id of the messaging client
     * */
    public void startReceivingMessages(String clientId) {
        if (messenger == null) {
            CCLogger.warn(TAG, "startReceivingMessages",
                    "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }

        Message msg = Message.obtain(null, 110, clientId);

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + clientId);
        }
    }

    /**
     * Send a message.
     * @param message The content of the message.
     * @return False if the message could not be passed to the messaging service because of an error. True otherwise.
     */
    public boolean sendMessage(String channelId, String message, String from, String messageReceivedId, String lastMessageId) {
        // Set to false when messenger is null, so a dropped message does not report success.
        boolean sendSuccessful = true;
        try {
            // Building the chat message can throw JSONException. It is caught below like a send
            // failure and makes the method return false. The timestamp is taken here, before the
            // send.
            com.pelnenix.bearing.client.eventguide.messaging.model.Message chatMsg = new com.pelnenix.bearing.client.eventguide.messaging.model.Message(channelId, message, from, messageReceivedId,
                    System.currentTimeMillis(), lastMessageId);
            Message msg = Message.obtain(null, 100, chatMsg);
            if (messenger != null) {
                messenger.send(msg);

                // The compliance carbon copy is only sent after the message was handed to the service.
                if (ApplicationSettings.isFeatureEnabled("compliance_one_to_one") &&
                        Event.getSelectedEvent().isComplianceFeatureEnabled(Event.ComplianceFeature.MESSAGING)) {
                    sendCarbonCopy(chatMsg);
                }
            } else {
                sendSuccessful = false;
            }
        } catch (RemoteException|JSONException e) {
            sendSuccessful = false;
            CCLogger.error(TAG, "sendMessage", "Unable to send message = " + message, e);
        }
        return sendSuccessful;
    }

    public void sendCarbonCopy(com.pelnenix.bearing.client.eventguide.messaging.model.Message originMsg) {
        // Hands the message to a pooled background task, so sendMessage returns without waiting on
        // it.
        new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void>() {
            @Override
            protected Void doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... params) {
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originMsg);
    }

    /**
     * Request the last histories.
     */
    public void fetchLastMessageHistories() {
        if (DEBUG) { CCLogger.verbose(TAG, "fetchLastMessageHistories: ", null); }
        if (messenger == null) {
            CCLogger.warn(TAG, "fetchLastMessageHistories",
                    "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }

        // Replies are routed to directMessageHandler like the other history requests.
        Message msg = Message.obtain(null, 124);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // Only the exception message is logged here, without the stack trace.
            CCLogger.error(TAG, "fetchLastMessageHistories", e.getMessage());
        }
    }

    /**
     * The filter travels as obj. The handler routes reply code 105 or 107 to handleFetchHistory
     * with success true or false.
     */
    public void requestHistory(FilterMessage filterMessage) {
        if (messenger == null) {
            CCLogger.warn(TAG, "requestHistory", "Skipping request history - messaging service is not initialized.");
            return;
        }

        Message msg = Message.obtain(null, 101, filterMessage);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "requestHistory", e.getMessage());
        }
    }

    /**
     * Sends the id of the channel being opened. closeDirectMessage sends code 123 with no channel.
     */
    public void directMessageOpen(String openChannelId) {
        if (messenger == null) {
            CCLogger.warn(TAG, "directMessageOpen", "Skipping direct message open - messaging service is not initialized.");
            return;
        }

        Message msg = Message.obtain(null, 122, openChannelId);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "directMessageOpen", e.getMessage());
        }
    }

    public void closeDirectMessage() {
        if (messenger == null) {
            CCLogger.warn(TAG, "closeDirectMessage", "Skipping close direct message - messaging service is not initialized.");
            return;
        }

        Message msg = Message.obtain(null, 123);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "closeDirectMessage", e.getMessage());
        }
    }

    public void unregisterClientAllChannels() {
        // Same code as unregisterClient, but with no client id in obj.
        Message msg = Message.obtain(null, 103);
        msg.replyTo = directMessageHandler;
        try{
            if(messenger != null){
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClientAllChannels", "Unable to send request to register client with service.", e);
        }
    }

    /**
     * obj is set after obtain rather than passed to it, which has the same effect. No replyTo is
     * set.
     */
    public void resetPendingCountForChannel(String messageChannel) {
        Message msg = Message.obtain(null, 126);
        msg.obj = messageChannel;
        try{
            if(messenger != null){
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "resetPendingCountForChannel", "Unable to send request to register client with service.", e);
        }
    }

    /**
     * Each known reply code maps to one listener callback, and unknown codes fall to the default
     * Handler behaviour.
     */
    class DirectMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) { CCLogger.log(TAG, "DirectMessageHandler.handleMessage", "msg = " + msg); }
            // The listener is read fresh for each reply, so a listener set later still receives
            // replies that arrive after it is set.
            MessagingListener listener = getListener();
            if (listener != null) {
                // success starts false, and only case 105 sets it before falling through into 107.
                // Both codes therefore share one call: 105 passes true, while 107 logs an error
                // and passes false.
                boolean success = false;
                switch (msg.what) {
                    case 105: // history fetched
                        success = true;
                    case 107: // history fetch failed
                        if (!success) {
                            CCLogger.error(TAG, "DirectMessageHandler.handleMessage", "Failed to retrieve history. msg = " + msg.obj);
                        }
                        listener.handleFetchHistory(success, MessagingServiceConnection.this, msg);
                        break;
                    case 115: // registered successfully
                        listener.handleRegisterSuccess(MessagingServiceConnection.this, msg);
                        break;
                    case 109: // message received
                        listener.handleReceiveMessage(MessagingServiceConnection.this, msg);
                        break;
                    case 116: // pubnub started
                        listener.handlePubnubStarted(MessagingServiceConnection.this);
                        break;
                    case 125: // pubnub not ready
                        listener.handlePubnubNotReady(MessagingServiceConnection.this);
                        break;
                    default:
                        // Handler's default handleMessage does nothing, so unlisted codes are
                        // ignored.
                        super.handleMessage(msg);
                }
            } else {
                // Without a listener, every reply, history included, is dropped after this
                // warning.
                CCLogger.warn(TAG, "DirectMessageHandler.handleMessage",
                        "received message but listener was null! msg=" + msg.what);
            }

        }
    }

    /**
     * Callbacks run on the handler's thread and receive this connection, so an implementation can
     * send follow-up requests or take getLock() while it loads results.
     */
    public interface MessagingListener {
        void handleReceiveMessage(MessagingServiceConnection connection, Message msg);
        void handleRegisterSuccess(MessagingServiceConnection connection, Message msg);
        void handleFetchHistory(boolean success, MessagingServiceConnection connection, Message msg);
        void handlePubnubStarted(MessagingServiceConnection connection);
        void handlePubnubNotReady(MessagingServiceConnection connection);
    }
}
