package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import java.util.Calendar;

/**
 * The header row of one flight or hotel stay in the travel data list: its icon and its date.
 */
public class TravelDataViewHeaderItem {

    private final int icon;
    private final Calendar date;

    public TravelDataViewHeaderItem(int icon, Calendar date) {
        this.icon = icon;
        // The Calendar is kept as given, not copied, so later changes to it show in the header.
        this.date = date;
    }

    /** Drawable resource id. */
    public int getIcon() {
        return icon;
    }

    /** May be null when the record has no date. */
    public Calendar getDate() {
        return date;
    }
}
