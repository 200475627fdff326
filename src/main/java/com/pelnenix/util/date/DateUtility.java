package com.pelnenix.util.date;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class DateUtility implements DateFormatterConstants {
	private static final String TAG = DateUtility.class.getSimpleName();
	
	// Date-time without a timezone suffix
    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");

    /**
     * SimpleDateFormat is not thread-safe, so these shared static instances must not be used
     * concurrently without outside locking.
     */
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);//Aug 12, 2:00 PM

    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    public static final SimpleDateFormat ISO8601_FULL_FORMATTER =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);        // 2006-05-18T20:03:54-0400
    
    /**
     * used to format short dates, e.g. 01/24/2013
     */
    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    
    /**
     * Formatters for different dates
     */
    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new SimpleDateFormat("h:mm a", Locale.US); // 4:30 PM

    public static final SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);  // 2008-12-16T04:00:00Z
    public static final SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);  // January 2013

    public static final SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);  // Wed, May 28
        
    // shared formatter whose pattern is replaced per call; guarded by its own lock
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);   

    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);  // Wed, May 28
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);  // Wed
       
    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // 2014-03-31T04:00:00Z
    
    public static final String[] DATE_PARSE_PATTERNS = new String[] {
    	"yyyy-MM-dd HH:mm:ss.SSS",
    		"yyyy-MM-dd'T'HH:mm:ssZ",
    		 "yyyy-MM-dd zzz",
    		 "yyyy-MM-dd HH:mm:ss",
    		 "yyyy-MM-dd HH:mm:ss Z",
    		 "yyyy-MM-dd'T'HH:mm:ss'Z'",
    		 "yyy-MM-dd",
    		 "EEE MMM d HH:mm:ss yyyy",
    		 "EEEE, dd-MMM-yy HH:mm:ss zzz",
    		 "EEE, dd MMM yyyy HH:mm:ss zzz",
    		};
    private static final Date DEFAULT_TWO_DIGIT_YEAR_START;
    
    /**
     * Computes the fixed two-digit-year pivot once, in UTC, so the result does not depend on the
     * device timezone.
     */
    static
    {
    	Calendar c = Calendar.getInstance();
    	c.setTimeZone(TimeZone.getTimeZone("UTC"));
        // set default 2 digit year start date for all date parsing methods
        c.set(2000, 0, 1, 0, 0, 0);
        // Calendar.getInstance carries the current milliseconds, and clearing them keeps the pivot
        // at exactly midnight.
        c.set(Calendar.MILLISECOND, 0);
        DEFAULT_TWO_DIGIT_YEAR_START = c.getTime();
    }
	 /**
     * Returns date as "yyyy-MM-dd'T'HH:mm:ss'Z'" - no milliseconds. Time zone will be UTC.
     * Example: 2014-05-22T01:20:00Z
     * Returns null if the date is null.
     * @param date date to return
     * @return formatted date
     */
    @Nullable
    public static String formatDatetimeForRESTURL(Date date) {
        if (date == null) {
            return null;
        }
        return localDateStringForDateAndFormat(date, PATTERN_REST_URL_DATETIME_DATEFORMAT, UTC_TZ);
    }
    
	/**
		 * Returns time formatted as "h:mm a" in the given timezone.
		 * @param d
		 * @return
		 */
		public static String formatTimeOnly(Date d, TimeZone tz) {
			return formatTimeOnly(d, tz, false);
		}
		
		/**
		 * @param date
		 * @param tz
		 * @param military if set to true, will use 24 hr format when the device is set to 24 hr time
		 * @return
		 */
		static String formatTimeOnly(Date date, TimeZone tz, boolean military) {
			if (date != null && tz != null) {
				SimpleDateFormat dateFormat_DisplayableTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
				// A 24-hour format is used only when the caller asks for it and the device is set
				// to 24-hour time. Otherwise "h:mm a" is used in the device locale.
				if (military && isMilitaryTimeEnabled()) {
					dateFormat_DisplayableTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
					dateFormat_DisplayableTime.setTimeZone(tz);
				}
				dateFormat_DisplayableTime.setTimeZone(tz);
				return dateFormat_DisplayableTime.format(date);
			}
			return null;
		}
		
		/**
     * Calls stringToDate with an array of pattern strings().
     * The returned Date is in UTC.
     * @param strDate
     * @return a java.util.Date in UTC time
     */
    @Nullable
    public static Date stringToDate(@Nullable String strDate) {
        Date date = null;
        if (strDate != null) {
            if (strDate.length() == 0) {
                return null;
            }

            // A bare "yyyy-MM-dd'T'HH:mm:ss" value gets a "Z" appended so it matches the Zulu
            // pattern and is read as UTC, e.g. "2014-03-31T04:00:00" becomes
            // "2014-03-31T04:00:00Z".
            if (DATE_PATTERN_NO_TIMEZONE.matcher(strDate).matches()) {
                strDate = strDate + "Z";
            }

            // Single quotes wrapping the whole value are stripped before parsing. The length check
            // keeps a lone "'" from being cut to an empty string.
            if (strDate.length() > 1 && strDate.startsWith("'") && strDate.endsWith("'")) {
                strDate = strDate.substring(1, strDate.length() - 1);
            }

            // Patterns are tried in order and the first one that consumes any characters wins, so
            // a looser pattern placed earlier can take input meant for a later one. A partial
            // match still counts, because only the parse position is checked, not the whole
            // string.
            for (String pattern : DATE_PARSE_PATTERNS) {
                // Each formatter comes from a per-thread cache, so mutating it here (the two-digit
                // year start) does not affect other threads.
                SimpleDateFormat simpleDateFormat = DateFormatHolder.formatFor(pattern);
                // Two-digit years resolve into the hundred years starting 2000-01-01 UTC, so "14"
                // in "dd-MMM-yy" means 2014, not 1914.
                simpleDateFormat.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
                ParsePosition position = new ParsePosition(0);
                date = simpleDateFormat.parse(strDate, position);

                // A nonzero index means the pattern parsed a prefix. When every pattern fails,
                // date stays null from the last attempt and null is returned.
                if (position.getIndex() != 0) {
                    break;
                }
            }
        }
        return date;
    }

    /**
     * Try each of the given patterns until one succeeds:
     * @param strDate the date to process
     * @param timeZone timezone
     * @param patterns the patterns to try
     * @return a java.util.Date in UTC time
     */
    @Nullable
    public static Date stringToDate(@Nullable String strDate, @Nullable TimeZone timeZone, @NonNull String... patterns) {
        Date date = null;

        for (String datePattern : patterns) {
            String filteredDatePatterns = datePattern;
            date = stringToDate(filteredDatePatterns, strDate, timeZone);
            if (date != null) {
                break;
            }
        }
        // Logs only once, after every pattern has failed. Individual failures are also logged by
        // the three-argument overload.
        if (date == null) {
            CCLogger.warn(String.format("DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ", Arrays.toString(patterns), strDate));
        }

        return date;
    }
    
    /**
		 * @param strPattern
		 * @param strDate
		 * @param tz
		 * @return
		 */
		@Nullable
		public static Date stringToDate(@Nullable String strPattern, @Nullable String strDate, @Nullable TimeZone tz) {

			// Any null input, including the timezone, yields null instead of a device-zone guess.
			if (strPattern == null || strDate == null) {
				return null;
			}

			if (tz == null) {
				return null;
			}
			SimpleDateFormat df = new SimpleDateFormat(strPattern, Locale.US);
			df.setTimeZone(tz);

			Date newDate;
			try {
				newDate = df.parse(strDate);
			}
			catch (ParseException e) {
				CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s",
						strPattern, strDate, e.getMessage()));
				return null;
			}
			return newDate;
		}
		
		 /**
     * Method used to format the date value of a SQL string representation of a date object
     *
     * @param date the date to format
     * @return the formatted date
     */
    public static String formatSqlRepresentationOfDate(Date date) {
        if (date == null) {
            return null;
        }

        return LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT.format(date);
    }
    
    /**
 * Returns true if this Date instance equals to the epoch date time (Jan 1, 1970).
 *
 * @param date to test
 * @return true if the date is January 1, 1970 false otherwise.
 */
