package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A model that holds the data used for the My Messages screen. This screen has a master-detail view. This model
 * maintains the 'master' list (i.e. a list of InboxItems).
 */
public class MyMessagesDataModel extends AbstractList<MessageHistory> {
    private static final String TAG = MyMessagesDataModel.class.getSimpleName();
    private List<InboxItem> inboxItems;
    private final List<MessageHistory> histories;

    public MyMessagesDataModel(){
        inboxItems = new ArrayList<InboxItem>();
        // Synchronized because histories may be added from another thread while the inbox is
        // loading.
        histories = Collections.synchronizedList(new ArrayList<MessageHistory>());
    }

    /**
     * Reset the state of this model to its initial configuration (i.e. no data is in play).
     */
    public void clearData(){
        histories.clear();
        inboxItems.clear();
    }

    /**
     * Add the messages in a MessageHistory to the model.
     * @param history The MessageHistory with the message for this model to add.
     */
    public void addHistory(MessageHistory history){
        if (history == null){
            CCLogger.error(TAG, "addHistory", "Unable to add undefined message history.");
            return;
        }
        // Only the history is stored; inbox items are built later by loadInboxItems.
        histories.add(history);
    }

    /**
     * Based on the history list, load the inbox items and sort them. Each history has a 1-1 mapping to an inbox item.
     */
    public void loadInboxItems(){
        // Lock the list while iterating, since histories may be added from another thread.
        synchronized (histories){
            // Inbox items are appended without clearing, so calling this twice without clearData
            // duplicates entries.
            for (MessageHistory history : histories){
                List<Message> messages = history.getMessages();
                // Histories with no messages or no other party produce no inbox item, so the inbox
                // can be shorter than the history list.
                if (messages.isEmpty()) continue;
                Message firstMessage = messages.get(0);
                String sender = firstMessage.getOtherOid(User.getInstance().getOid());
                if (sender == null) continue;
                setMessageReadState(sender, firstMessage);
                Attendee attendee = getAttendee(sender);
                inboxItems.add(new InboxItem(firstMessage, attendee));
            }
        }
        // Sorting uses InboxItem's natural ordering.
        Collections.sort(inboxItems);
    }

    public List<InboxItem> getInboxItems(){
        return inboxItems;
    }

    /**
     * Looks up by OID first and falls back to the messaging_id field; the result may still be
     * null.
     */
    private Attendee getAttendee(String oid){
        Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
        if (attendee == null){
            attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", oid);
        }
        return attendee;
    }

    /**
     * Determine if the latest message in the MessageHistory for the given sender has been read. This is used in the
     * inbox to differentiate messages read from those unread.
     * @param sender The OID of a user from who's history we are getting messages.
     * @param mostRecent The last message received/sent from the user with sender OID.
     */
    private void setMessageReadState(String sender, Message mostRecent){
        try {
            // Failures while reading the stored history only leave the read flag unchanged, since
            // any exception is logged and ignored.
            MessageHistory history = new MessageHistory(mostRecent.getChannel());
            // The read state is only updated when a stored history for the sender could be read.
            if (history.read(sender)){
                mostRecent.setRead(history.contains(mostRecent));
            }
        }catch (Exception e){
            CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - " + e.getMessage());
        }
    }

    /**
     * The history at index, or null past the last one (the inbox's insertion walk stops on it).
     */
    @Override
    public MessageHistory get(int index) {
        return index < histories.size() ? histories.get(index) : null;
    }

    @Override
    public MessageHistory set(int index, MessageHistory history) {
        return histories.set(index, history);
    }

    @Override
    public void add(int index, MessageHistory history) {
        histories.add(index, history);
    }

    @Override
    public int size() {
        return histories.size();
    }
}
