package com.pelnenix.bearing.client.socialsharing.interfaces;

/**
 * A post or comment that may have been flagged (reported) by the user.
 */
public interface FlagIncludesYou {
    /**
     * True when the user's own flag is among the item's flags.
     */
    boolean getFlagIncludesYou();
}