public static boolean isDistantPast(@Nullable Date date) {
    // Only exactly 0 ms counts. A null date compares as non-equal and so returns false.
    Date epochDate = new Date(0);
    int diff = (date != null) ? date.compareTo(epochDate) : 1;
    return (diff == 0);
}

public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat dateFormat, TimeZone timeZone) {
    if ((date == null) || (dateFormat == null)) {
        return null;
    }
    // This changes the timezone of the passed-in formatter for every later user of it. The public
    // static formatters are shared and not synchronized here, so concurrent callers can interfere
    // with each other.
    dateFormat.setTimeZone(timeZone);
    return dateFormat.format(date);
}
public static String formattedTimestamp(@Nullable String pattern, @Nullable Date date) {
    if (pattern == null) {
        return null;
    }

    if (date == null) {
        return null;
    }

    String converted;
    // The shared formatter's pattern and timezone are changed on every call. Applying the pattern,
    // setting the zone and formatting must all happen under this one lock, or another thread could
    // format with the wrong pattern.
    synchronized (formatter) {
        formatter.applyPattern(pattern);
        formatter.setTimeZone(Event.getSelectedEventTimeZone());
        converted = formatter.format(date);
    }
    return converted;

}
public static String formatDisplayableStartAndEndDate(String startDateString, String endDateString) {

    Date startDate = SyncDateHelper.getDate(startDateString, Event.getSelectedEventTimeZone());
    Date endDate = SyncDateHelper.getDate(endDateString, Event.getSelectedEventTimeZone());

    return formatDisplayableStartAndEndDate(startDate, endDate, Event.getSelectedEventTimeZone());
}
public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone timezone) {
    return formatDisplayableStartAndEndDate(startDate, endDate, timezone, false);
}

