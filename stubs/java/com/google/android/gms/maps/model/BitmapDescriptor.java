// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.BitmapDescriptor: a
// marker image, here a drawable resource of the app.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The real BitmapDescriptor has no such getter.
     */
    public int getResourceId() {
        return resourceId;
    }
}
