package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * One tab of the schedule screen: its view id, title, whether it offers the add button, and the nx
 * link of the list it shows.
 */
public class ScheduleTab {

    /**
     * Readable within the package directly, as well as through getTabId.
     */
    final int tabId;
    private final int titleId;
    private final boolean addButtonSupported;
    private final String nxUrl;

    public ScheduleTab(int tabId, int titleId, boolean addButtonSupported, String nxUrl) {
        this.tabId = tabId;
        this.titleId = titleId;
        this.addButtonSupported = addButtonSupported;
        this.nxUrl = nxUrl;
    }

    public int getTabId() {
        return tabId;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public boolean isAddButtonSupported() {
        return addButtonSupported;
    }
}
