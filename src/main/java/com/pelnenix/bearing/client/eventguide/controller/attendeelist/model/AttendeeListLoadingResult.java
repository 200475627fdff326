package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import android.arch.paging.PagedList;

/**
 * A page list of the attendee directory and the message to show with it (why it is empty or
 * still loading); the message may be null.
 */
public class AttendeeListLoadingResult {
    /**
     * Both are set once. The fragment hands pagedList to its adapter as is, where null means no
     * rows.
     */
    private final PagedList<AttendeeListItem> pagedList;
    private final String loadingStateMessage;

    public AttendeeListLoadingResult(PagedList<AttendeeListItem> pagedList, String loadingStateMessage) {
        this.pagedList = pagedList;
        this.loadingStateMessage = loadingStateMessage;
    }

    public PagedList<AttendeeListItem> getPagedList() {
        return pagedList;
    }

    public String getLoadingStateMessage() {
        return loadingStateMessage;
    }
}
