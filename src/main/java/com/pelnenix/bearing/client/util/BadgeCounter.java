package com.pelnenix.bearing.client.util;

/**
 * The text of a count badge.
 */
public class BadgeCounter {

    static final int MAX_SHOWN = 99;

    private BadgeCounter() {
    }

    /** "" for no items (the badge shows nothing), the count up to 99, "99+" above. */
    public static String getCountString(int count) {
        if (count <= 0) {
            return "";
        }
        // E.g. 5 gives "5", 99 gives "99", 100 gives "99+".
        return count > MAX_SHOWN ? MAX_SHOWN + "+" : Integer.toString(count);
    }
}
