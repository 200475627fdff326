/*
 * Builds a multi-line postal address from an IAddress and drops any part that is null or empty.
 * The public overload reads the six fields and passes them to the private one. That overload tests
 * each field once, then appends the parts in order: street line, second street line, a
 * city/state/zip line, then the country. Newlines and separators go only between parts that are
 * present, so "1 Main St", "", "Springfield", "IL", "62701", "US" gives "1 Main St\nSpringfield,
 * IL 62701\nUS".
 */
package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.IAddress;
import com.pelnenix.util.StringUtility;

public class InformationFormatter
{
    public static String formatAddress(IAddress inAddress) {
        return formatAddress(inAddress.getAddress(), inAddress.getAddress2(), inAddress.getCity(), inAddress.getState(), inAddress.getZipcode(), inAddress.getCountry());
    }

    /**
     * Joins address information.
     */
    private static String formatAddress(String inAddress, String inAddress2, String inCity, String inState, String inZip, String inCountry) {
        boolean displayAddress = !StringUtility.isNullOrEmpty(inAddress);
        boolean displayAddress2 = !StringUtility.isNullOrEmpty(inAddress2);
        boolean displayCity =  !StringUtility.isNullOrEmpty(inCity);
        boolean displayState = !StringUtility.isNullOrEmpty(inState);
        boolean displayZip = !StringUtility.isNullOrEmpty(inZip);
        boolean displayCountry = !StringUtility.isNullOrEmpty(inCountry);

        StringBuilder b = new StringBuilder();

        if (displayAddress)
        {
            b.append(inAddress);
        }
        if (displayAddress2)
        {
            if(displayAddress) {
                b.append("\n");
            }
            b.append(inAddress2);
        }
        // A newline goes here only when there is content both above and below it, so an address
        // with only a country is just the country.
        if ((displayAddress || displayAddress2) &&
                (displayCity || displayState || displayZip || displayCountry))
        {
            b.append("\n");
        }
        if (displayCity)
        {
            b.append(inCity);
        }
        if (displayState)
        {
            if (displayCity)
            {
                b.append(", ");
            }
            b.append(inState);
        }
        if (displayZip)
        {
            // The zip always gets a leading space, even without a city or state, so street "1 Main
            // St" with zip "62701" gives "1 Main St\n 62701".
            b.append(" ");
            b.append(inZip);
        }
        if (displayCountry)
        {
            if (displayAddress || displayAddress2 || displayCity 
                    || displayState || displayZip)
            {
                b.append("\n");
            }
            b.append(inCountry);
        }
        // If every field is null or empty, the result is an empty string.
        return b.toString();
    }
}
