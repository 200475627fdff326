// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.TileOverlay: a tile
// layer on a map, drawn from its provider's tiles (kept here once decoded).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

public final class TileOverlay {

    private final TileProvider provider;
    private final LruCache<String, Bitmap> tiles = new LruCache<>(64);
    /** Tiles the provider has none of, not asked for again. */
    private final Set<String> missing = new HashSet<>();

    public TileOverlay(TileOverlayOptions options) {
        this.provider = options.getTileProvider();
    }

    /**
     * The decoded tile at x, y of the zoom level, or null where the provider has none (for now).
     */
    public Bitmap getTileBitmap(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (provider == null || missing.contains(key)) {
            return null;
        }
        Bitmap bitmap = tiles.get(key);
        if (bitmap == null) {
            Tile tile = provider.getTile(x, y, zoom);
            if (tile == null) {
                return null;
            }
            if (tile != TileProvider.NO_TILE && tile.data != null) {
                bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            }
            if (bitmap == null) {
                missing.add(key);
                return null;
            }
            tiles.put(key, bitmap);
        }
        return bitmap;
    }
}
