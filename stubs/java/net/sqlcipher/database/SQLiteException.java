// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: an SQLite error
// reported by the stand-in database.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException() {
    }

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
