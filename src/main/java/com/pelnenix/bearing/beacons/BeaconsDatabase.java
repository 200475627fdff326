package com.pelnenix.bearing.beacons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's own database of beacon monitoring: which regions were entered, left and notified
 * (the history table, see BeaconHistoryTable).
 */
public class BeaconsDatabase extends SQLiteOpenHelper {

    public BeaconsDatabase(Context context) {
        // Version 1; raising the number makes the platform call onUpgrade with the old and new
        // versions.
        super(context, "beacons.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BeaconHistoryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeaconHistoryTable.onUpgrade(db, oldVersion, newVersion);
    }
}
