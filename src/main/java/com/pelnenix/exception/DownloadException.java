package com.pelnenix.exception;

/**
 * A file download failed part way (network or disk error); the partial file is kept so the
 * download can be resumed.
 */
public class DownloadException extends Exception {

    /**
     * The cause keeps the network or disk error for logging.
     */
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
