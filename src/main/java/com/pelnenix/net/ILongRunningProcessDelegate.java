package com.pelnenix.net;

/**
 * Told how a long-running process (a download, an unpack) is going.
 */
public interface ILongRunningProcessDelegate {

    /** Progress from 0 to 100. */
    void processDidUpdateToPercentComplete(int percentComplete);

    /** The process finished; result is what it produced (or the process itself). */
    void processDidComplete(Object result);

    /** The process failed or was stopped; the exception may be null. */
    void processDidError(String message, Exception exception);
}
