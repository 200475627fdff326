package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads the SQLCipher libraries before a database is opened.
 */
public class CipherHelper {

    public void loadLibs(Context context) {
        // Must run before any SQLCipher database is opened in the process.
        SQLiteDatabase.loadLibs(context);
    }
}