public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate,
                                                      TimeZone timezone, boolean military) {
    // A null timezone falls back to UTC so formatting never receives a null zone.
    if (timezone == null) {
        timezone = TimeZone.getTimeZone("UTC");
    }

    StringBuilder sb = new StringBuilder();

    String startTime = "?";
    // A missing start or an epoch start prints "?" with no date prefix, e.g. "? - 4:30 PM".
    if ((startDate != null) && (!isDistantPast(startDate))) {
        sb.append(formatDisplayableDate(startDate, timezone)).append(", ");
        startTime = formatTimeOnly(startDate, timezone, military);
    }
    sb.append(startTime);

    sb.append(" - ");

    String endTime = "?";
    if ((endDate != null) && (!isDistantPast(endDate))) {
        // A null startDate makes the end count as a different day, so the end date is written out
        // in full.
        boolean differentDay = isOnDifferentDay(startDate, endDate, timezone);

        if (differentDay) {
            sb.append(formatDisplayableDate(endDate, timezone)).append(", ");
        }

        endTime = formatTimeOnly(endDate, timezone, military);
    }
    sb.append(endTime);

    return sb.toString();

}

static String formatDisplayableDate(Date d, TimeZone tz) {
    String format = "EEE, MMM d";
    String bestMatchingPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
    SimpleDateFormat dft = new SimpleDateFormat(bestMatchingPattern, Locale.getDefault());
    dft.setTimeZone(tz);
    return dft.format(d);
}
private static boolean isOnDifferentDay(Date startDate, Date endDate, TimeZone timeZone) {
    boolean differentDay = true;
    if ((startDate != null) && (endDate != null)) {

        Calendar calendar1 = Calendar.getInstance();
        TimeZone tz = (timeZone != null) ? timeZone : TimeZone.getDefault();
        calendar1.setTimeZone(tz);
        calendar1.setTime(startDate);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeZone(tz);
        calendar2.setTime(endDate);

        differentDay = !isSameDay(calendar1, calendar2);
    }
    return differentDay;
}

public static String formatDisplayableStartAndEndTime(Date startDate, Date endDate) {

    String startTime = "?";
    if ((startDate != null) && (!isDistantPast(startDate))) {
        startTime = formatTimeOnly(startDate, Event.getSelectedEventTimeZone());
    }

    String endTime = "?";
    if ((endDate != null) && (!isDistantPast(endDate))) {
        endTime = formatTimeOnly(endDate, Event.getSelectedEventTimeZone());
    }

    StringBuilder sb = new StringBuilder();
    sb.append(startTime);
    sb.append(" - ");
    sb.append(endTime);
    return sb.toString();
}

