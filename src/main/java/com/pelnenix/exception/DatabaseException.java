package com.pelnenix.exception;

/**
 * A database query or change could not be carried out (no database for the context, SQL error).
 * Unchecked: SyncObject throws it from checks that declare nothing.
 */
public class DatabaseException extends RuntimeException {
    /**
     * False unless setDbAssert is called; neither constructor sets it.
     */
    private boolean dbAssert;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    /** True for a check that failed by design (no selected event), not a database error. */
    public boolean isDbAssert() {
        return dbAssert;
    }

    public void setDbAssert(boolean dbAssert) {
        this.dbAssert = dbAssert;
    }
}
