package com.pelnenix.bearing.client.util;

import android.text.Spannable;

/** Opens NXLinkify's text building to the tests in other packages. */
public class NXLinkifyAccess {
    /**
     * NXLinkifyAccess sits in NXLinkify's package so tests elsewhere can reach linkify.
     */
    public static Spannable linkify(String description) {
        return NXLinkify.linkify(description);
    }
}
