package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Told when an alert banner of a detail page is tapped or dismissed.
 */
public interface AlertBannerCallback {
    void onBannerClick();

    /**
     * Called when the user closes the banner, as opposed to tapping it.
     */
    void onDismiss();
}
