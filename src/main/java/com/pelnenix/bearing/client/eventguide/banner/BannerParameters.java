package com.pelnenix.bearing.client.eventguide.banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a banner rotation is built from: the event, the oids of its banners and each banner's
 * priority (lower shows first). Filled by Banner.getIdentifiers and Banner.getPriorities, read by
 * Banner.getBanners.
 */
public class BannerParameters {
    public String eventOid;
    public final List<String> identifiers = new ArrayList<>();
    public final Map<String, Integer> priorities = new HashMap<>();
}
