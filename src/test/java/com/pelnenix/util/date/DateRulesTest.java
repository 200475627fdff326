/*
 * Checks the date parsing, formatting and relative-time helpers against instants built in fixed
 * zones. Expected values come from the at helper, so most assertions compare absolute instants;
 * the display tests compare the text that a given zone yields. The elapsed-time and today checks
 * use the real clock, so each reads the current time once and builds its inputs as offsets from
 * it.
 */
package com.pelnenix.util.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date rules: the server's date strings read as UTC, start and end shown in the event's zone,
 * custom activities starting on a quarter hour, and how long ago something happened.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {

    /**
     * Fixed zones keep the results independent of the machine's default zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    /**
     * Builds an exact instant: clear() zeroes the milliseconds and every field not set, and the
     * month is zero-based, as the Calendar constants are.
     */
    private static Date at(TimeZone zone, int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(zone);
        cal.clear();
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTime();
    }

    @Test
    public void serverDateStringsAreReadAsUtcWhateverTheirForm() {
        Date expected = at(UTC, 2014, Calendar.MARCH, 31, 4, 0);
        // The trailing Z marks UTC explicitly.
        assertEquals(expected, DateUtility.stringToDate("2014-03-31T04:00:00Z"));
        // Without a zone the time is UTC; quotes around the value are dropped.
        assertEquals(expected, DateUtility.stringToDate("2014-03-31T04:00:00"));
        assertEquals(expected, DateUtility.stringToDate("'2014-03-31 04:00:00.000'"));
        // The -0400 offset moves midnight forward four hours, giving the same 04:00 UTC instant as
        // the other forms.
        assertEquals(expected, DateUtility.stringToDate("2014-03-31T00:00:00-0400"));
        // A bare date is read as midnight UTC.
        assertEquals(at(UTC, 2014, Calendar.MARCH, 31, 0, 0), DateUtility.stringToDate("2014-03-31"));
        // A two-digit year is in this century.
        assertEquals(expected, DateUtility.stringToDate("Monday, 31-Mar-14 04:00:00 GMT"));

        assertNull(DateUtility.stringToDate((String) null));
        assertNull(DateUtility.stringToDate(""));
        assertNull(DateUtility.stringToDate("soon"));
        // With an explicit pattern, a null zone gives null instead of falling back to a default
        // zone.
        assertNull(DateUtility.stringToDate("yyyy-MM-dd", "2014-03-31", null));

        // Formatting writes UTC with a Z suffix, the same form the first parse accepts, so the
        // value round-trips.
        assertEquals("2014-03-31T04:00:00Z", DateUtility.formatDatetimeForRESTURL(expected));
        assertNull(DateUtility.formatDatetimeForRESTURL(null));
    }

    @Test
    public void startAndEndNameTheEndDayOnlyWhenItDiffersAndMarkUnknownTimes() {
        // New York keeps daylight time in late May and is four hours behind UTC, which is why the
        // UTC reading below shows 8:30 PM.
        Date start = at(NEW_YORK, 2026, Calendar.MAY, 28, 16, 30);
        Date sameDay = at(NEW_YORK, 2026, Calendar.MAY, 28, 18, 0);
        Date nextDay = at(NEW_YORK, 2026, Calendar.MAY, 29, 10, 0);

        // When both ends fall on the same day, the end shows only its time.
        assertEquals("Thu, May 28, 4:30 PM - 6:00 PM", DateUtility.formatDisplayableStartAndEndDate(start, sameDay, NEW_YORK));
        assertEquals("Thu, May 28, 4:30 PM - Fri, May 29, 10:00 AM", DateUtility.formatDisplayableStartAndEndDate(start, nextDay, NEW_YORK));
        // The same instants, read in another zone.
        assertEquals("Thu, May 28, 8:30 PM - 10:00 PM", DateUtility.formatDisplayableStartAndEndDate(start, sameDay, UTC));
        // An unknown (missing or epoch) start or end shows as "?".
        assertEquals("? - Thu, May 28, 6:00 PM", DateUtility.formatDisplayableStartAndEndDate(new Date(0), sameDay, NEW_YORK));
        // A null end is shown as "?", just as an epoch start is.
        assertEquals("Thu, May 28, 4:30 PM - ?", DateUtility.formatDisplayableStartAndEndDate(start, null, NEW_YORK));
        // The epoch counts as the distant past; null does not.
        assertTrue(DateUtility.isDistantPast(new Date(0)));
        assertFalse(DateUtility.isDistantPast(null));
    }

    @Test
    public void customActivitiesStartOnTheNextQuarterHour() {
        // 10:01 is rounded up to the next quarter hour, 10:15.
        assertEquals(at(UTC, 2020, Calendar.MAY, 28, 10, 15),
                DateUtility.getCustomActivityStartDateTime(at(UTC, 2020, Calendar.MAY, 28, 10, 1), UTC));
        // A time already on a quarter hour is kept, not moved on to the next one.
        assertEquals(at(UTC, 2020, Calendar.MAY, 28, 10, 30),
                DateUtility.getCustomActivityStartDateTime(at(UTC, 2020, Calendar.MAY, 28, 10, 30), UTC));
        // 10:50 is past the last quarter, so the hour rolls over to 11:00.
        assertEquals(at(UTC, 2020, Calendar.MAY, 28, 11, 0),
                DateUtility.getCustomActivityStartDateTime(at(UTC, 2020, Calendar.MAY, 28, 10, 50), UTC));
        // Late in the evening the next hour is on the next day.
        assertEquals(at(UTC, 2020, Calendar.MAY, 29, 0, 0),
                DateUtility.getCustomActivityStartDateTime(at(UTC, 2020, Calendar.MAY, 28, 23, 50), UTC));
    }

    @Test
    public void elapsedTimeReadsInMinutesThenHoursThenAsADate() {
        // One clock reading serves all the elapsed checks. The extra seconds in the offsets keep
        // each value inside its bucket even if a call runs a moment later.
        long now = System.currentTimeMillis();
        // 90 seconds reads as "1 min", so a part minute is dropped and the singular is used for 1.
        assertEquals("1 min", DateUtility.getElapsedTimeInSmartFormat(new Date(now - 90 * 1000L)));
        assertEquals("5 mins", DateUtility.getElapsedTimeInSmartFormat(new Date(now - 5 * 60 * 1000L - 10000)));
        // Three hours and one minute read as "3 hours"; the extra minute is dropped.
        assertEquals("3 hours", DateUtility.getElapsedTimeInSmartFormat(new Date(now - 3 * 3600 * 1000L - 60000)));
        // Ten days ago is shown as a two-digit, two-digit, four-digit date instead of a count.
        assertTrue(DateUtility.getElapsedTimeInSmartFormat(new Date(now - 10 * 24 * 3600 * 1000L)).matches("\\d\\d/\\d\\d/\\d{4}"));
        // Seconds can be rounded up to the next multiple of five.
        assertEquals(15, DateUtility.getElapsedTimeInSecondsSinceCreation(new Date(now - 12 * 1000L), true));

        Date a = at(UTC, 2020, Calendar.MAY, 28, 10, 0);
        Date b = at(UTC, 2020, Calendar.MAY, 28, 11, 30);
        // The difference is absolute: swapping the arguments gives 90 both times.
        assertEquals(90, DateUtility.differenceInMinutes(a, b));
        assertEquals(90, DateUtility.differenceInMinutes(b, a));

        // Both calendars come from the current clock, so yesterday is exactly one calendar day
        // back.
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(DateUtility.isToday(today));
        assertFalse(DateUtility.isToday(yesterday));
        assertTrue(DateUtility.isYesterday(yesterday));
        // Null is simply not yesterday; no exception is thrown.
        assertFalse(DateUtility.isYesterday(null));
    }

    /**
     * A null date throws InvalidParameterException, unlike the parsing helpers, which return null.
     */
    @Test(expected = InvalidParameterException.class)
    public void elapsedTimeNeedsADate() {
        DateUtility.getElapsedTimeInSmartFormat(null);
    }
}
