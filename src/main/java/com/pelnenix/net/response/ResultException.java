package com.pelnenix.net.response;

/**
 * A server response could not be turned into a Result.
 */
public class ResultException extends Exception {

    /**
     * For failures with no underlying exception to carry.
     */
    public ResultException() {
        super();
    }

    public ResultException(Throwable cause) {
        super(cause);
    }
}
