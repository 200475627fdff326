package com.pelnenix.bearing.client.maps.model;

/**
 * A point on a map image, in the image's pixels.
 */
public class MapPoint {
    private final float x;
    private final float y;

    /**
     * Immutable; both values are in image pixels, not screen pixels.
     */
    public MapPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
