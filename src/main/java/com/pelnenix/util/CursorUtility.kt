package com.pelnenix.util

import android.database.Cursor

/**
 * The string in the cursor's current row under the column name, or "" when the column is missing
 * or null.
 */
fun getStringValue(cursor: Cursor, columnName: String): String {
    val index = cursor.getColumnIndex(columnName)
    // getColumnIndex gives -1 for a missing column; callers cannot tell missing, null and empty
    // apart.
    if (index < 0 || cursor.isNull(index)) {
        return ""
    }
    return cursor.getString(index) ?: ""
}
