// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.TileProvider: gives
// the map the tile image at x, y of a zoom level (x east and y south from the north-west corner).
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Answered where there is no tile, so the map stops asking for it. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile, NO_TILE when there is none, or null when it is not to be had now. */
    Tile getTile(int x, int y, int zoom);
}
