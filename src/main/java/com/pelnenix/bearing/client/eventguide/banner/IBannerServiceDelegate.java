package com.pelnenix.bearing.client.eventguide.banner;

/** Told by {@link BannerService} each time the banner to show changes. */
public interface IBannerServiceDelegate {

    /** The service's next banner (possibly null, when the event has none) is now the one to show. */
    void bannerTimerFired();
}
