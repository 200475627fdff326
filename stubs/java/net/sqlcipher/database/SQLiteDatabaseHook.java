// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: callbacks run
// around the keying of a database as it opens.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    /** Runs on the open database before the key is applied. */
    void preKey(SQLiteDatabase database);

    /** Runs on the open database after the key is applied. */
    void postKey(SQLiteDatabase database);
}
