package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that takes its colours and image from the event's theme and re-reads them when the theme
 * changes (StyleManager.refreshColorValues).
 */
public interface IThemeable
{
    /**
     * Called after inflation and again on theme changes, so repeated calls must be harmless.
     */
    void refreshThemeValues();

    void setThemedImage(Drawable image);

    Drawable getThemedImage();
}
