/*
 * Supplies Google Maps tiles from image files on the device, mapping the top map zoom levels onto
 * stored tile levels and shifting rows so the image lines up. getTile builds the file path through
 * the FilesystemTileSource and serves bitmaps from an LruCache keyed by file path. Each bitmap is
 * re-encoded to PNG bytes for the Tile. Where no file exists, it returns a transparent tile at or
 * above the minimum zoom and NO_TILE below it. shutdown empties the cache.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.maps.model.tileprovider.MapTile;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CustomTileProvider implements TileProvider
{
    private LruCache<String, Bitmap> tileCache;

    /**
     * The cache is measured in kilobytes: cacheSize is a sixteenth of the heap limit, and sizeOf
     * reports each bitmap in KB. Example: a 64 MB limit gives 65536 KB and so a 4096 KB cache,
     * which holds 16 bitmaps of 256x256 at 4 bytes per pixel (256 KB each).
     */
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;

    private static final String TAG = "CustomTileProvider";
    private FilesystemTileSource tileSource;
    private Drawable loadingTile;
    private Bitmap transparentTile;

    public CustomTileProvider( FilesystemTileSource tileSource )
    {
        this.tileSource = tileSource;
        initTileCache();
    }

    private void initTileCache()
    {
        // Initialize the LRU cache for bitmaps
        tileCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
            }
        };
    }

    /** Call me to clean up after yourself.  Cleans up the tile cache.*/
    public void shutdown()
    {
        tileCache.evictAll();
    }

    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        // the Y needs to be shifted to align the tile top with the base of the map
        int y_shift = shiftToFitScale(y, zoom);
        // The file is looked up under the source's relative base path, using the shifted row and
        // the tile zoom (map zoom minus 21).
        File baseDir = new File(tileSource.getBaseRelativePath());
        final File file = new File(baseDir, tileSource.getTileRelativeFilenameString(new MapTile(mapZoomToTile(zoom), x, y_shift)));
        if (file.exists())
        {
            Drawable drawable;
            byte[] bmData;
            Bitmap bitmap;

            String fileKey = file.getPath();
            // Cached bitmaps skip decoding, but each request still compresses the bitmap to PNG
            // bytes.
            Bitmap fromCache = tileCache.get(fileKey);
            if(fromCache != null)
            {
                bitmap = fromCache;
            }
            else
            {
                drawable = tileSource.getDrawable(file.getPath());
                // When the source returns no drawable, the generated grid tile is used and cached
                // under that file's path.
                if (drawable == null) // if null, use a loading drawable
                    drawable = getLoadingTile();

                bitmap = ((BitmapDrawable) drawable).getBitmap();
                tileCache.put(fileKey, bitmap);
            }

            bmData = bitmapToData(bitmap);

            return new Tile(bitmap.getWidth(), bitmap.getHeight(), bmData);
        }
        else if(zoom >= getMinZoom()) // allows user to drop pins even if the image tile doesn't exist yet
        {
            // The transparent bitmap is created once and reused for every missing tile.
            Bitmap emptyBitmap = getTransparentTile();
            byte[] bmData = bitmapToData(emptyBitmap);
            return new Tile(emptyBitmap.getWidth(), emptyBitmap.getHeight(), bmData);
        }
        else
        {
            return NO_TILE;
        }
    }

    public int getMinZoom()
    {
        // The tile level reported by ImageMapHelper is turned into a map zoom.
        return getMinZoom(ImageMapHelper.minZoomForExistingTiles());
    }

    /**
     * Tile level -2 maps to zoom 19, -1 to zoom 20, and any other value to zoom 21.
     */
    public int getMinZoom(int minZoom)
    {
        int returnZoom;

        switch(minZoom)
        {
            case -2:
                returnZoom = getMaxZoom() - 2;
                break;
            case -1:
                returnZoom = getMaxZoom() - 1;
                break;
            default:
                returnZoom = getMaxZoom();
        }

        return returnZoom;
    }

    public static int getMaxZoom()
    {
        return 21;
    }

    /**
     * This will return the 'tile zoom' that corresponds to the 'map zoom'
     * e.g. tile zoom = -1, map zoom = 20
     */
    protected static int mapZoomToTile( int mapZoom )
    {
        return mapZoom - getMaxZoom();
    }

    /**
     * The Y is calculated from the base of the map... but this causes the tile contents to float some distance away from the base.
     * Therefore we shift Y up to align the top of the tile with the floor.
     */
    public static int shiftToFitScale( int y, int zoom)
    {
        // e.g. zoom = 21, tileZoom = 0
        // e.g. zoom = 20, tileZoom = -1
        // e.g. zoom = 19, tileZoom = -2
        int y_factor = 0;
        int tileZoom = mapZoomToTile(zoom);

        // Zoom 21 gives y - 120, zoom 20 gives y - 60 and zoom 19 gives y - 30; any zoom other
        // than 19 or 20 takes the factor 4. Example: at zoom 20, row 100 reads stored row 40.
        switch (tileZoom)
        {
            case -2:
                y_factor = 1;
                break;
            case -1:
                y_factor = 2;
                break;
            default:
                y_factor = 4;
        }

        return y - (y_factor * 30);
    }

    private Drawable getLoadingTile()
    {
        if (loadingTile == null)
        {
            try {
                int tileSize;

                if (tileSource != null)
                    tileSize = tileSource.getTileSizePixels();
                else
                    tileSize = 256;

                Bitmap bm = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint();

                canvas.drawColor(Color.GRAY);

                paint.setColor(LOADING_LINE_COLOR);
                paint.setStrokeWidth(0);

                // The grid lines are tileSize/16 pixels apart over a gray background; a 256-pixel
                // tile gets lines every 16 pixels, 16 in each direction.
                int divisions = tileSize/16;
                for(int i = 0; i < tileSize; i+=divisions) {
                    canvas.drawLine(0, i, tileSize, i, paint);
                    canvas.drawLine(i, 0, i, tileSize, paint);
                }

                loadingTile = new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bm);
            }
            catch (OutOfMemoryError e)
            {
                // On OutOfMemoryError it logs, requests garbage collection and returns null; the
                // next call tries again because loadingTile is still null.
                CCLogger.error("TilesOverlay.java:getLoadingTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return loadingTile;
    }

    private Bitmap getTransparentTile()
    {
        if(transparentTile == null)
        {
            try
            {
                int tileSize;

                if(tileSource != null)
                    tileSize = tileSource.getTileSizePixels();
                else
                    tileSize = 256;

                // ARGB_8888 keeps an alpha channel, and a new bitmap starts with all pixels zero,
                // so the tile draws fully transparent.
                transparentTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e)
            {
                CCLogger.error("TilesOverlay.java:getTransparentTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }

        return transparentTile;
    }

    private byte[] bitmapToData(Bitmap bm)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        // PNG is lossless, so Android ignores the quality value of 100.
        bm.compress(compressFormat, 100, bos);
        return bos.toByteArray();
    }

    private static final int LOADING_LINE_COLOR = Color.rgb(200,192,192);
}
