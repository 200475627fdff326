// Stand-in for the Google Maps Android API's com.google.android.gms.maps.CameraUpdateFactory:
// makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This stub offers four of the library's factory methods; the library also has zoomIn, zoomOut,
 * zoomTo, zoomBy, scrollBy and a newLatLngBounds taking padding alone.
 */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return position;
            }
        };
    }

    /** Centres the camera on the point, keeping its zoom. */
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the greatest zoom at which they fit in a width x height area
     * less padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                double spanX = Math.abs(Projection.unitX(bounds.northeast) - Projection.unitX(bounds.southwest));
                double spanY = Math.abs(Projection.unitY(bounds.southwest) - Projection.unitY(bounds.northeast));
                double availableX = Math.max(1, width - 2 * padding);
                double availableY = Math.max(1, height - 2 * padding);
                double zoomX = spanX > 0 ? log2(availableX / (Projection.TILE_SIZE * spanX)) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? log2(availableY / (Projection.TILE_SIZE * spanY)) : GoogleMap.MAX_ZOOM;
                float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
                double centerX = (Projection.unitX(bounds.northeast) + Projection.unitX(bounds.southwest)) / 2.0;
                double centerY = (Projection.unitY(bounds.northeast) + Projection.unitY(bounds.southwest)) / 2.0;
                return new CameraPosition(Projection.fromUnit(centerX, centerY), zoom, 0f, 0f);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
