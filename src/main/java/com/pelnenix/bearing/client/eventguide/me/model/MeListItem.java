package com.pelnenix.bearing.client.eventguide.me.model;

/**
 * A row of the "me" list: its title, icon, the nx url it opens and, for badged rows, a count.
 */
public class MeListItem {
    private final String title;
    private final int icon;
    private final String nxUrl;
    private final boolean badged;
    /**
     * The only mutable field: counts are set after construction and start at 0.
     */
    private int badgeCount;

    public MeListItem(String title, int icon, String nxUrl, boolean badged) {
        this.title = title;
        this.icon = icon;
        this.nxUrl = nxUrl;
        this.badged = badged;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public boolean isBadged() {
        return badged;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
