package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * A banner that decides whether it is shown and remembers being dismissed.
 */
public interface AlertBannerActions {
    /**
     * Asked before the banner is shown; after dismiss() it should answer false.
     */
    boolean shouldDisplay();

    void dismiss();
}
