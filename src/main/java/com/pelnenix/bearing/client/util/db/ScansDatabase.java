/*
 * Keeps barcode scans in a SQLCipher-encrypted "scans" table (schema version 2). addScan inserts a
 * row and stamps its scan time, the two queries rebuild Scan objects newest first, and updateScan
 * writes upload time and contact details back by row id. addScan and updateScan both send the
 * local "scans-database-changed" broadcast, so receivers added through registerReceiver can
 * refresh. Every operation opens the file through getWritableDatabase, which tries the app-level
 * password, then the legacy password, then no password. Each SQL call goes through New Relic's
 * SQLiteInstrumentation only when the holder is a platform android SQLiteDatabase; otherwise it
 * calls the holder directly.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ScansDatabase extends SQLiteOpenHelper {

    public static final String TAG = ScansDatabase.class.getSimpleName();
    private Context context;

    public ScansDatabase(Context context) {
        // The helper runs onUpgrade when the file on disk holds a version below 2, and onCreate
        // when the file has no schema yet.
        super(context, "scans.db", null, 2);
        // SQLCipher's native libraries must be loaded before any database is opened, so this has
        // to run before getWritableDatabase is called.
        SQLiteDatabase.loadLibs(context);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        setUpDatabase(new SQLCipherDatabase(db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables had no name columns. ALTER TABLE appends the three columns at the end
        // in this order and leaves existing rows NULL. A fresh install never runs this, because
        // setUpDatabase already creates the columns.
        if (oldVersion < 2) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("ALTER TABLE scans ADD first_name TEXT");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE scans ADD first_name TEXT");
            }

            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("ALTER TABLE scans ADD last_name TEXT");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE scans ADD last_name TEXT");
            }

            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("ALTER TABLE scans ADD organization_name TEXT");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE scans ADD organization_name TEXT");
            }
        }
    }

    /**
     * The table is dropped before it is created, so calling this on a populated database erases
     * every stored scan.
     */
    public void setUpDatabase(SQLiteDatabaseHolder db) {
        // Delete existing table
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS scans");
        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS scans");
        }

        // Create table and add schema
        String createScansTable =
            "CREATE TABLE scans("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "raw_code TEXT," + "scanned_at INTEGER DEFAULT 0," + "uploaded_at INTEGER DEFAULT 0,"
                + "event_oid TEXT," + "submit_url TEXT," + "uuid TEXT," + "first_name TEXT," + "last_name TEXT,"
                + "organization_name TEXT" + ")";

        // Create initial table
        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
            db.execSQL(createScansTable);
        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, createScansTable);
        }
    }

    public Scan addScan(Scan scan) {
        SQLiteDatabaseHolder db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        // scanned_at comes from the wall clock, not from the Scan. uploaded_at is left at its
        // default of 0, so the new row is reported by getUnsyncedScans until updateScan sets it.
        values.put("scanned_at", System.currentTimeMillis());
        values.put("event_oid", scan.getEventOid());
        values.put("submit_url", scan.getSubmitUrl());
        values.put("uuid", scan.getOid());
        // The row id returned by the insert becomes the scan's id, and updateScan later uses that
        // id as its "_id = ?" key.
        scan.setId(!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.insert("scans", null, values) :
                SQLiteInstrumentation.insert(((android.database.sqlite.SQLiteDatabase) (Object) db), "scans", null, values));

        onDataChanged();

        return scan;
    }

    public List<Scan> getScansForCurrentLeadGatherer() {
        List<Scan> scanList = new ArrayList<Scan>();
        // The rows are limited to the selected event and the current user's submit URL.
        // String.valueOf turns a null oid or URL into the text "null", which becomes the bound
        // argument.
        String selectQuery = "SELECT * FROM scans WHERE event_oid = ? AND submit_url = ? ORDER BY scanned_at DESC";
        String[] selectionArgs = {String.valueOf(Event.getSelectedEventOid()),
            String.valueOf(User.getInstance().getLeadSubmitUrl())};
        SQLiteDatabaseHolder db = getWritableDatabase();
        Cursor cursor = !((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.rawQuery(selectQuery, selectionArgs) : SQLiteInstrumentation.rawQuery((
            (android.database.sqlite.SQLiteDatabase) (Object) db), selectQuery, selectionArgs);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    scanList.add(createScan(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even if createScan throws partway
            // through the rows.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return scanList;
    }

    public List<Scan> getUnsyncedScans() {
        List<Scan> scanList = new ArrayList<Scan>();
        // uploaded_at = 0 is the unsynced marker. A scan leaves this list once updateScan writes a
        // nonzero uploaded_at for its id.
        String selectQuery = "SELECT * FROM scans WHERE uploaded_at = 0 ORDER BY scanned_at DESC";
        SQLiteDatabaseHolder db = getWritableDatabase();
        Cursor cursor = !((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.rawQuery(selectQuery, null) : SQLiteInstrumentation.rawQuery((
            (android.database.sqlite.SQLiteDatabase) (Object) db), selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    scanList.add(createScan(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return scanList;
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has the scan's id. scanned_at,
     * event_oid, submit_url and uuid are not rewritten here.
     */
    public int updateScan(Scan scan) {
        SQLiteDatabaseHolder db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("raw_code", scan.getRawCode());
        values.put("uploaded_at", scan.getUploadedAt());
        values.put("first_name", scan.getFirstName());
        values.put("last_name", scan.getLastName());
        values.put("organization_name", scan.getOrganizationName());
        int result =!((Object) db instanceof android.database.sqlite.SQLiteDatabase) ?  db.update("scans", values, "_id = ?",
                new String[]{String.valueOf(scan.getId())}) : SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, "scans", values, "_id = ?",
                new String[]{String.valueOf(scan.getId())});
        onDataChanged();
        return result;
    }

    private Scan createScan(Cursor cursor) {
        // The positions assume SELECT * returns columns in table order: 0 _id, 1 raw_code, 2
        // scanned_at, 3 uploaded_at, 4 event_oid, 5 submit_url, 6 uuid, 7 first_name, 8 last_name,
        // 9 organization_name. Upgraded tables match this order because the ALTERs append the name
        // columns in the same order.
        return new Scan(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor
                .getString(8), cursor.getString(9));
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // The action string must match the one onDataChanged sends, or receivers never fire.
        IntentFilter filter = new IntentFilter("scans-database-changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process, using the
     * context passed to the constructor.
     */
    void onDataChanged() {
        Intent intent = new Intent("scans-database-changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * For example, if no app-level password is stored, a random one is generated and saved, then
     * the legacy password is tried. If that opens the file, it is re-keyed to the new password. If
     * not, the file is opened with an empty password.
     */
    SQLiteDatabaseHolder getWritableDatabase() {
        SQLiteDatabase holder = null;
        String fixedPassword = DbUtility.getAppLevelDatabasePassword();

        // Try the app level password first; otherwise fall back to the legacy password (re-keying the db
        // to the app level password) or to an unencrypted db.
        if(!TextUtils.isEmpty(fixedPassword)) {
            try {
                holder = getWritableDatabase(fixedPassword);
            } catch (SQLiteException e) {
                CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db using app level db password.");
            }
        }

        if(holder == null) {
            if(TextUtils.isEmpty(fixedPassword)) {
                // A password is generated only when none is stored. A stored password that failed
                // to open the file is kept and becomes the re-key target.
                fixedPassword = DatabaseHelper.generateRandomDatabasePassword();
                DbUtility.setAppLevelDatabasePassword(fixedPassword);
            }

            try {
                holder = getWritableDatabase(DatabaseHelper.getLegacyDatabasePassword());
            } catch (SQLiteException e) {
                CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db using legacy password.");
            }

            if(holder == null) {
                try {
                    holder = getWritableDatabase("");
                } catch (SQLiteException e) {
                    CCLogger.warn(TAG, "getWritableDatabase", "Can not open scan db as an unencrypted one.");
                }
            } else {
                // Re-keying the file to the app-level password means the first attempt in later
                // calls succeeds, so the legacy and unencrypted fallbacks are skipped.
                holder.changePassword(fixedPassword);
            }
        }

        return new SQLCipherDatabase(holder);
    }
}
