package com.pelnenix.bearing.client.maps.constants;

/**
 * Names shared by the map classes.
 */
public interface CCMapConstants {

    /**
     * Which markers the map shows: NONE only the locations kept on every map, ALL every location
     * of the map, BOOKMARKS and REMINDERS the locations of bookmarked or reminded items.
     */
    enum MapFilterMode {
        /**
         * MapMarkerDataSource turns each mode into an SQL condition; ALL adds none.
         */
        NONE, ALL, BOOKMARKS, REMINDERS
    }
}
