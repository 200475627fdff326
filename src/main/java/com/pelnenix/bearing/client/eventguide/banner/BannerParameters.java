package com.pelnenix.bearing.client.eventguide.banner;

import java.util.ArrayList;
import java.util.List;

/**
 * What picks the banners BannerService rotates: the event, the user's groups (banners restricted
 * to other groups are left out) and the order the banners are shown in.
 */
public class BannerParameters {

    /**
     * Null until it is set.
     */
    private String eventOid;
    private List<String> groupOids = new ArrayList<String>();
    private List<String> bannerOidsByPriority = new ArrayList<String>();

    public String getEventOid() {
        return eventOid;
    }

    public void setEventOid(String eventOid) {
        this.eventOid = eventOid;
    }

    public List<String> getGroupOids() {
        // Returns the held list itself, so changes to it change these parameters.
        return groupOids;
    }

    public void setGroupOids(List<String> groupOids) {
        // Null becomes an empty list, so the getters never return null.
        this.groupOids = groupOids != null ? groupOids : new ArrayList<String>();
    }

    /** Banner oids, first shown first. */
    public List<String> getBannerOidsByPriority() {
        return bannerOidsByPriority;
    }

    public void setBannerOidsByPriority(List<String> bannerOidsByPriority) {
        this.bannerOidsByPriority = bannerOidsByPriority != null ? bannerOidsByPriority : new ArrayList<String>();
    }
}
