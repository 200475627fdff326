/*
 * Runs under Robolectric so the Android text and graphics classes work in a plain JVM, and checks
 * small helpers only by their results. Each test feeds fixed inputs to one group of helpers and
 * asserts the exact output, and no state is shared between tests. The linkify test alone goes
 * through Android spans, reading the links back as URLSpan objects ordered by their position.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.style.URLSpan;

import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.NXLinkifyAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The text rules: release versions, word counts, placeholders, badges, environments, rectangles, links. */
@RunWith(RobolectricTestRunner.class)
public class StringRulesTest {

    @Test
    public void releaseVersionsCompareByNumberWithMissingPartsAsZero() {
        // Only the version number is kept, with its digits as written: "v2.01 beta" gives "2.01",
        // and text with no number gives "0.00".
        assertEquals("2.01", StringUtility.getReleaseVersion("v2.01 beta"));
        assertEquals("0.00", StringUtility.getReleaseVersion("no version"));
        // Parts compare as integers, not as decimals: 10 beats 9, so "2.10" is newer than "2.9",
        // although 2.10 is smaller than 2.9 as a number.
        assertEquals(1, StringUtility.compareReleaseVersions("2.10", "2.9"));
        assertEquals(-1, StringUtility.compareReleaseVersions("2.9", "2.10"));
        // The missing third part of "2.1" counts as 0, so it equals "2.1.0".
        assertEquals(0, StringUtility.compareReleaseVersions("2.1", "2.1.0"));
    }

    @Test
    public void emptinessWordsCountsAndPlaceholders() {
        assertTrue(StringUtility.isNullOrEmpty((String) null));
        // Whitespace alone and the literal word "null" both count as empty.
        assertTrue(StringUtility.isNullOrEmpty("   "));
        assertTrue(StringUtility.isNullOrEmpty("null"));
        assertFalse(StringUtility.isNullOrEmpty("x"));

        // Runs of spaces create no empty words, and a repeated word is counted each time, giving
        // 3.
        assertEquals(3, StringUtility.getWordCount("a  a b"));
        assertEquals(0, StringUtility.getWordCount(""));
        // Counts occurrences of the character, so the two dots give 2.
        assertEquals(2, StringUtility.count("a.b.c", '.'));
        // Each delimiter is followed by a space; a count of zero gives an empty string, not a lone
        // question mark.
        assertEquals("?, ?, ?", StringUtility.questionMarksSeperatedByDelimiter(3, ","));
        assertEquals("", StringUtility.questionMarksSeperatedByDelimiter(0, ","));
        // The boolean chooses a lower-case first letter; the underscore is removed and the
        // following word is capitalised.
        assertEquals("startTime", StringUtility.toCamelCase("START_TIME", true));
        assertEquals("StartTime", StringUtility.toCamelCase("START_TIME", false));
        assertEquals("a, b", StringUtility.componentsJoinedByString(Arrays.asList("a", "b"), ", "));
        // Only the trailing space, newline and tab are removed; the two leading spaces stay.
        assertEquals("  x", StringUtility.trimTrailingWhitespace("  x \n\t").toString());
        assertEquals("1 minute", StringUtility.getFormattedStringForPluralNumbers(1, "%d minute", "%d minutes"));
        // Zero takes the plural form; of the cases shown, only 1 takes the singular.
        assertEquals("0 minutes", StringUtility.getFormattedStringForPluralNumbers(0, "%d minute", "%d minutes"));
        // A negative minute count yields the fallback text instead of a formatted number.
        assertEquals("n/a", StringUtility.getFormattedMinutes("%d", -1, "n/a"));
    }

    @Test
    public void badgeTextIsEmptyForNothingAndCappedAt99() {
        // Zero and negative counts show no badge text. 99 is still shown in full, while 150
        // becomes "99+".
        assertEquals("", BadgeCounter.getCountString(0));
        assertEquals("", BadgeCounter.getCountString(-1));
        assertEquals("7", BadgeCounter.getCountString(7));
        assertEquals("99", BadgeCounter.getCountString(99));
        assertEquals("99+", BadgeCounter.getCountString(150));
    }

    @Test
    public void environmentNamesAndUnknownNamesCountAsProduction() {
        // Matching ignores case, accepts the short form "dev" and trims surrounding spaces.
        assertEquals(Environment.DEVELOPMENT, Environment.fromString("Development"));
        assertEquals(Environment.DEVELOPMENT, Environment.fromString("dev"));
        assertEquals(Environment.QA, Environment.fromString(" QA "));
        // An unrecognised name, and null, fall back to production instead of failing.
        assertEquals(Environment.PRODUCTION, Environment.fromString("staging"));
        assertEquals(Environment.PRODUCTION, Environment.fromString(null));
    }

    @Test
    public void rectanglesParseFromFourNumbersOrNotAtAll() {
        // Fractions are truncated, so 20.4 becomes 20, and spaces after the commas are allowed.
        // The centre x is (10 + 110) / 2 = 60.
        Rect rect = new GeometryUtility().rectangleFromString("10, 20.4, 110,220");
        assertEquals(new Rect(10, 20, 110, 220), rect);
        assertEquals(60, rect.centerX());
        // Corners given the other way round still make a proper rectangle.
        assertEquals(new Rect(10, 20, 110, 220), new GeometryUtility().rectangleFromString("110,220,10,20"));
        // Fewer than four numbers, non-numeric parts and null all give null, never a partial
        // rectangle.
        assertNull(new GeometryUtility().rectangleFromString("1,2,3"));
        assertNull(new GeometryUtility().rectangleFromString("a,b,c,d"));
        assertNull(new GeometryUtility().rectangleFromString(null));
    }

    @Test
    public void descriptionsKeepHtmlLinksAndGainWebAndAppLinks() {
        // The HTML anchor keeps its href as a span over its link text, while the bare web address
        // and the app-scheme link each gain a span of their own.
        Spannable text = NXLinkifyAccess.linkify(
                "<p>See <a href=\"https://example.com/a\">the page</a>, www.example.org and nx://detail?oid=5 now</p>");
        String shown = text.toString();
        // The paragraph tags are rendered away, so the shown text holds no markup.
        assertFalse(shown.contains("<p>"));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(3, links.length);
        // getSpans does not promise an order, so the links are sorted by start offset before they
        // are indexed.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        assertEquals("https://example.com/a", links[0].getURL());
        assertEquals("the page", shown.substring(text.getSpanStart(links[0]), text.getSpanEnd(links[0])));
        // Only containment is checked, since a scheme may be put in front of the address.
        assertTrue(links[1].getURL().contains("www.example.org"));
        assertEquals("nx://detail?oid=5", links[2].getURL());

        // Null gives empty text, not an exception.
        assertEquals(0, NXLinkifyAccess.linkify(null).length());
    }
}
