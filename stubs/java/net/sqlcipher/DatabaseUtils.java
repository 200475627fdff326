// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils: hands the call on to
// android.database.DatabaseUtils, since the stand-in's cursors are plain Android cursors.
package net.sqlcipher;

import android.content.ContentValues;

public class DatabaseUtils {

    /**
     * Reads every column of the cursor's current row into values.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
