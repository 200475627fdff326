// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.Tile: one square
// image of a tile overlay, as encoded image bytes (PNG or JPEG) and its size in pixels.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
