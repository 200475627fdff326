package com.pelnenix.bearing.client.maps.model.tileprovider;

/**
 * One tile of an image map: its tile zoom (0 full size, -1 half, -2 quarter) and its column and row.
 */
public class MapTile {
    private final int zoomLevel;
    private final int x;
    private final int y;

    /**
     * x and y count tiles, not pixels, at the given zoom; the object is immutable.
     */
    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
