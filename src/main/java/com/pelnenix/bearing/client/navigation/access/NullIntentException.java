package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown when a URL yields no intent to start: nothing can handle it, or its work is done
 * another way (a PDF opened asynchronously).
 */
public class NullIntentException extends Exception {

    /**
     * Callers catch it to skip starting an activity.
     */
    public NullIntentException() {
        super("no intent for this url");
    }
}
