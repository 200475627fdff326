package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.JsonParser;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A message sent on a conversation comes back from PubNub's subscription (delivered here straight
 * to the service's subscribe callback, as PubNub would, with no network), reaches the client of
 * the channel and is kept in the conversation's history; the sender is the attendee with that
 * messaging id in the event's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String EVENT_OID = "evt-chat";
    private static final String CHANNEL = "ch-ada-grace";

    private final List<android.os.Message> delivered = new ArrayList<>();
    private final List<Message> heardByService = new ArrayList<>();
    private MessagingServiceModel serviceModel;
    private SubPnCallback subscribeCallback;

    @Before
    public void setUp() throws Exception {
        JSONObject json = new JSONObject().put("oid", EVENT_OID).put("name", "Harbour Summit")
                .put("start_date", "2026-12-14").put("end_date", "2026-12-15").put("time_zone", "America/New_York");
        Event.setSelectedEvent(Event.fromJSON(json));
        StorageManager.setEventDatabaseOid(EVENT_OID);
        // The event's database file at the open helper's version (1), as a download leaves it;
        // the migration writes the schema.
        File file = new File(DatabaseHelper.getEventDBFullPathForOid(EVENT_OID));
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(1);
        db.close();
        assertEquals(EventDatabaseMigrationUtility.MigrationStatus.SUCCESS,
                EventDatabaseMigrationUtility.migrate(RuntimeEnvironment.getApplication(), EVENT_OID));

        serviceModel = new MessagingServiceModel();
        serviceModel.registerClient(CHANNEL, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                delivered.add(android.os.Message.obtain(msg));
            }
        }));
        // The client hears that it is registered (115) before any message.
        ShadowLooper.idleMainLooper();
        assertEquals(1, delivered.size());
        assertEquals(115, delivered.get(0).what);
        delivered.clear();
        subscribeCallback = new SubPnCallback(serviceModel, new MessagingService.IOnMessageReceived() {
            @Override
            public void onMessageReceived(Message message, String channelOid) {
                heardByService.add(message);
            }
        }, null);
    }

    @After
    public void tearDown() {
        // The user read here (nobody signed in) is not kept for later tests.
        User.setInstance(null);
        StorageManager.getInstance().closeEventDatabase(StorageManager.getEventDBName(EVENT_OID));
        StorageManager.setEventDatabaseOid(null);
        Event.setSelectedEvent((Event) null);
    }

    private void echo(String channel, JSONObject published) {
        subscribeCallback.message(null, PNMessageResult.builder().channel(channel)
                .message(new JsonParser().parse(published.toString())).build());
        ShadowLooper.idleMainLooper();
    }

    private static void saveAttendee(String oid, String messagingId, String first, String last) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.setIdent(oid);
        attendee.setMessagingId(messagingId);
        attendee.setFirstName(first);
        attendee.setLastName(last);
        attendee.save();
    }

    @Test
    public void sentMessageIsKeptInTheConversationHistory() throws Exception {
        saveAttendee("att-grace", "usr-grace", "Grace", "Hopper");
        Message sent = new Message(CHANNEL, "See you at the keynote", "usr-grace", "usr-ada",
                1_800_000_000_000L, EVENT_OID);
        echo(CHANNEL, sent);

        assertEquals(1, heardByService.size());
        assertEquals(1, delivered.size());
        assertEquals(109, delivered.get(0).what);
        Message received = (Message) delivered.get(0).obj;
        assertEquals("See you at the keynote", received.getText());

        Context context = RuntimeEnvironment.getApplication();
        User sender = User.getUser(context, received.optString("sender_oid", null));
        assertNotNull(sender);
        assertEquals("usr-grace", sender.oid);
        assertEquals("Grace Hopper", sender.getDisplayName(context));

        MessagingModel model = new MessagingModel();
        model.setHistory(MessageHistory.emptyHistory(CHANNEL));
        model.loadWithMore(false);
        assertTrue(model.addMessage(received, true, sender));
        // The same message arriving again is not kept twice.
        assertFalse(model.addMessage(received, true, sender));

        List<Message> kept = new MessageHistory(CHANNEL, model.getHistory().getHistory()).getMessages();
        assertEquals(1, kept.size());
        assertEquals("See you at the keynote", kept.get(0).getText());
        assertEquals("usr-grace", kept.get(0).optString("sender_oid"));
    }

    @Test
    public void messageWithoutEventArrivingTwiceIsKeptOnce() throws Exception {
        saveAttendee("att-grace", "usr-grace", "Grace", "Hopper");
        // A message that names no event comes back twice from the subscription.
        Message sent = new Message(CHANNEL, "Room 4 is free", "usr-grace", "usr-ada", 1_800_000_000_000L, null);
        echo(CHANNEL, sent);
        echo(CHANNEL, sent);
        assertEquals(2, delivered.size());

        User sender = User.getUser(RuntimeEnvironment.getApplication(), "usr-grace");
        MessagingModel model = new MessagingModel();
        model.setHistory(MessageHistory.emptyHistory(CHANNEL));
        model.loadWithMore(false);
        assertTrue(model.addMessage((Message) delivered.get(0).obj, true, sender));
        assertFalse(model.addMessage((Message) delivered.get(1).obj, true, sender));
        assertEquals(1, model.getCount());
    }

    @Test
    public void messagesReachOnlyTheClientsOfTheirChannel() throws Exception {
        echo("ch-other", new Message("ch-other", "Elsewhere", "usr-x", "usr-y", 1L, EVENT_OID));
        // The service hears every message; the conversation's client only its own channel.
        assertEquals(1, heardByService.size());
        assertTrue(delivered.isEmpty());

        // A message without text is a targeted message (here not a new channel): nobody hears it.
        echo(CHANNEL, new JSONObject().put("type", "something_else"));
        assertEquals(1, heardByService.size());
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void otherUsersAreFoundByMessagingIdOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveAttendee("att-hidden", "usr-hidden", "", "");
        assertNull(User.getUser(context, "usr-unknown"));
        assertNull(User.getUser(context, null));
        // Nobody of that messaging id has a name: the name is unavailable.
        assertEquals("Name unavailable", User.getUser(context, "usr-hidden").getDisplayName(context));
        // Fetching from the attendee directory needs a signed-in user.
        try {
            User.checkAndFetchUser("usr-unknown");
            fail("fetched without a signed-in user");
        } catch (AccessHandler.TokenRequiredException expected) {
            // nobody is signed in
        }
    }
}
