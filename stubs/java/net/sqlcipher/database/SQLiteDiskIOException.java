// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDiskIOException: reading or
// writing the database file failed.
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {

    public SQLiteDiskIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
