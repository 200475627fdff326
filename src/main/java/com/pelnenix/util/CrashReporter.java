package com.pelnenix.util;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Keeps the report of the last crash: an uncaught exception is written to a file in the app's
 * files folder before the default handler ends the app, so the diagnostic tools can offer it.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashReporter.class.getSimpleName();
    static final String REPORT_FILE_NAME = "crash_report.txt";

    private static CrashReporter instance;

    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashReporter() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /** Becomes the default uncaught-exception handler (once), passing every crash on to the previous one. */
    public synchronized void install() {
        // Without this check a second install would make previousHandler this object, and every
        // crash would call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private static File reportFile() {
        Context context = ApplicationDelegate.getContext();
        // Before the context exists there is no file, and a crash writes no report.
        return context == null ? null : new File(context.getFilesDir(), REPORT_FILE_NAME);
    }

    /** True when a crash was recorded and its report is still there. */
    public boolean crashReportExists() {
        File file = reportFile();
        // An empty file counts as no report.
        return file != null && file.isFile() && file.length() > 0;
    }

    /** The text of the last crash report, or null when there is none. */
    public String readCrashReport() {
        if (!crashReportExists()) {
            return null;
        }
        StringBuilder report = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(reportFile()))) {
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line endings, so each line gets '\n' back and the text ends with
                // one.
                report.append(line).append('\n');
            }
            return report.toString();
        } catch (IOException e) {
            CCLogger.error(TAG, "readCrashReport", "could not read the crash report", e);
            return null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File file = reportFile();
        if (file != null) {
            // false: each crash overwrites the last report, so only the newest is kept.
            try (PrintWriter out = new PrintWriter(new FileWriter(file, false))) {
                out.println("time: " + new Date());
                out.println("thread: " + thread.getName());
                throwable.printStackTrace(out);
            } catch (IOException e) {
                // A failed write is only logged, so the previous handler below is still called.
                CCLogger.error(TAG, "uncaughtException", "could not write the crash report", e);
            }
        }
        if (previousHandler != null) {
            // Passing the crash on lets the default handler end the process as usual.
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
