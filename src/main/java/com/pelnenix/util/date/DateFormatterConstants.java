package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Time zones the date formatters use.
 */
public interface DateFormatterConstants {

    /** Dates stored in the databases and exchanged with the server are in UTC. */
    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
