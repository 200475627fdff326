// Stand-in for the Google Maps Android API's com.google.android.gms.maps.UiSettings: which touch
// gestures move the stand-in map (dragging pans, a double tap zooms in). The plain map draws no
// zoom buttons or compass, and never tilts or turns.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    /** The plain map draws no zoom buttons. */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    /** The plain map draws no compass. */
    public void setCompassEnabled(boolean enabled) {
    }

    /** The plain map never turns. */
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    /** The plain map never tilts. */
    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }
}
