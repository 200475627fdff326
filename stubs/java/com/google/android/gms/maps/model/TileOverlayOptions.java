// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.TileOverlayOptions:
// the settings of a tile overlay to add to a map, here its tile provider.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
