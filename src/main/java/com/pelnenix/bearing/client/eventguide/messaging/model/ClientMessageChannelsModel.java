package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.content.ContentResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each conversation was last read: the index of the most recent message seen, by the user
 * on the other side, so that a conversation reopens there.
 */
public class ClientMessageChannelsModel {
    private static ClientMessageChannelsModel instance;

    private final Map<String, Integer> recentMessageIndexes = new HashMap<String, Integer>();

    /**
     * Synchronized so that two threads calling at once can't each make an instance.
     */
    public static synchronized ClientMessageChannelsModel getInstance() {
        if (instance == null) {
            instance = new ClientMessageChannelsModel();
        }
        return instance;
    }

    /** The index of the most recent message of the conversation with the user; -1 when none. */
    public synchronized int getRecentMessageIndex(ContentResolver resolver, String userName) {
        // A null user name always reads as -1, even if an index was stored under null, since
        // HashMap takes null keys.
        Integer index = userName != null ? recentMessageIndexes.get(userName) : null;
        return index != null ? index : -1;
    }

    public synchronized void setRecentMessageIndex(String userName, int index) {
        recentMessageIndexes.put(userName, index);
    }
}
