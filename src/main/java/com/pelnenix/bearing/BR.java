package com.pelnenix.bearing;

/**
 * Ids of the bindable properties. A change reported with _all means every property of the sender
 * may have changed; the bindings and view models write the other ids as numbers.
 */
public class BR {
    /**
     * 0 is kept for "every property"; no other property id uses it.
     */
    public static final int _all = 0;
}
