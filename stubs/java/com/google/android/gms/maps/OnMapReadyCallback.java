// Stand-in for the Google Maps Android API's com.google.android.gms.maps.OnMapReadyCallback: given
// the map of a MapView once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