public static boolean isToday(@Nullable String strDate, @Nullable TimeZone timeZone) {
    // strDate is a String representation of a calendar date (no time).  It assumes timeZone is wherever that calendar date occurred.  Is that date today?
    if (strDate == null) {
        return false;
    }

    if (timeZone == null) {
        return false;
    }

    Calendar cal = Calendar.getInstance();
    // Parses the date as midnight in timeZone. isToday then compares that instant against today in
    // the device timezone, so the two zones can disagree near midnight.
    Date date = stringToDate("yyyy-MM-dd", strDate, timeZone);
    if (date == null) {
        return false;
    }
    cal.setTime(date);   // the time for cal will be interpreted as in device timezone.  So cal is a Calendar with date in strDate at 12:00 am in device timezone.
    return isToday(cal);
}

public static boolean isToday(@Nullable Calendar cal) {
    // The current time is taken in cal's own timezone so the day fields of the two calendars
    // compare like for like.
    Calendar now = (cal != null) ? Calendar.getInstance(cal.getTimeZone()) : null;
    return isSameDay(cal, now);
}

public static boolean isYesterday(@Nullable Calendar cal) {
    Calendar aDayAgo = (cal != null) ? Calendar.getInstance(cal.getTimeZone()) : null;
    if (aDayAgo == null) {
        return false;
    }
    // Subtracts one calendar day in cal's timezone, and Calendar handles month and year
    // boundaries.
    aDayAgo.add(Calendar.DAY_OF_MONTH, -1);
    return isSameDay(cal, aDayAgo);
}

public static boolean isSameDay(@Nullable Calendar c1, @Nullable Calendar c2) {
    if (c1 == null || c2 == null) {
        return false;
    }

    // Day, month and year are compared as fields, so each calendar is read in its own timezone.
    return (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) &&
            c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
            c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
}

/**
 * @param context
 * @param dateStart in milliseconds
 * @param dateEnd in milliseconds
 * @param timeZoneId
 * @return
 * @see DateUtils#formatDateRange
 */
public static String formatDateRange(@Nullable Context context, long dateStart, long dateEnd, @Nullable String timeZoneId) {
    if (context == null) {
        return "";
    }

    Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
    // DateUtils always is inclusive of time, so bump it by 1
    return DateUtils.formatDateRange(context, formatter, dateStart, dateEnd + 1, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL, timeZoneId).toString();
}

/**
	 * @param cal
	 * @return true if date in cal is the current hour of today
	 */
	public static boolean isCurrentHour(@Nullable Calendar cal) {
		Calendar now = (cal != null) ? Calendar.getInstance(cal.getTimeZone()) : null;
		if (cal == null || now == null) {
			return false;
		}

		return (cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) &&
				cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
				cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
				cal.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY));
	}
public static ScheduleItem.TimeInterval getTimeInterval(Calendar cal) {
    final int mins = cal.get(Calendar.MINUTE);
    ScheduleItem.TimeInterval interval = null;
    // Every value Calendar.MINUTE can return (0–59) falls into one of the four quarter-hour
    // buckets, so null is never returned for a valid calendar.
    if (mins >= 0 && mins < 15) {
        interval = ScheduleItem.TimeInterval.INTERVAL_00;
    } else if (mins >= 15 && mins < 30) {
        interval = ScheduleItem.TimeInterval.INTERVAL_15;
    } else if (mins >= 30 && mins < 45) {
        interval = ScheduleItem.TimeInterval.INTERVAL_30;
    } else if (mins >= 45 && mins <= 59) {
        interval = ScheduleItem.TimeInterval.INTERVAL_45;
    }
    return interval;
}

public static long getElapsedTimeInSecondsSinceCreation(Date createdAt) {
    return getElapsedTimeInSecondsSinceCreation(createdAt, false);
}

/**
 * Returns the difference, in seconds, between the current time and the provided createdAt time. Note this will be in UTC time.
 *
 * @param createdAt the time from which to calculate the elapsed time
 * @param ceilingRound whether to round up to the next multiple of 5 seconds
 * @return difference between now and given time createdAt in seconds
 */
