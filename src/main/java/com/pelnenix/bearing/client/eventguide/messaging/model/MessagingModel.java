package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.content.Context;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This model contains the {@link MessageHistory} of a single conversation and
 * holds the logic functionality to load the messages and manipulate the state
 * of the model.
 *
 */
public class MessagingModel extends Model<List<Message>> {
    private MessageHistory history;
    private List<Message> messages;

    private static final String TAG = MessagingModel.class.getSimpleName();

    public MessagingModel() {}

    public void setHistory(MessageHistory history) {
        // An incoming history with zeroed start and end tokens does not replace an existing one.
        if (history != null && this.history != null && history.getStartToken().getValue() == 0 && history.getEndToken().getValue() == 0) {
        } else {
            this.history = history;
        }
    }

    private void loadFromHistory() {
        if (history == null) {
            return;
        }
        messages = history.getMessages();
    }

    @Override
    public int getCount() {
        if (messages == null) {
            return 0;
        }
        return messages.size();
    }

    /**
     * Only the last message is compared, so an equal message that appears earlier in the list is
     * not caught.
     */
    private boolean isDuplicate(Message message) {
        if (getCount() > 0) {
            Message previousMessage = messages.get(getCount() - 1);
            if (previousMessage != null && previousMessage.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the given message to this model and corresponding history
     *
     * @param message The {@link Message} to be added to the model and history
     */
    public boolean add(Message message) {
        // Nothing is added until loadWithMore has run and a history is set.
        if (messages != null && history != null && message != null) {
            if (!isDuplicate(message)) {
                history.add(message);
                messages.add(message);
                return true;
            }
        }
        return false;
    }


    @Override
    public Message getItem(int position) {
        if (messages == null) {
            return null;
        }
        return messages.get(position);
    }

    /**
     * Load this model's messages from its {@link MessageHistory}. Note: the <more>
     * parameter is ignored, as there is no "fetchMore" functionality for a model
     * made up of a single conversation
     *
     * @param more Ignored parameter
     */
    @Override
    public void loadWithMore(boolean more) {
        // A load is skipped while one is already in progress. The load runs synchronously between
        // the two state changes.
        if (isLoading()) {
            return;
        }
        setState(ModelState.loading);
        loadFromHistory(); // populates the messages from the history
        setState(ModelState.loaded);
    }

    @Override
    public boolean isEmpty() {
        return messages == null || messages.size() == 0;
    }

    public MessageHistory getHistory() {
        return history;
    }

    /**
     * Adds a message that arrived on the open conversation.
     *
     * @param message The message
     * @param read Whether the user has seen it (true while the conversation is on screen)
     * @param sender The user who sent it
     * @return false when the model holds no history yet or the message is already the last one
     */
    public boolean addMessage(Message message, boolean read, User sender) {
        if (message == null) {
            return false;
        }
        if (messages == null) {
            // A history without messages (a new conversation) is set but its list not loaded yet.
            loadFromHistory();
        }
        message.setRead(read);
        return add(message);
    }

    /**
     * Shows the given messages (those of this model's history).
     *
     * @param context The context the messages are shown in
     * @param entries The messages, in history order
     */
    public void loadMessages(Context context, List<Message> entries) {
        setState(ModelState.loading);
        messages = new ArrayList<>(entries);
        setState(ModelState.loaded);
    }

    /**
     * Stores the history on the device, encrypted for the other party of the channel, so it can be
     * shown offline. Does nothing without a history or when the channel is unknown.
     *
     * @param channel The channel of the conversation
     */
    public void writeHistory(String channel) {
        if (history == null) {
            return;
        }
        String recipientOid = MessageHistory.recipientOidForChannel(channel);
        if (recipientOid == null) {
            CCLogger.warn(TAG, "writeHistory", "Unable to write history - unknown channel = " + channel);
            return;
        }
        try {
            history.write(recipientOid);
        } catch (Exception e) {
            CCLogger.error(TAG, "writeHistory", "Unable to write history for channel = " + channel, e);
        }
    }
}
