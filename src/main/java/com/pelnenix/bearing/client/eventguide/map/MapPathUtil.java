/*
 * Builds a map's temporary download path and archive path by appending .download or .zip to its
 * full tile base folder.
 */
package com.pelnenix.bearing.client.eventguide.map;

import com.pelnenix.bearing.client.model.Map;

public abstract class MapPathUtil {
    public static String fullTempDownloadLocation(Map map, String eventOid) {
        if (map == null) return null;
        if (map.getFullTileBaseDir(eventOid) == null) return null;

        return map.getFullTileBaseDir(eventOid) + ".download";
    }

    /**
     * Only map is null-checked here.
     */
    public static String fullArchiveDownloadLocation(Map map, String eventOid) {
        if (map == null) return null;

        return map.getFullTileBaseDir(eventOid) + ".zip";
    }
}
