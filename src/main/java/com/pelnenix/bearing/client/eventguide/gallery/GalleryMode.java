/*
 * Maps a string to a gallery mode, ignoring letter case. Null, or any text other than "detail" or
 * "grid", gives null rather than throwing.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import java.util.Locale;

public enum GalleryMode {
    DETAIL,
    GRID,;

    public static GalleryMode fromString(String val) {
        if (val != null) {
            if (GalleryMode.DETAIL.toString().equals(val.toUpperCase(Locale.US))) {
                return GalleryMode.DETAIL;
            }
            if (GalleryMode.GRID.toString().equals(val.toUpperCase(Locale.US))) {
                return GalleryMode.GRID;
            }
        }
        return null;
    }
}
