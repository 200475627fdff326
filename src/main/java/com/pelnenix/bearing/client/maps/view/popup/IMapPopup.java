package com.pelnenix.bearing.client.maps.view.popup;

import android.view.View;

import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

/**
 * A popup over a map marker: given the item it describes, shown inside a parent view, dismissed.
 */
public interface IMapPopup {
    /**
     * Call before show, which fills the view from this item.
     */
    void setItem(ILocationItem item);

    /** Returns the popup view, filled for the current item. */
    View show(View parent);

    void dismiss();
}
