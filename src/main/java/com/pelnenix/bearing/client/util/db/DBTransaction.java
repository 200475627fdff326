package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Wraps runWithDb in one transaction. Commit happens only when runWithDb returns true without
 * throwing.
 */
public abstract class DBTransaction {
    private static final String TAG = DBTransaction.class.getSimpleName();

    public boolean run(SQLiteDatabaseHolder dbHolder){
        boolean success = false;

        // A null holder returns false without running anything.
        if (dbHolder != null){
            dbHolder.beginTransaction();

            try{
                if (this.runWithDb(dbHolder)){
                    dbHolder.setTransactionSuccessful();
                    success = true;
                }
            } catch (final SQLiteException sqle){
                CCLogger.error(TAG, "run: ", "failed to execute transaction");
            } catch (final IllegalStateException ise){
                CCLogger.warn(TAG, "run: ", ise.getMessage());
            } finally {
                // end the transaction if the dbHolder is still open. If we previously setTransactionSuccessful
                //  then all of the db operations will be committed. If we didn't then the whole batch will
                //  either rollback or fail
                if (dbHolder.isOpen() && dbHolder.inTransaction()){
                    try {
                        dbHolder.endTransaction();
                    } catch (final IllegalStateException ise){
                        CCLogger.warn(TAG, "run", "DB Transaction could not be completed - database was closed prematurely.");
                    }
                }
            }
        }

        return success;
    }

    /**
     * Returns true if the transaction was successful. False if the transaction had to be rolled
     * back for any reason.
     */
    public abstract boolean runWithDb(SQLiteDatabaseHolder dbHolder);
}
