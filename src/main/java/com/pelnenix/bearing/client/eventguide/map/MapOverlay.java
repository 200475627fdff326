package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.view.View;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The markers put on one map, each with the location it stands for, and the popup shown for a
 * tapped marker.
 */
public class MapOverlay {

    /**
     * Linked, so getMarkers returns markers in the order they were set. Every access to the map is
     * synchronized on this overlay.
     */
    private final LinkedHashMap<Marker, LocationWrapperFactory.BaseLocation> locations =
            new LinkedHashMap<Marker, LocationWrapperFactory.BaseLocation>();
    private final PopupHelper popupHelper;

    public MapOverlay(String mapOid) {
        popupHelper = new PopupHelper(mapOid);
    }

    /** A copy, so markers can be removed while walking it. */
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<Marker>(locations.keySet());
    }

    public synchronized LocationWrapperFactory.BaseLocation getLocationForMarker(Marker marker) {
        return locations.get(marker);
    }

    public synchronized void setLocationForMarker(Marker marker, LocationWrapperFactory.BaseLocation location) {
        locations.put(marker, location);
    }

    public synchronized void clearAllMarkers() {
        locations.clear();
        // The popup goes with the markers, so no popup stays open for a location that is gone.
        popupHelper.dismiss();
    }

    public PopupHelper getPopupHelper() {
        return popupHelper;
    }

    /**
     * Fills the popup for the marker's location inside the container and returns its view, or null
     * when the marker is not one of this overlay's.
     */
    public View showMarker(Marker marker, Context context, View containerView) {
        // Final, so the anonymous item below can return it.
        final LocationWrapperFactory.BaseLocation location = getLocationForMarker(marker);
        if (location == null) {
            return null;
        }
        // The popup gets only this one location, the one looked up for the tapped marker.
        return popupHelper.show(context, new ILocationItem() {
            @Override
            public LocationWrapperFactory.BaseLocation getLocation() {
                return location;
            }
        }, containerView);
    }
}
