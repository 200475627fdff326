package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a person's main section is tapped (0 note, 1 message, 2 contact, 3 meeting).
 */
public interface ContactablePersonDetailMainCallback {
    /**
     * index is one of 0 to 3, in the order listed above.
     */
    void bottomButtonClicked(int index);
}
