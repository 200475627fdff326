/*
 * Builds each log line and hands it to android.util.Log at the priority the overload names (ERROR,
 * WARN, DEBUG, INFO, VERBOSE). Every public overload funnels into print, which joins the optional
 * method and the message, adds a stack trace when a Throwable is given, and settles the tag last.
 * Class overloads first turn the class into a tag. Nothing is kept between calls; each call writes
 * one Log entry.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger. Every call goes to android.util.Log: the tag names the class, the optional
 * method name is put in front of the message as "method: message".
 */
public class CCLogger {

    /**
     * Tag used when none can be derived: a null class, or a null or empty tag string.
     */
    private static final String DEFAULT_TAG = "Bearing";

    private CCLogger() {
    }

    /**
     * Example: CameraHandler.class gives "CameraHandler"; an anonymous class's simple name is "",
     * which tagOf(String) in print then turns into "Bearing".
     */
    private static String tagOf(Class<?> cls) {
        return cls == null ? DEFAULT_TAG : cls.getSimpleName();
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? DEFAULT_TAG : tag;
    }

    /**
     * A null message is written as the text "null" either way, e.g. method "sync" with a null
     * message gives "sync: null".
     */
    private static String message(String method, String message) {
        if (method == null || method.isEmpty()) {
            return String.valueOf(message);
        }
        return method + ": " + message;
    }

    private static void print(int priority, String tag, String method, String message, Throwable t) {
        String text = message(method, message);
        // The trace follows on new lines under the message, so a single Log entry holds both.
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // The tag is settled here, so every overload, including those that pass a class-derived
        // tag, gets the same fallback to "Bearing".
        Log.println(priority, tagOf(tag), text);
    }

    // error

    public static void error(String message) {
        // Overloads without a tag log under "Bearing".
        print(Log.ERROR, null, null, message, null);
    }

    public static void error(String tag, String message) {
        print(Log.ERROR, tag, null, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        print(Log.ERROR, tag, null, message, t);
    }

    public static void error(String tag, String method, String message) {
        print(Log.ERROR, tag, method, message, null);
    }

    public static void error(String tag, String method, String message, Throwable t) {
        print(Log.ERROR, tag, method, message, t);
    }

    /** report: whether the error is also one for the crash reporter; it is logged either way. */
    public static void error(String tag, String method, String message, Throwable t, boolean report) {
        print(Log.ERROR, tag, method, message, t);
    }

    /**
     * The class is turned into its simple name here, then checked again in print.
     */
    public static void error(Class<?> cls, String method, String message) {
        print(Log.ERROR, tagOf(cls), method, message, null);
    }

    public static void error(Class<?> cls, String method, String message, Throwable t) {
        print(Log.ERROR, tagOf(cls), method, message, t);
    }

    // warn

    public static void warn(String message) {
        print(Log.WARN, null, null, message, null);
    }

    public static void warn(String tag, String message) {
        print(Log.WARN, tag, null, message, null);
    }

    public static void warn(String tag, String message, Throwable t) {
        print(Log.WARN, tag, null, message, t);
    }

    public static void warn(String tag, String method, String message) {
        print(Log.WARN, tag, method, message, null);
    }

    public static void warn(String tag, String method, String message, Throwable t) {
        print(Log.WARN, tag, method, message, t);
    }

    public static void warn(Class<?> cls, String method, String message) {
        print(Log.WARN, tagOf(cls), method, message, null);
    }

    public static void warn(Class<?> cls, String method, String message, Throwable t) {
        print(Log.WARN, tagOf(cls), method, message, t);
    }

    // log (debug level)

    public static void log(String message) {
        // Debug-level entries; the overloads in this group never take a Throwable.
        print(Log.DEBUG, null, null, message, null);
    }

    public static void log(String tag, String message) {
        print(Log.DEBUG, tag, null, message, null);
    }

    public static void log(String tag, String method, String message) {
        print(Log.DEBUG, tag, method, message, null);
    }

    public static void log(Class<?> cls, String method, String message) {
        print(Log.DEBUG, tagOf(cls), method, message, null);
    }

    // info

    public static void info(String tag, String message) {
        print(Log.INFO, tag, null, message, null);
    }

    public static void info(String tag, String method, String message) {
        print(Log.INFO, tag, method, message, null);
    }

    // verbose

    public static void verbose(String tag, String message) {
        print(Log.VERBOSE, tag, null, message, null);
    }

    public static void verbose(String tag, String method, String message) {
        print(Log.VERBOSE, tag, method, message, null);
    }
}
