package com.pelnenix.bearing.client.eventguide.helper;

/**
 * Asked first when the back button is pressed.
 */
public interface OnBackPressedListener {
    /** @return true when the back press was handled here, false to let the default handling run. */
    boolean onBackPressed();
}
