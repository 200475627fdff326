package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing a message history
 */

public class MessageHistory extends SecureKey implements Comparable<MessageHistory> {
    private static final String TAG = MessageHistory.class.getSimpleName();
    /**
     * Shared across every history. getMessages locks on it while filtering.
     */
    public static DelayedMessages delayedMessages = new DelayedMessages();
    /**
     * The channel for the message history to store
     */
    private String channel;

    /**
     * The message history
     */
    private String history;

    /**
     * The start token for the history
     */
    private TimeToken startToken;

    /**
     * The end token for the history
     */
    private TimeToken endToken;

    /**
     * A map of oids to received message counts.
     */
    private Map<String, Integer> messageCounts;

    /**
     * The messages of this history, in history order; rebuilt each time the history is set.
     */
    public List<Message> entries = new ArrayList<>();


    /**
     * Constructor for a message history
     *
     * @param channel The name of the channel for the message
     */
    public MessageHistory(String channel) {
        setChannel(channel);
    }

    /**
     * Constructor for a MessageHistory
     *
     * @param channel The name of the channel for the message
     * @param history The history
     */
    public MessageHistory(String channel, String history) {
        setChannel(channel);
        setHistory(history);
    }

    /**
     *
     * @param channel {@link String} representing the channel
     * @param result
     */
    public MessageHistory(String channel, PNHistoryResult result) {
        // parse the list of messages
        List<PNHistoryItemResult> results = result.getMessages();

        Long startToken = result.getStartTimetoken();
        Long endToken = result.getEndTimetoken();

        JSONArray historyJson = new JSONArray();
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<results.size(); i++) {
            JsonElement entry = results.get(i).getEntry();
            if(entry.isJsonObject())
            {
                JSONObject msgJson = null;
                try {
                    msgJson = JSONObjectInstrumentation.init(entry.toString());
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "MessageHistory", "Unable to parse entry - " + historyJson + " - " + e.getMessage());
                }
                jsonArray.put(msgJson);
            }
        }

        historyJson.put(jsonArray);
        historyJson.put(startToken);
        historyJson.put(endToken);
        setChannel(channel);
        setHistory(JSONArrayInstrumentation.toString(historyJson));
    }

    /**
     * Set the channel this history exists on
     *
     * @param channel The channel the history exists on
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Get the channel
     *
     * @return The channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Set this entity's history
     *
     * @param history This entity's history
     */
    public void setHistory(String history) {
        this.history = history;
        parseTimeTokens();
        entries = getMessages();
    }

    /**
     * Get this entity's history
     *
     * @return This entity's history
     */
    public String getHistory() {
        return history;
    }

    /**
     * Determine if we have a valid history
     *
     * @return true if this entity's history is valid
     */
    public boolean isValid() {
        // Accepts only the form [[messages],start,end] where both tokens are unsigned integers.
        // For example "[[],0,0]" matches, but a negative or missing token fails. Everything that
        // parses the history relies on this check.
        return history != null && history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]");
    }

    /**
     * Parse the start and end time tokens from this entity's history
     */
    private void parseTimeTokens() {
        // On invalid input the previous tokens are kept rather than cleared.
        if (!isValid()) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - history is not properly formatted - " + history);
            return;
        }

        try {
            JSONArray start = JSONArrayInstrumentation.init(history);

            long startTimetoken = start.getLong(1);
            startToken = new TimeToken(startTimetoken);

            long endTimetoken = start.getLong(2);
            endToken = new TimeToken(endTimetoken);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from history - " + history + " - " + e.getMessage());
        }
    }

    /**
     * Get a list of {@link Message} objects stored in this history
     *
     * @return The list of {@link Message} objects stored in this history
     */
    public List<Message> getMessages() {
        // Rebuilds the per-receiver counts on every call. Messages held in delayedMessages are
        // neither returned nor counted.
        messageCounts = new HashMap<>();

        List<Message> messageList = new ArrayList<>();

        if (!isValid()) {
            CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel - history is not properly formatted - " + history);
            return messageList;
        }

        try {
            JSONArray instrumentedObject = JSONArrayInstrumentation.init(history);
            JSONArray messages = instrumentedObject.getJSONArray(0);
            for (int i=0; i<messages.length(); i++) {
                Object msg = messages.get(i);

                if (msg instanceof JSONObject) {
                    JSONObject message = (JSONObject)msg;
                    // Unwraps entries stored in a serialised form that wraps the fields in a
                    // "nameValuePairs" object.
                    if (message.has("nameValuePairs")) {
                        message = message.getJSONObject("nameValuePairs");
                    }
                    Message msgModel = new Message(channel, message);
                    synchronized(delayedMessages) {
                        if (!delayedMessages.delay(msgModel)) {
                            // The count is keyed by the receiver, after dashed oids have been
                            // translated to messaging ids.
                            Integer count = messageCounts.get(msgModel.getReceiverOid());
                            if (count == null) {
                                count = 0;
                            }
                            messageCounts.put(msgModel.getReceiverOid(), count + 1);

                            messageList.add(msgModel);
                        }
                    }
                } else {
                    CCLogger.warn(TAG, "getMessages", "Unable to process message = " + msg);
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history + " - could not parse json", e);
        }

        return messageList;
    }

    /**
     * Deletes the given key from the database to ensure future access to the encrypted file fails even if the file is still present.
     *
     * @param keyName - {@link String} representing the key name value.
     */
    private void deleteKey(String keyName) {
        if(storageManager == null){
            storageManager = StorageManager.getInstance();
        }
        DatabaseQueryHelper db = storageManager.getDatabaseQueryHelper();
        // escape quotes so the key stays a single SQL string literal
        String deleteQuery = "DELETE FROM message_history WHERE key_name = " + "'" + keyName.replace("'", "''") + "'";

        if((Object) db instanceof SQLiteDatabase)
            SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, deleteQuery);
        else
            db.execSQL(deleteQuery);
    }

    /**
     * Get the table name corresponding to the {@link MessageHistory} model
     *
     * @return The table name corresponding to the {@link MessageHistory} model
     */
    @Override
    protected String getTableName() {
        return "message_history";
    }

    /**
     * Get the file path of the file where the {@link MessageHistory} will be stored
     *
     * @return The file path of the file where the {@link MessageHistory} will be stored
     */
    private String getFilePath() {
        // The file is named only by channel, so different recipients on the same channel share one
        // path. The key name is what tells them apart.
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + channel;
    }

    /**
     * Write this {@link MessageHistory} object to a corresponding file
     *
     * @param recipientOid The recipientOid of the other user with whom this
     *                     history corresponds
     * @throws IOException If we fail to write the history to a file
     * @throws NoSuchPaddingException If the cipher used for encryption does not exist
     * @throws NoSuchAlgorithmException If an appropriate key generator could not be found
     * @throws InvalidKeyException If there was a problem with the key used for encryption
     */
    public void write(String recipientOid) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // The key is specific to recipient, current user and selected event. A history written
        // under one event cannot be decrypted with another event's key.
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, getKeyName(recipientOid));

        if (cipher == null) {
            CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");
            return;
        }
        String filePath = getFilePath();

        // if file exists, delete
        File file = new File(filePath);
        // The old file is removed before the new ciphertext is written.
        if(file.exists()){
            file.delete();
        }

        CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(filePath), cipher);
        cos.write(getHistory().getBytes("UTF-8"));
        cos.flush();
        cos.close();
    }

    private String getKeyName(String recipientOid) {
        // The three ids are concatenated with no separator.
        return recipientOid + User.getInstance().getOid() + Event.getSelectedEventOid();
    }

    /**
     * Read in the history from a file and set it as this entity's history
     *
     * @param recipientOid The recipientOid of the other user with whom this
     *                     history corresponds
     * @return true if the read was successful, false otherwise
     * @throws IOException If we fail to read the history from a file
     * @throws InvalidKeyException If the key used for encryption was invalid
     * @throws NoSuchAlgorithmException If an appropriate key generator could not be found
     * @throws NoSuchPaddingException If the cipher used for encryption does not exist
     */
    public boolean read(String recipientOid) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // No cipher or a missing file returns false without cleanup. Any other read error deletes
        // both the file and its database key, so the history cannot be reopened.
        String keyName = getKeyName(recipientOid);
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, getKeyName(recipientOid));

        if (cipher == null) {
            CCLogger.warn(TAG, "read", "Unable to read history due to invalid cipher.");
            return false;
        }

        String filePath = getFilePath();
        CipherInputStream cis = null;
        try {
            cis = new CipherInputStream(new FileInputStream(filePath), cipher);
            String history = CharStreams.toString(new InputStreamReader(cis, "UTF-8"));

            // Content that fails isValid is still stored and true is returned, but the tokens keep
            // their previous values.
            setHistory(history);
            // the file was read and decrypted; a failed decryption surfaces as an IOException
            return true;
        } catch (FileNotFoundException ex) {
            // no history file yet
            return false;
        } catch (IOException ex) {
            CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", cleaning up history file and db - " + ex.getMessage());
            cleanUp(filePath, keyName);
            return false;
        } finally {
            if (cis != null) {
                cis.close();
            }
        }
    }

    /**
     * Remove the file and database entries on a failed attempt to read
     *
     * @param filePath The filepath
     * @param keyName The keyname
     */
    private void cleanUp(String filePath, String keyName) {
        File file = new File(filePath);
        if(file.exists()){
            file.delete();
        }

        deleteKey(keyName);
    }

    /**
     * Get the start token for this entity's history
     *
     * @return The start token for this entity's history
     */
    public TimeToken getStartToken() {
        return startToken;
    }

    /**
     * Get the end token for this entity's history
     *
     * @return The end token for this entity's history
     */
    public TimeToken getEndToken() {
        return endToken;
    }

    /**
     * Determine if this history already contains the given {@link Message}
     *
     * @param message The {@link Message} to check
     * @return true if the given message is already a part of this history
     */
    public boolean contains(Message message) {
        List<Message> messages = getMessages();

        if (messages.contains(message)) {
            return true;
        }

        return false;
    }

    /**
     * Add the given {@link Message} to this history
     *
     * @param message The {@link Message} that will be added to this history
     */
    public void add(Message message) {
        // append the message; the start token stays, the end token becomes the message's send date
        if (isValid()) {
            try {
                JSONArray historyJson = JSONArrayInstrumentation.init(history);
                JSONArray newHistory = new JSONArray();

                JSONArray messages = historyJson.getJSONArray(0);
                messages.put(message);
                newHistory.put(messages);

                newHistory.put(historyJson.getLong(1));

                long time = message.getSendDate();
                TimeToken token = new TimeToken(time);
                // The send date is in milliseconds. Multiplying by 10000 gives the 100-nanosecond
                // units of the start token, for example 1500 ms becomes 15000000.
                newHistory.put(token.convertFromSystemTime());

                setHistory(JSONArrayInstrumentation.toString(newHistory));

            } catch (JSONException e) {
                CCLogger.error(TAG, "add", "Unable to add message = " + message + " to history = " + history, e);
            }
        }
    }

    /**
     *
     * @param otherOid {@link String} representing the user from whom to get a sent message count
     * @return {@link Integer}
     *          null if {@link User} has not sent messages to <otherOid> OR if the user has not received any messages
     */
    public Integer getReceivedMessagesCount(String otherOid) {
        // collect messages if we haven't already.
        getMessages();

        Integer count = messageCounts.get(otherOid);
        return count == null ? null : count;
    }

    /**
     * Return a history for the given channel with no messages, whose start and end points are the current time
     *
     * @param channel The name of the channel
     * @return An empty history for the given channel whose start and end points are the current time
     */
    public static MessageHistory emptyHistory(String channel) {
        MessageHistory history = new MessageHistory(channel);
        TimeToken token = new TimeToken(System.currentTimeMillis());
        long time = token.convertFromSystemTime();
        // Start and end are the same instant, so the result passes isValid with no messages.
        history.setHistory("[[]," + time + "," + time + "]");

        return history;
    }

    /**
     * The history of the channel stored on the device, or null when there is none or it cannot be
     * read.
     *
     * @param channel The name of the channel
     */
    public static MessageHistory readFromDisk(String channel) {
        String recipientOid = recipientOidForChannel(channel);
        if (recipientOid == null) {
            return null;
        }
        MessageHistory history = new MessageHistory(channel);
        try {
            return history.read(recipientOid) ? history : null;
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            CCLogger.warn(TAG, "readFromDisk", "Unable to read history for channel = " + channel + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * The other party of the user's conversation on the channel, from the channels stored with the
     * last subscriptions; null when the channel is unknown.
     */
    public static String recipientOidForChannel(String channel) {
        MessagingChannel messagingChannel = new MessagingSubscriptions().readChannels().get(channel);
        return messagingChannel != null ? messagingChannel.getOtherOid(User.getInstance().getOid()) : null;
    }

    /**
     * Histories are ordered by their end (their latest message); a missing history counts as
     * older than any.
     */
    @Override
    public int compareTo(MessageHistory other) {
        if (other == null) {
            return 1;
        }
        long end = endToken != null ? endToken.getValue() : 0;
        long otherEnd = other.endToken != null ? other.endToken.getValue() : 0;
        return Long.compare(end, otherEnd);
    }

    /**
     * Static class describing a {@link TimeToken}
     */
    public static class TimeToken {
        private long value;

        public TimeToken(long value) {
            this.value = value;
        }

        /**
         * Convert this {@link TimeToken} to a {@link String}
         */
        public String toString() {
            return Long.toString(value);
        }

        /**
         * Converts a time token from system time (based in Java conventions) to
         * pubnub time (which requires 100-nanosecond intervals, unlike the Java
         * convention of milliseconds)
         *
         * @return The converted time
         */
        public long convertFromSystemTime() {
            // One millisecond equals 10000 units of 100 nanoseconds. Values above about 9.2e14 ms
            // overflow the long.
            return value * 10000;
        }

        /**
         * Gets the value of the timestamp
         *
         * @return The value
         */
        public long getValue() {
            return value;
        }
    }

}
