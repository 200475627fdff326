package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a session detail page's main section (or its photos section) is tapped.
 */
public interface SessionDetailMainCallback {
    /**
     * 0 note, 1 reminder, 2 schedule and 3 bookmark come from the main section; 4 comes from the
     * photos section's add button.
     */
    void bottomButtonClicked(int row);
}
