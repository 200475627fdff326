package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * An item shown on the map: the location (with what is at it) a popup describes.
 */
public interface ILocationItem {
    /**
     * The location may merge several rows found at the same map point.
     */
    LocationWrapperFactory.BaseLocation getLocation();
}
