// Stand-in for the Google Maps Android API's com.google.android.gms.maps.CameraUpdate: a camera
// move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** Where the camera is after the move, from where it was and the map view's size. */
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
