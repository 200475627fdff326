package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;

/**
 * Makes user records (ratings and the like) in the selected event's database.
 */
public class RecordManager {
    private static final String TAG = "RecordManager";

    /**
     * Makes the record with the maker when an event is selected. Returns true when it was made.
     */
    public static boolean makeRecordForCurrentEvent(SyncObject record, RecordMakerSimple maker) {
        if (record == null || maker == null) {
            return false;
        }
        // Records belong to the selected event's database. Without a selected event, nothing is
        // saved and the record is only logged.
        if (Event.getSelectedEventOid() == null) {
            CCLogger.warn(TAG, "makeRecordForCurrentEvent", "no selected event, record not made: " + record);
            return false;
        }
        return maker.makeRecord(record);
    }
}
