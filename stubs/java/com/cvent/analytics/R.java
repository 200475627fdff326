// Stand-in for the R class of the maker's analytics library, com.cvent.analytics.R. In an Android
// build a library's R repeats the app's ids for the resources they share; the app reads the ids of
// the support SearchView's text field and close button through it, so they are the app's ids.
package com.cvent.analytics;

public final class R {

    public static final class id {
        public static final int search_close_btn = com.pelnenix.bearing.R.id.search_close_btn;
        public static final int search_src_text = com.pelnenix.bearing.R.id.search_src_text;
    }
}
