package com.pelnenix.bearing.client.util.db;

/**
 * A migration of an event database could not go on (e.g. its schema could not be read).
 */
public class MigrationException extends Exception {

    /**
     * Keeps the cause, so the underlying failure stays in the trace.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
