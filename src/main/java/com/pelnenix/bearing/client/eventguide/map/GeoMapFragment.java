package com.pelnenix.bearing.client.eventguide.map;

/**
 * A geographic map: the Google map itself with the event's markers at their latitude and
 * longitude; everything is done by BaseExtendedMapFragment.
 */
public class GeoMapFragment extends BaseExtendedMapFragment {
}
