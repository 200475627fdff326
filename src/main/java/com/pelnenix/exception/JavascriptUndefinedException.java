package com.pelnenix.exception;

/**
 * A list script produced JavaScript's undefined where a value was needed.
 */
public class JavascriptUndefinedException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public JavascriptUndefinedException(String message) {
        super(message);
    }
}
