/*
 * Formats a person's name from first name, last name, an optional display name and a suffix,
 * according to a numeric display order. toString treats 200 as "first last", 201 as "last, first"
 * and any other value as initials. The shorter constructors default the order to 200 and leave the
 * display name and suffix null. For the two ordered forms, generateString prefers a differing
 * display name, otherwise falls back to whichever single name part is present, then appends the
 * suffix after a comma. toString returns null when no usable parts exist.
 */
package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds a full name from first name, last name, and an optional display name and suffix.
 *
 */
public class FullName {

    private String firstName;
    private String lastName;
    private String displayName;
    private String suffix;
    /**
     * 200 selects "first last", 201 selects "last, first", and any other value selects initials.
     */
    private int displayOrder;

    public FullName(String firstName, String lastName) {
        this(firstName, lastName, 200);
    }
    public FullName(String firstName, String lastName, int displayOrder) {
        this(firstName, lastName, null, displayOrder);
    }
    public FullName(String firstName, String lastName, String displayName) {
        this(firstName, lastName, displayName, 200);
    }
    public FullName(String firstName, String lastName, String displayName, String suffix) {
        this(firstName, lastName, displayName, suffix, 200);
    }
    public FullName(String firstName, String lastName, String displayName, int displayOrder) {
        this(firstName, lastName, displayName, null, displayOrder);
    }
    public FullName(String firstName, String lastName, String displayName, String suffix, int displayOrder) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.suffix = suffix;
        this.displayOrder = displayOrder;
    }

    @Override
    public String toString() {

        String name;
        // 200: first name first, 201: last name first, anything else: initials
        if(displayOrder == 200) {
            name = getFirstLastName();
        } else if(displayOrder == 201) {
            name = getLastFirstName();
        } else {
            // Initials skip the suffix and the display-name handling entirely.
            return getInitials();
        }

        return generateString(name);
    }

    private String generateString(String name) {

        // A display name that differs from the composed name replaces it whole, suffix included:
        // "Ann", "Lee", display "Annie" and suffix "Jr." give "Annie".
        if(useDisplayName(name, this.displayName)) {
            return this.displayName;
        }

        if(TextUtils.isEmpty(name)) {
            // If either part is missing the composed name is null, so "Ann" with no last name
            // becomes "Ann".
            name = generateFallback();
        }

        if(!TextUtils.isEmpty(suffix)) {
            final StringBuilder sBuilder = new StringBuilder();

            if(!TextUtils.isEmpty(name)) {
                sBuilder.append(name);
            }

            // The comma is added only when a name comes before it, so a suffix with no name parts
            // yields just "Jr."; with order 201, "Ann", "Lee" and "Jr." give "Lee, Ann, Jr.".
            if(sBuilder.length() > 0) {
                sBuilder.append(", ");
            }

            sBuilder.append(suffix);

            name = sBuilder.toString();
        }

        return name;
    }

    private String getFirstLastName() {
        // Both parts are required; if either is empty the result is null, so generateString can
        // fall back.
        return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)
                ? String.format("%s %s", firstName, lastName)
                : null;
    }

    private String getLastFirstName() {
        return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)
                ? String.format("%s, %s", lastName, firstName)
                : null;
    }

    private boolean useDisplayName(String name, String displayName) {
        // A display name equal to the composed name is not used, so the composed name keeps its
        // suffix: display "Ann Lee" with suffix "Jr." gives "Ann Lee, Jr.".
        return !TextUtils.isEmpty(displayName) && (TextUtils.isEmpty(name) || !displayName.equals(name));
    }

    private String getInitials() {
        Pattern pattern = Pattern.compile("[\\s]", Pattern.UNICODE_CASE);
        String initials = null;

        if (!TextUtils.isEmpty(displayName)) {
            // Whitespace is stripped first so a leading space does not become the initial: " ann
            // b" gives "A".
            String nameWithoutSpaces = displayName.replaceAll(pattern.pattern(), "");
            if (!TextUtils.isEmpty(nameWithoutSpaces)) {
                initials = nameWithoutSpaces.substring(0, 1).toUpperCase(Locale.US);
            }
        } else {
            // Without a display name, the first and last initials combine, so "Ann" and "Lee" give
            // "AL", or a single letter when one part is missing.
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(firstName)) {
                String fnameWithoutSpaces = firstName.replaceAll(pattern.pattern(), "");
                if (!TextUtils.isEmpty(fnameWithoutSpaces)) {
                    sb.append(fnameWithoutSpaces.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(lastName)) {
                String lnameWithoutSpaces = lastName.replaceAll(pattern.pattern(), "");
                if (!TextUtils.isEmpty(lnameWithoutSpaces)) {
                    sb.append(lnameWithoutSpaces.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(sb.toString())) {
                // Left null rather than empty when no part yields a letter.
                initials = sb.toString();
            }
        }

        return initials;
    }

    private String generateFallback() {
        String rVal = null;

        if(!TextUtils.isEmpty(firstName)) {
            // The first name is preferred over the last name when only one can be used.
            rVal = firstName;
        } else if(!TextUtils.isEmpty(lastName)) {
            rVal = lastName;
        }

        return rVal;
    }
}
