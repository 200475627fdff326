package com.pelnenix.bearing.client.maps.model;

public class MapPoint {
}
