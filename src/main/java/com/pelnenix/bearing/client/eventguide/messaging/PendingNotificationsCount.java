package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory count of messages that arrived and are not read yet, kept per conversation
 * (channel) for the whole app; the messages badge shows their sum. Cleared when messaging stops
 * and when the event directory opens.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    /**
     * A concurrent map, so set, clear and aggregate may run on different threads without locking.
     */
    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    private PendingNotificationsCount() {
    }

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    /** Sets the unread count of one conversation; 0 or less drops it. */
    public void set(String channel, long count) {
        // Only positive counts are kept, so the map holds just conversations with unread messages.
        // A null channel throws, because ConcurrentHashMap takes no null keys.
        if (count > 0) {
            counts.put(channel, count);
        } else {
            counts.remove(channel);
        }
    }

    /** The unread count over all conversations. */
    public long aggregate() {
        long total = 0;
        // Sums the counts as they stand during the walk; a set made meanwhile may or may not be
        // included.
        for (long count : counts.values()) {
            total += count;
        }
        return total;
    }

    public void clear() {
        counts.clear();
    }
}
