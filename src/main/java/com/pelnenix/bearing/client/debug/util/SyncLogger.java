package com.pelnenix.bearing.client.debug.util;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records a sync run (start, each server response, errors, end) in a log file for integration
 * tests and debugging. It exists only in builds made for integration testing; elsewhere
 * getSyncLogger() is null and only errors reach the app log.
 */
public class SyncLogger {

    private static final String TAG = SyncLogger.class.getSimpleName();
    static final String LOG_FILE_NAME = "sync_log.txt";

    private static SyncLogger instance;

    private final File logFile;

    SyncLogger(File logFile) {
        this.logFile = logFile;
    }

    /** The logger, or null when this build does not log syncs. */
    public static synchronized SyncLogger getSyncLogger() {
        if (instance == null) {
            Context context = ApplicationDelegate.getContext();
            // With no context yet, this returns null without caching, so a later call can still
            // create the logger. The logger exists only when integration_testing is exactly 1.
            if (context == null || context.getResources().getInteger(R.integer.integration_testing) != 1) {
                return null;
            }
            instance = new SyncLogger(new File(context.getFilesDir(), LOG_FILE_NAME));
        }
        return instance;
    }

    private static String utc(long millis) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII. For example, 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Synchronized so lines from different threads don't interleave. The file is opened in append
     * mode for each line and closed again. A write failure only warns and never throws.
     */
    private synchronized void append(String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(line);
        } catch (IOException e) {
            CCLogger.warn(TAG, "append", "could not write the sync log: " + e.getMessage());
        }
    }

    /** A new sync starts: the log of the previous one is replaced. */
    public void logStartTime(long startMillis) {
        // The delete holds the same lock as append, so no line from another thread lands between
        // the delete and the start line.
        synchronized (this) {
            logFile.delete();
        }
        append("sync started " + utc(startMillis));
    }

    public void logEndTime(long endMillis) {
        append("sync ended " + utc(endMillis));
    }

    /** One server response: the url and the rows it returned. */
    public void logResponse(String url, JSONArray rows) {
        // A null rows array is logged as rows=0.
        append("response " + url + " rows=" + (rows == null ? 0 : rows.length()));
    }

    public static void logError(String tag, String method, String message) {
        logError(tag, method, message, null);
    }

    /** Logs the error to the app log, and to the sync log when there is one. */
    public static void logError(String tag, String method, String message, Throwable t) {
        // The app log always gets the error; the sync log gets it only in builds that have one.
        CCLogger.error(tag, method, message, t);
        SyncLogger logger = getSyncLogger();
        if (logger != null) {
            logger.append("error " + tag + "." + method + ": " + message + (t == null ? "" : " (" + t + ")"));
        }
    }
}
