package com.pelnenix.exception;

/**
 * A database query or change could not be carried out (no database for the context, SQL error).
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
