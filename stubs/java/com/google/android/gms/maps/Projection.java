// Stand-in for the Google Maps Android API's com.google.android.gms.maps.Projection: turns points
// on the globe into pixels of the map view and back, for the camera and view size it was made
// with, in Web Mercator (the world is 256 * 2^zoom pixels wide; the camera target is the view's
// centre).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The world width in pixels at the zoom. */
    static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    /** The point's x in a world of size 1. */
    static double unitX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    /** The point's y in a world of size 1, 0 at the north edge. */
    static double unitY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromUnit(double x, double y) {
        double longitude = x * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /**
     * Ignores the camera's tilt and bearing, which the real Projection takes into account.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom);
        double x = (unitX(location) - unitX(camera.target)) * world + width / 2.0;
        double y = (unitY(location) - unitY(camera.target)) * world + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        double x = unitX(camera.target) + (point.x - width / 2.0) / world;
        double y = unitY(camera.target) + (point.y - height / 2.0) / world;
        return fromUnit(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, nearLeft.longitude),
                new LatLng(farRight.latitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
