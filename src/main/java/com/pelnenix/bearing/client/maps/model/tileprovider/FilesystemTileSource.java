package com.pelnenix.bearing.client.maps.model.tileprovider;

import com.pelnenix.bearing.client.eventguide.map.ImageMapHelper;

/**
 * Tiles of an image map unpacked on the device: one folder per resolution under the map's tile
 * folder ("tiles25", "tiles50", "tiles100", as ImageMapHelper checks them), each holding one
 * "x_y" file per tile.
 */
public class FilesystemTileSource extends BitmapTileSourceBase {

    /**
     * Null until setBasePath is called.
     */
    private String basePath;

    public FilesystemTileSource(int tileSizePixels, String imageFilenameEnding) {
        // The tile size and the file ending go to the base class; imageFilenameEnding() appends
        // that ending to each tile name.
        super(tileSizePixels, imageFilenameEnding);
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * The map's tile folder; empty until a base path is set, so no tile file is found then.
     */
    public String getBaseRelativePath() {
        return basePath != null ? basePath : "";
    }

    /**
     * Path of the tile inside the base folder, e.g. tile zoom -1, x 3, y 7 gives "tiles50/3_7.png".
     */
    public String getTileRelativeFilenameString(MapTile tile) {
        return "tiles" + ImageMapHelper.zoomLevelToResolution(tile.getZoomLevel()) + "/"
                + tile.getX() + "_" + tile.getY() + imageFilenameEnding();
    }
}
