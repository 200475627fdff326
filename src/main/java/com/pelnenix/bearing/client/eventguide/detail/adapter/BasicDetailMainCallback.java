package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a detail page's main section is tapped (0 note, 1 bookmark, ...).
 */
public interface BasicDetailMainCallback {
    /**
     * PersonMainSectionDataBinder passes 0 for note and 1 for bookmark.
     */
    void bottomButtonClicked(int index);
}
