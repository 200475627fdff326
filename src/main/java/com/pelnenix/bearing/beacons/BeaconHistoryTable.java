/*
 * Creates and resets the SQLite history table, which holds region timestamps and an event oid, and
 * lets in-process receivers hear about changes through a local broadcast. Callers register
 * receivers with registerOnChangedReceiver and call notifyChanged after writing rows. The schema
 * methods take an open database from the caller and run only table statements.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@SuppressWarnings("deprecation")
public class BeaconHistoryTable {

    private static String CHANGED = "BeaconHistoryChanged";

    /**
     * One Intent is built once and reused for every notifyChanged call; it carries only the
     * action, so receivers learn that history changed but not which row.
     */
    private static Intent  changedIntent = new Intent(CHANGED);
    private static IntentFilter changedFilter  = new IntentFilter(CHANGED);


    public static void registerOnChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, changedFilter);
    }
    
    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
    }
    
    public static void onCreate(SQLiteDatabase db) {
        // db is declared as SQLiteDatabase, so this test is false for any non-null db and the else
        // branch routes the statement through SQLiteInstrumentation.execSQL.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("create table history(" +
                      "_id integer primary key autoincrement, " +
                      "region string unique, " +
                      "entered long, " +
                      "exited long, " +
                      "notified long, " +
                      "event_oid varchar(255)" +
                      ");");
        } else {
            // The unique region column allows at most one row per region.
            SQLiteInstrumentation.execSQL(db,"create table history(" +
                      "_id integer primary key autoincrement, " +
                      "region string unique, " +
                      "entered long, " +
                      "exited long, " +
                      "notified long, " +
                      "event_oid varchar(255)" +
                      ");");
        }

    }

    /**
     * Every upgrade drops the table and recreates it empty, whatever the two versions are, so all
     * stored history is lost.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(BeaconHistoryTable.class.getSimpleName(),
              "erasing history table during upgrade from version " + oldVersion + " to " + newVersion);
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS history");
        } else {
            SQLiteInstrumentation.execSQL(db,"DROP TABLE IF EXISTS history");
        }
        onCreate(db);
    }
}