public static long getElapsedTimeInSecondsSinceCreation(Date createdAt, boolean ceilingRound) {
    if (createdAt == null) {
        throw new InvalidParameterException("createdAt cannot be null.");
    }

    long createdSinceEpoch = createdAt.getTime();
    Calendar calendarNow = DateUtility.getCalendarNowUTC();
    long elapsedTimeSinceEpoch = calendarNow.getTimeInMillis() - createdSinceEpoch;
    // Integer division truncates toward zero, so 1999 ms counts as 1 second.
    long totalElapsedSeconds = elapsedTimeSinceEpoch / 1000;

    // Ceil totalElapsedSeconds to the next multiple of 5 seconds if ceilingRound is true
    if (ceilingRound) {
        // Rounds up to a multiple of 5. For example, 12 s has a remainder of 2, so it becomes 15;
        // 10 s is unchanged. Negative elapsed times, meaning createdAt is in the future, give a
        // negative remainder and are not rounded the same way.
        long remainder = totalElapsedSeconds % 5;
        if (0 != remainder) {
            totalElapsedSeconds += 5 - remainder;
        }
    }

    return totalElapsedSeconds;
}

private static Calendar getCalendarNowUTC() {
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
}

/**
 * Returns the difference, in minutes, between the current time and the provided createdAt time. Note this will be in UTC time.
 *
 * @param createdAt the time from which to calculate the elapsed time
 * @return difference between now and given time createdAt in minutes
 */
public static long getElapsedTimeInMinutesSinceCreation(Date createdAt) {
    if (createdAt == null) {
        throw new InvalidParameterException("createdAt cannot be null.");
    }

    long createdSinceEpoch = createdAt.getTime();
    Calendar calendarNow = DateUtility.getCalendarNowUTC();
    long elapsedTimeSinceEpoch = calendarNow.getTimeInMillis() - createdSinceEpoch;
    long totalElapsedMinutes = elapsedTimeSinceEpoch / 60000;

    return totalElapsedMinutes;
}

/**
 * Returns the difference, in hours, between the current time and the provided createdAt time. Note this will be in UTC time.
 *
 * @param createdAt the time from which to calculate the elapsed time
 * @return difference between now and given time createdAt in hours
 */
public static long getElapsedTimeInHoursSinceCreation(Date createdAt) {
    if (createdAt == null) {
        throw new InvalidParameterException("createdAt cannot be null.");
    }

    long createdSinceEpoch = createdAt.getTime();
    Calendar calendarNow = DateUtility.getCalendarNowUTC();
    long elapsedTimeSinceEpoch = calendarNow.getTimeInMillis() - createdSinceEpoch;
    long totalElapsedHours = elapsedTimeSinceEpoch / 3600000;

    return totalElapsedHours;
}
@NonNull
public static String getElapsedTimeInSmartFormat(Date createdAt) {
    long minutesDiff = getElapsedTimeInMinutesSinceCreation(createdAt);

    // Under an hour shows minutes. Under a day shows hours. Anything older falls back to today,
    // yesterday or a MM/dd/yyyy date.
    if (minutesDiff < 60) {
        return StringUtility.getFormattedStringForPluralNumbers(minutesDiff, "%s min", "%s mins");
    } else {
        long hoursDiff = getElapsedTimeInHoursSinceCreation(createdAt);
        if (hoursDiff < 24) {
            return StringUtility.getFormattedStringForPluralNumbers(hoursDiff, "%s hour", "%s hours");
        } else {
            return getTimestamp(createdAt);
        }
    }
}

@NonNull
private static String getTimestamp(@NonNull Date date) {
    // Uses the device timezone to decide today or yesterday, while the time itself is shown in the
    // selected event's timezone.
    Calendar createdAt = Calendar.getInstance();
    createdAt.setTime(date);
    if (DateUtility.isToday(createdAt)) {
        return DateUtility.formatTimeOnly(date, Event.getSelectedEventTimeZone());
    } else if (DateUtility.isYesterday(createdAt)) {
        return "Yesterday";
    } else {
        return formatSqlRepresentationOfDate(date);
    }
}

/**
 * Returns the difference, in minutes, between the given times this and other.
 *
 * @param first the first time to compute the elapsed time between
 * @param second the second time to compute the elapsed time between
 * @return Difference between the two times in minutes
 */
public static int differenceInMinutes(@NonNull Date first, @NonNull Date second) {
    if ((first == null) || (second == null)) {
        throw new InvalidParameterException("Neither date nor other Date can be null");
    }

    // The result is an absolute difference, so argument order does not matter. The cast to int
    // overflows only for gaps beyond about 4000 years.
    long diffInMinutes = Math.abs(first.getTime() - second.getTime()) / 60000;

    return (int) diffInMinutes;
}

