/*
 * Holds the picker's selection: a fixed array of attendees given at creation, which cannot be
 * removed, and a list of attendees the user adds. It draws both as chips through an attached view
 * and caps the combined count. The fragment calls restoreData, then onAttachView and restoreViews,
 * and later saveData and onDetachView. Every view callback is skipped while no view is attached.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerView;
import com.pelnenix.bearing.client.model.Attendee;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerViewModel {
    public static String IMMUTABLE_ATTENDEES = "immutableAttendees";
    public static String SELECTED_ATTENDEES = "selectedAttendees";
    Attendee[] immutableAttendees;
    ArrayList<Attendee> selectedAttendees = new ArrayList();
    AttendeePickerView view;

    public AttendeePickerViewModel(Attendee[] immutableAttendees) {
        this.immutableAttendees = immutableAttendees;
    }

    /**
     * Lists fixed idents first, then selected ones, in a new list each call so callers may append
     * to it.
     */
    public List<String> getAttendeesIdent() {
        List<String> result = new ArrayList();
        if (this.immutableAttendees != null) {
            for (Attendee attendee : this.immutableAttendees) {
                result.add(attendee.getIdent());
            }
        }
        for (Attendee attendee2 : this.selectedAttendees) {
            result.add(attendee2.getIdent());
        }
        return result;
    }

    public ArrayList<Attendee> getSelectedAttendees() {
        return this.selectedAttendees;
    }

    /**
     * When the cap is reached the attendee is not added, and only a short toast is shown.
     */
    public void addAttendee(Attendee attendee) {
        if (allowMoreInvitees()) {
            this.selectedAttendees.add(attendee);
            if (this.view != null) {
                // Adds a removable chip and clears the search field.
                this.view.addAttendeeToView(attendee, true);
                this.view.clearSearchView();
                return;
            }
            return;
        }
        Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_add_invitees_errors_max_reached, Toast.LENGTH_SHORT).show();
    }

    public void removeAttendee(View view, Attendee attendee) {
        // Removal depends on Attendee equality. Reloading the list afterwards lets the removed
        // attendee show up in search results again, since it no longer appears in the ident
        // exclusion list.
        this.selectedAttendees.remove(attendee);
        if (this.view != null) {
            this.view.removeAttendeeFromView(view);
            this.view.reloadList();
        }
    }

    public void onAttachView(AttendeePickerView view) {
        this.view = view;
    }

    public void onDetachView() {
        this.view = null;
    }

    public void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The list is null when the bundle has no entry under this key.
            this.selectedAttendees = savedInstanceState.getParcelableArrayList(SELECTED_ATTENDEES);
        }
        if (this.selectedAttendees == null) {
            this.selectedAttendees = new ArrayList();
        }
    }

    public void restoreViews() {
        if (this.view == null) {
            return;
        }
        // Fixed attendees are drawn as non-removable chips before the removable selected ones,
        // which keeps the chip order stable after recreation.
        if (this.immutableAttendees != null) {
            for (Attendee attendee : this.immutableAttendees) {
                this.view.addAttendeeToView(attendee, false);
            }
        }
        for (Attendee attendee2 : this.selectedAttendees) {
            this.view.addAttendeeToView(attendee2, true);
        }
    }

    public void saveData(Bundle outState) {
        outState.putParcelableArrayList(SELECTED_ATTENDEES, this.selectedAttendees);
    }

    // Fixed and selected attendees together must stay below 9
    private boolean allowMoreInvitees() {
        int i;
        int i2 = 0;
        if (this.immutableAttendees != null) {
            i = 0 + this.immutableAttendees.length;
        } else {
            i = 0;
        }
        if (this.selectedAttendees != null) {
            i2 = 0 + this.selectedAttendees.size();
        }
        // For example, 3 fixed and 5 selected give 8, so one more may be added; 3 fixed and 6
        // selected give 9, which is refused. The total therefore never goes past 9.
        return i2 + i < 9;
    }
}
