package com.pelnenix.bearing.client.model;

/**
 * Makes a user record by saving it as it is.
 */
public class RecordMakerSimple {
    /** Returns true when the record was saved. */
    public boolean makeRecord(SyncObject record) {
        // Any result other than -1 counts as saved.
        return record.save() != -1;
    }
}