/**
 * This method is used to determine start time for a custom activity.
 * The start time is based on the current time if the activity's date is today,
 * else on the time of the selected date, rounded up to the next quarter hour.
 *
 * @param selectedDate Date selected by the user.
 * @return Activity start time
 */
public static Date getCustomActivityStartDateTime(Date selectedDate, TimeZone timeZone) {
    Calendar cal = Calendar.getInstance(timeZone);
    cal.setTime(selectedDate);
    // Check if activity date selected by the user is today
    if (DateUtility.isToday(cal)) {
        // Get current time
        cal.setTime(Calendar.getInstance(timeZone).getTime());
    }
    // Round off to the next time interval
    int minutes = cal.get(Calendar.MINUTE);

    // Minutes from 45 to 59 roll over to the top of the next hour, and Calendar carries any
    // overflow into the next day. For example, 10:50 becomes 11:00.
    if (minutes >= 45) {
        minutes = 0;
        cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 1);
    } else {
        // Otherwise the minutes round up to the next quarter: 10:01 becomes 10:15 and 10:30 stays
        // 10:30. Seconds are not cleared.
        int quarters = minutes / 15;
        if (minutes % 15 > 0) {
            quarters = quarters + 1;
        }
        minutes = quarters * 15;
    }

	    cal.set(Calendar.MINUTE, minutes);
	    return cal.getTime();
	}

    /**
    * This method is used to format Date to return the DB string (YYYY-MM-DD) format
    * @param date
    * @return
    */
    public static String formatDateToDeviceTimezone(Date date) {
        // This reuses the shared static formatter and resets its timezone to the device default on
        // each call. A null date is not checked and goes straight to format().
        SimpleDateFormat dbDateString = DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        dbDateString.setTimeZone(TimeZone.getDefault());
        return dbDateString.format(date);
    }

    public static boolean isMilitaryTimeEnabled() {
        final boolean military = android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext());
        return military;
    }

    @Nullable
    public static Calendar parseDate(String dateStr, SimpleDateFormat pattern) {
        // An empty or null string returns null, and a parse failure is logged and also returns
        // null.
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                Date requestedDate = pattern.parse(dateStr);
                Calendar adjustedCalendar = GregorianCalendar.getInstance();
                // The resulting calendar uses the formatter's timezone so its fields match the
                // parsed text.
                adjustedCalendar.setTimeZone(pattern.getTimeZone());
                adjustedCalendar.setTime(requestedDate);
                return adjustedCalendar;
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDate: ", e.getMessage());
            }
        }

        return null;
    }

    public static String formatDate(Calendar calendar, SimpleDateFormat format) {
        return formatDate(calendar.getTime(), format);
    }

    /**
     * Returns the first word of the formatted date followed by the first two
     * characters of the second word, e.g. "4:00 AM".
     *
     * @param date the Date object to format
     * @param pattern the SimpleDateFormat to use
     * @return the formatted date, or an empty String if any argument is null
     */
    public static String formatDate(Date date, SimpleDateFormat pattern) {
        String formattedString = "";
        if ((date != null) && (pattern != null)) {
            formattedString = pattern.format(date);
            String array[] = formattedString.split(" ");
            if (array.length > 1) {
                // Keeps the first word plus the first two characters of the second, e.g. "4:00 AM"
                // stays "4:00 AM". A second word shorter than two characters throws
                // StringIndexOutOfBoundsException.
                formattedString = array[0] + " " + array[1].substring(0, 2);
            } else {
                formattedString = array[0];
            }
        }
        return formattedString;
    }

    public static final class DateFormatHolder {
        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS =
                new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
                    @Override
                    protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                        return new SoftReference<Map<String, SimpleDateFormat>>(new HashMap<String, SimpleDateFormat>());
                    }
                };

        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            // The soft reference may have been cleared under memory pressure. In that case a fresh
            // map is rebuilt and stored for this thread.
            Map<String, SimpleDateFormat> formats = ref.get();
            if (formats == null) {
                formats = new HashMap<>();
                THREADLOCAL_FORMATS.set(new SoftReference<Map<String, SimpleDateFormat>>(formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, Locale.US);
                // Cached formatters default to UTC, which is why stringToDate treats strings
                // without a zone as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC")); // set timezone by default to UTC
                formats.put(pattern, format);
            }

            return format;
        }
    }
}
