package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.view.View;

import com.pelnenix.bearing.client.model.Attendee;

/**
 * What the attendee picker's view model asks of its screen.
 */
public interface AttendeePickerView {

    /**
     * Shows the attendee as a chip among the picked ones; only a removable chip can be taken off.
     */
    void addAttendeeToView(Attendee attendee, boolean isRemovable);

    /**
     * Takes the given chip off the screen.
     */
    void removeAttendeeFromView(View view);

    /**
     * Empties the search field on the screen.
     */
    void clearSearchView();

    /**
     * Runs the search again, so the list matches the picked attendees.
     */
    void reloadList();
}
