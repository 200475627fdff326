package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the marker info window (view_marker_info_window): a vertical box that keeps a gap of
 * the marker offset, in pixels, below its content, so the window can sit clear of its marker.
 */
public class MapMarkerView extends LinearLayout {

    /**
     * Starts at 0, so the first call keeps the layout's own bottom padding as the base.
     */
    private int markerOffset;

    public MapMarkerView(Context context) {
        super(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkerOffset(int offset) {
        // The bottom padding holds the original padding plus the offset.
        int basePadding = getPaddingBottom() - markerOffset;
        markerOffset = offset;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePadding + offset);
    }
}
