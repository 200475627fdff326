package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting for hub and database strings. Default to UTC when no time zone is
 * given.
 */
public class SyncDateHelper {
    private static final String TAG = "SyncDateHelper";

    SyncDateHelper() {
        // Resets the shared DateUtility formatters to UTC, since the static methods below change
        // their time zone on each call.
        initHubDateFormatter();
    }

    /**
     * Determine if a given point in time is within a specified window.
     * The time in question is inclusive of the start time and exclusive of the end time.
     */
    public static boolean isTimeWithinWindow(long timeInQuestion, String windowStartDateString, String windowEndDateString, TimeZone timeZone) {       
    	// Example: with a window of 10:00 to 11:00, 10:00 is inside and 11:00 is outside.
    	Date windowStart = getDate(windowStartDateString, timeZone);
    	Date windowEnd = getDate(windowEndDateString, timeZone);
    	if (windowStart == null || windowEnd == null) {
    		return false;
    	}
    	return (timeInQuestion >= windowStart.getTime()
    			&& timeInQuestion < windowEnd.getTime());
    }
    
    /* Parses a  String date from the hub to a Date object. */
    public static Date getDate(String dateString, TimeZone timeZone) {
    	if (dateString == null) {
    		return null;
    	}
        Date date = null;
        // The formatter is shared, so setting its time zone and parsing must happen under one lock
        // to keep another thread from switching the zone in between.
        synchronized (DateUtility.HUB_DATE_FORMATTER) {
            TimeZone tz = (timeZone == null ? DateFormatterConstants.UTC_TZ : timeZone);
            DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
            date = parseDateTimeString(dateString, DateUtility.HUB_DATE_FORMATTER);
        }

         // if HUB_DATE_FORMATTER couldn't parse it, try DATE_ONLY_FORMATTER
        if (date == null) {
            // Falls back to a date-only parse in the same time zone, so a plain yyyy-MM-dd style
            // value still yields midnight of that day.
            date = parseDateOnlyString(dateString, timeZone);
        }

      //couldn't parse it in HUB_DATE_FORMATTER nor DATE_ONLY_FORMATTER...
        if (date == null) {
            CCLogger.error(TAG, "getDate: failed to parse string to date.  string= " + dateString);
        }
        return date;
    }
    
    /** Given a date string in one of the supported formats, return a
     *  Date object.  Attempts to use a given formatter, and if it
     *  fails and the formatter uses UTC, tries using a Zulu formatter.
     *  If parsing fails, returns null.
     */
    private static Date parseDateTimeString(String dateTimeString, SimpleDateFormat formatter) {
    	if (dateTimeString == null) {
			return null;
		}
        try {
            return formatter.parse(dateTimeString);
        } catch (ParseException e) {
         // use 'Zulu' date formatter if specified formatter uses UTC_TIME_ZONE.
            if (formatter.getTimeZone().equals(DateFormatterConstants.UTC_TZ)) {
                SimpleDateFormat zuluSDF = DateUtility.ZULU_DATE_FORMATTER;
                try {
                    zuluSDF.setTimeZone(formatter.getTimeZone());
                    return zuluSDF.parse(dateTimeString);
                }
                catch (ParseException pe) {			// it really is not parseable
                }
            }
        }
        return null;
    }

   
    /* Parses (or attempts to parse) a String representing a date and
     * not a time into a Date object, using the date-only DB formatter.
     * If parsing is unsuccessful, null is returned.

     * @param dateString A proposed date-only string

	 * @param timeZone time zone used for parsing; UTC when null.
	 */
    private static Date parseDateOnlyString(String dateString, TimeZone timeZone) {
    	if (dateString == null) {
			return null;
		}
		TimeZone tz = timeZone == null ? DateFormatterConstants.UTC_TZ : timeZone;
    	Date date = null;
        
		// The lock is held on the shared date-only formatter for the same reason as in getDate.
		synchronized (DateUtility.DATE_ONLY_FORMATTER_DB) {
			try {
				DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(tz);
				date = DateUtility.DATE_ONLY_FORMATTER_DB.parse(dateString);
			} catch (ParseException pe) {
				CCLogger.error(	SyncDateHelper.TAG,
						"parseDateTimeString",
						String.format(
								"Error [dateTimeString=%s, Error message = %s",
								dateString, pe.getLocalizedMessage()), pe);
				date = null;
			}
		}
    	return date;
    }
    
    /** Produce a date representation that is compliant with the format
     * specified in Hub API documentation.
     */
    public static String formatForDB(Date date, TimeZone timeZone) {
		String resultString;
		// A null time zone means UTC, matching getDate, so a round trip through both keeps the
		// same instant.
		TimeZone tz = timeZone == null ? DateFormatterConstants.UTC_TZ : timeZone;
		
        synchronized (DateUtility.HUB_DATE_FORMATTER) {
            DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
            resultString = DateUtility.HUB_DATE_FORMATTER.format(date);
        }
        return resultString;
    }
    
    /** Returns date string that is valid/sortable with sqlite comparisons using x < y or x > y
     *  as opposed to the current hub date formatter.
     */
    protected String formatForDbDateOnly(Date date) {
        // A new formatter per call needs no lock. Zero-padded yyyy-MM-dd strings sort in text
        // order the same as in date order, which is what SQLite string comparison relies on. The
        // result uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(date);
    }

    private void initHubDateFormatter() {
    	TimeZone tz = DateFormatterConstants.UTC_TZ;

    	if (!DateUtility.HUB_DATE_FORMATTER.getTimeZone().equals(tz)) {
    		synchronized(DateUtility.HUB_DATE_FORMATTER) {
    		DateUtility.HUB_DATE_FORMATTER.setTimeZone(tz);
    		}
    	}
		
    	if (!DateUtility.DATE_ONLY_FORMATTER_DB.getTimeZone().equals(tz)) {
    		synchronized(DateUtility.DATE_ONLY_FORMATTER_DB) {
    		DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone(tz);
    		}
    	}
		
		if (!DateUtility.ISO8601_FULL_FORMATTER.getTimeZone().equals(tz)) {
			synchronized(DateUtility.ISO8601_FULL_FORMATTER) {
			DateUtility.ISO8601_FULL_FORMATTER.setTimeZone(tz);
			}
		}
		
    }
 
}
