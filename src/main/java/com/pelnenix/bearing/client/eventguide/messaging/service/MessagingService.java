package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.google.gson.JsonParser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * The messaging service: keeps the PubNub connection of the signed-in user, hands incoming
 * messages to the registered clients, sends their messages and answers their history requests.
 * Clients talk to it through {@link com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection}:
 * each request is an android.os.Message whose what is the request code, each answer goes to the
 * request's replyTo.
 */
public class MessagingService extends Service {
    private static final String TAG = MessagingService.class.getSimpleName();

    /**
     * Told of every incoming message, before the clients of its channel.
     */
    public interface IOnMessageReceived {
        void onMessageReceived(Message message, String channelOid);
    }

    private final MessagingServiceModel serviceModel = new MessagingServiceModel();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Messenger messenger = new Messenger(new RequestHandler());
    /**
     * PubNub and hub calls block, so they run here, one at a time, in the order asked.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Read and written on the main thread only.
    private PubNub pubnub;
    private MessagingSubscriptions subscriptions;
    private SubPnCallback subscribeCallback;
    private boolean starting;
    private String openDirectChannel;
    private final Map<String, Long> unreadCounts = new HashMap<>();
    /**
     * Clients told that PubNub was not ready; they hear 116 once it is.
     */
    private final List<Messenger> waitingClients = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        startPubnub(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        stopPubnub();
        serviceModel.clearClients();
        worker.shutdownNow();
        super.onDestroy();
    }

