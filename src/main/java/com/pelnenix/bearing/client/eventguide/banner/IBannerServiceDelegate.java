package com.pelnenix.bearing.client.eventguide.banner;

/**
 * Told by BannerService each time the banner to show changes (BannerService.getNextBanner()).
 */
public interface IBannerServiceDelegate {
    /**
     * BannerFragment also calls this itself once the service connects.
     */
    void bannerTimerFired();
}