    private final IOnMessageReceived onMessageReceived = new IOnMessageReceived() {
        @Override
        public void onMessageReceived(final Message message, final String channelOid) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    countUnread(message, channelOid);
                }
            });
        }
    };

    /**
     * A message from someone else on a channel that is not open on screen is unread until its
     * conversation is opened.
     */
    private void countUnread(Message message, String channelOid) {
        if (channelOid == null || channelOid.equals(openDirectChannel)) {
            return;
        }
        if (message.getType() == Message.Type.SENT) {
            return;
        }
        Long count = unreadCounts.get(channelOid);
        long newCount = (count != null ? count : 0) + 1;
        unreadCounts.put(channelOid, newCount);
        PendingNotificationsCount.getInstance().set(channelOid, newCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
    }

    private void resetUnread(String channelOid) {
        if (channelOid == null) {
            return;
        }
        unreadCounts.remove(channelOid);
        PendingNotificationsCount.getInstance().set(channelOid, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
    }

    /**
     * Fetches the user's subscriptions, connects to PubNub and subscribes to every channel. When
     * done, replyTo and the waiting clients hear 116.
     */
    private void startPubnub(final Messenger replyTo) {
        if (pubnub != null) {
            reply(replyTo, 116, null);
            return;
        }
        if (replyTo != null && !waitingClients.contains(replyTo)) {
            waitingClients.add(replyTo);
        }
        if (starting || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        starting = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final MessagingSubscriptions fetched = new MessagingAPI().getSubscriptions();
                final PubNub connected = fetched != null ? connect(fetched) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        starting = false;
                        if (connected == null) {
                            CCLogger.warn(TAG, "startPubnub", "Unable to start pubnub - no subscriptions.");
                            return;
                        }
                        pubnub = connected;
                        subscriptions = fetched;
                        serviceModel.setPubNub(pubnub, subscriptions);
                        for (Messenger client : waitingClients) {
                            reply(client, 116, null);
                        }
                        waitingClients.clear();
                    }
                });
            }
        });
    }

    private PubNub connect(MessagingSubscriptions fetched) {
        MessagingCredentials credentials = fetched.getCredentials();
        if (credentials == null || TextUtils.isEmpty(credentials.getSubscribeKey())) {
            return null;
        }
        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(credentials.getSubscribeKey());
        configuration.setPublishKey(credentials.getPublishKey());
        configuration.setAuthKey(credentials.getAuthKey());
        configuration.setUuid(User.getInstance().getOid());
        configuration.setSecure(true);
        // PubNub is reached at the chat host the app's strings name.
        configuration.setOrigin(getString(R.string.cc_chat));
        PubNub connection = new PubNub(configuration);
        subscribeCallback = new SubPnCallback(serviceModel, onMessageReceived, messenger);
        connection.addListener(subscribeCallback);

        List<String> channels = new ArrayList<>(fetched.getChannels().keySet());
        if (!TextUtils.isEmpty(fetched.getTargetedChannel())) {
            channels.add(fetched.getTargetedChannel());
        }
        if (!channels.isEmpty()) {
            connection.subscribe().channels(channels).execute();
        }
        return connection;
    }

    private void stopPubnub() {
        final PubNub connection = pubnub;
        pubnub = null;
        subscriptions = null;
        serviceModel.setPubNub(null, null);
        if (connection != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    connection.unsubscribeAll();
                    connection.destroy();
                }
            });
        }
    }

    private void reply(Messenger client, int what, Object obj) {
        if (client == null) {
            return;
        }
        try {
            client.send(android.os.Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            CCLogger.error(TAG, "reply", "Unable to answer client with " + what, e);
        }
    }

    private void publishMessage(final Message message) {
        final PubNub connection = pubnub;
        if (connection == null) {
            CCLogger.warn(TAG, "publishMessage", "Unable to send message - pubnub is not started.");
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.publish()
                            .channel(message.getChannel())
                            .message(new JsonParser().parse(message.toString()))
                            .sync();
                } catch (PubNubException e) {
                    CCLogger.error(TAG, "publishMessage", "Unable to publish message on channel = " + message.getChannel(), e);
                }
            }
        });
    }

    /**
     * Answers a history request for one channel: 105 with a {@link HistoryMessage}, or 107 with the
     * channel's name.
     */
    private void requestHistory(FilterMessage filterMessage, final Messenger replyTo) {
        final PubNub connection = pubnub;
        final MessagingChannel channel = subscriptions != null ? subscriptions.getChannels().get(filterMessage.channel) : null;
        final int filterType = filterMessage.filterType;
        final String channelName = filterMessage.channel;
        if (connection == null || channel == null) {
            reply(replyTo, 107, channelName);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                HistoryMessage answer = fetchHistory(connection, channel, filterType, 1);
                if (answer.history != null) {
                    reply(replyTo, 105, answer);
                } else {
                    reply(replyTo, 107, channelName);
                }
            }
        });
    }

    /**
     * Answers the inbox: each channel's last message as 105, or 107 for a channel whose history
     * could not be had; both carry a {@link HistoryMessage} telling how many channels there are.
     * With no channel at all, one 105 without a history.
     */
    private void fetchLastMessageHistories(final Messenger replyTo) {
        final PubNub connection = pubnub;
        if (connection == null) {
            reply(replyTo, 125, null);
            if (replyTo != null && !waitingClients.contains(replyTo)) {
                waitingClients.add(replyTo);
            }
            return;
        }
        final List<MessagingChannel> channels = new ArrayList<>(subscriptions.getChannels().values());
        if (channels.isEmpty()) {
            reply(replyTo, 105, null);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (MessagingChannel channel : channels) {
                    HistoryMessage answer = fetchHistory(connection, channel, 2, channels.size());
                    reply(replyTo, answer.history != null ? 105 : 107, answer);
                }
            }
        });
    }

    private HistoryMessage fetchHistory(PubNub connection, MessagingChannel channel, int filterType, int totalChannels) {
        HistoryMessage answer = new HistoryMessage();
        answer.filterType = filterType;
        answer.messageChannel = channel;
        answer.totalChannels = totalChannels;
        MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType(channel, filterType);
        try {
            answer.history = filter != null ? filter.fetch(connection) : null;
        } catch (PubNubException e) {
            CCLogger.error(TAG, "fetchHistory", "Unable to fetch history of channel = " + channel.getName(), e);
        }
        return answer;
    }

    private void setReceiving(final String channel, boolean receiving) {
        if (channel == null) {
            return;
        }
        final PubNub connection = pubnub;
        if (connection == null) {
            return;
        }
        List<String> channels = new ArrayList<>();
        channels.add(channel);
        if (receiving) {
            connection.subscribe().channels(channels).execute();
        } else {
            connection.unsubscribe().channels(channels).execute();
        }
    }

    /**
     * The requests of the clients; the codes are those MessagingServiceConnection sends.
     */
    private class RequestHandler extends Handler {
        RequestHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100: // send a message
                    if (msg.obj instanceof Message) {
                        publishMessage((Message) msg.obj);
                    }
                    break;
                case 101: // history of one channel
                    if (msg.obj instanceof FilterMessage) {
                        requestHistory((FilterMessage) msg.obj, msg.replyTo);
                    }
                    break;
                case 102: // register a client, for one channel or (no channel) for all
                    if (pubnub == null) {
                        reply(msg.replyTo, 125, null);
                        startPubnub(msg.replyTo);
                    } else if (msg.replyTo != null) {
                        serviceModel.registerClient((String) msg.obj, msg.replyTo);
                    }
                    break;
                case 103: // unregister a client
                    serviceModel.unregisterClient((String) msg.obj, msg.replyTo);
                    waitingClients.remove(msg.replyTo);
                    break;
                case 110: // receive the channel's messages again
                    setReceiving((String) msg.obj, true);
                    break;
                case 112: // start pubnub
                    startPubnub(msg.replyTo);
                    break;
                case 117: // stop receiving the channel's messages
                    setReceiving((String) msg.obj, false);
                    break;
                case 121: // suspend pubnub
                    stopPubnub();
                    break;
                case 122: // a conversation is open on screen: its messages are read
                    openDirectChannel = (String) msg.obj;
                    resetUnread(openDirectChannel);
                    break;
                case 123: // the conversation was closed
                    openDirectChannel = null;
                    break;
                case 124: // the last message of every channel, for the inbox
                    fetchLastMessageHistories(msg.replyTo);
                    break;
                case 126: // the channel's messages were read
                    resetUnread((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
