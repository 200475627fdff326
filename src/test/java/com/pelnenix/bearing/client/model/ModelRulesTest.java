/*
 * Tests small rules worked out by the models and view models. These are quarter-hour bucketing of
 * a time, the status pill an appointment shows, how a schedule item's server actions set editable
 * and mandatory, what scheduled, pending and capacity flags a registration status gives, and how
 * names and initials are built. It ends with parcel round trips of ScheduleItem and Appointment.
 * Every test is independent, and the cursor and parcels are created and released inside the test
 * that uses them.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Parcel;

import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.util.date.DateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The rules the models work out: quarter-hour intervals, what an appointment's pill says, the
 * actions of a schedule item, what a pending registration shows, names, and the parcel forms.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Only the minute is set; the hour and date stay at the current time. The tests therefore rely
     * on the interval depending on the minute alone.
     */
    private static ScheduleItem.TimeInterval intervalAt(int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, minute);
        return DateUtility.getTimeInterval(cal);
    }

    @Test
    public void minutesFallInTheirQuarterHour() {
        // Each minute falls in the quarter that starts at or before it: 14 → 00, 15 → 15, 44 → 30,
        // 59 → 45.
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_00, intervalAt(0));
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_00, intervalAt(14));
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_15, intervalAt(15));
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_30, intervalAt(44));
        assertEquals(ScheduleItem.TimeInterval.INTERVAL_45, intervalAt(59));
    }

    @Test
    public void appointmentPillFollowsHostAndAnswer() {
        ScheduleItemInvitee.State pending = ScheduleItemInvitee.State.PENDING;
        ScheduleItemInvitee.State accepted = ScheduleItemInvitee.State.ACCEPTED;
        // With the second and third flags true, a count of 2 gives the host pill and 0 gives
        // all-invitees-declined.
        assertEquals(Appointment.STATUS_HOST, Appointment.getAppointmentStatusHint(2, true, true, null));
        assertEquals(Appointment.STATUS_ALL_INVITEES_DECLINED, Appointment.getAppointmentStatusHint(0, true, true, null));
        // With both flags false, the invitee's answer picks the pill: pending or accepted.
        assertEquals(Appointment.STATUS_INVITATION_PENDING, Appointment.getAppointmentStatusHint(0, false, false, pending));
        assertEquals(Appointment.STATUS_INVITATION_ACCEPTED, Appointment.getAppointmentStatusHint(0, false, false, accepted));
        // A guest who may edit the appointment sees no pill.
        assertEquals(Appointment.STATUS_NONE, Appointment.getAppointmentStatusHint(0, false, true, pending));
        // A declined answer shows no pill.
        assertEquals(Appointment.STATUS_NONE, Appointment.getAppointmentStatusHint(0, false, false, ScheduleItemInvitee.State.DECLINED));
    }

    @Test
    public void scheduleItemActionsComeFromTheServer() {
        // A new item with no actions set is editable and not mandatory.
        ScheduleItem own = new ScheduleItem();
        assertTrue(own.isEditable());
        assertFalse(own.isMandatory());

        ScheduleItem fixed = new ScheduleItem();
        // Accept and decline without edit make the item mandatory and not editable.
        fixed.setAvailableActions("[\"accept\",\"decline\"]");
        assertFalse(fixed.isEditable());
        assertTrue(fixed.isMandatory());

        ScheduleItem editable = new ScheduleItem();
        // An "edit" action makes the item editable, and "delete" does not make it mandatory.
        editable.setAvailableActions("[\"edit\",\"delete\"]");
        assertTrue(editable.isEditable());
        assertFalse(editable.isMandatory());
    }

    @Test
    public void pendingRegistrationHoldsAPlaceButIsNotYetScheduled() {
        MatrixCursor rows = new MatrixCursor(new String[]{"oid", "schedule_item_oid", "registration_status",
                "capacity_type", "session_state"});
        rows.addRow(new Object[]{"act-1", "si-1", "pending_registration", "limited", "full"});
        rows.addRow(new Object[]{"act-2", "si-2", "pending_unregistration", null, null});
        rows.addRow(new Object[]{"act-3", "si-3", "registered", "limited", "open"});

        // The builder reads the cursor's current row, so the cursor must be moved onto a row
        // before each build.
        rows.moveToFirst();
        ScheduleListItemViewModel registering = ScheduleListItemViewModel.buildScheduleListItemViewModel(rows);
        // A pending registration is being processed and is not yet counted as scheduled.
        assertFalse(registering.isScheduled);
        assertTrue(registering.isProcessingUserAction);
        // A pending reservation of a limited session counts as waiting even when the session is full.
        assertEquals(4, registering.getCapacityStatus(false, null));

        rows.moveToNext();
        ScheduleListItemViewModel unregistering = ScheduleListItemViewModel.buildScheduleListItemViewModel(rows);
        // A pending unregistration stays scheduled until it completes and is marked as a pending
        // reservation.
        assertTrue(unregistering.isScheduled);
        assertTrue(unregistering.isReservationPending);
        // This row has null capacity_type and session_state, yet it still gives status 7.
        assertEquals(7, unregistering.getCapacityStatus(false, null));

        rows.moveToNext();
        ScheduleListItemViewModel registered = ScheduleListItemViewModel.buildScheduleListItemViewModel(rows);
        assertTrue(registered.isScheduled);
        assertFalse(registered.isReservationPending);
        // A completed registration of a limited, open session gives status 2.
        assertEquals(2, registered.getCapacityStatus(false, null));
        rows.close();
    }

    @Test
    public void namesAreBuiltFromTheirParts() {
        Person person = new Person();
        person.setFirstName("Grace");
        person.setLastName("Hopper");
        person.setSuffix("PhD");
        // The suffix follows the full name after a comma, and the initials come from the first and
        // last names only.
        assertEquals("Grace Hopper, PhD", person.displayName());
        assertEquals("GH", person.getInitials());
        // A display_name value overrides the name built from the parts.
        person.put("display_name", "Amazing Grace");
        assertEquals("Amazing Grace", person.displayName());
        // A person with no name parts has null initials rather than an empty string.
        assertNull(new Person().getInitials());

        AttendeeListItem.Builder builder = new AttendeeListItem.Builder()
                .firstName("Alan").lastName("Turing").nameDisplayOrder(Attendee.AttendeeDisplayOrder.lnfn);
        // Last-name-first order puts a comma after the last name, yet the initials stay
        // first-then-last, "AT".
        assertEquals("Turing, Alan", builder.getOrderedDisplayName());
        assertEquals("AT", builder.build().getInitials());
    }

    @Test
    public void aBlankNamePartGivesNoInitial() {
        Person person = new Person();
        person.setFirstName("Grace");
        person.setLastName(" ");
        // A last name of a single space counts as blank, so only the first initial remains.
        assertEquals("G", person.getInitials());
        assertEquals("G", new AttendeeListItem.Builder().firstName("Grace").lastName(" ").build().getInitials());
    }

    @Test
    public void parcelFormsGiveBackTheSameValues() {
        ScheduleItem item = new ScheduleItem();
        item.setOid("si-9");
        item.setName("Lunch");
        // The registration status is stored as the enum's name string.
        item.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ScheduleItem back = ScheduleItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("si-9", back.getOid());
        assertEquals("Lunch", back.getName());
        assertEquals("registered", back.getRegistrationStatus());

        AppointmentAttendee self = new AppointmentAttendee.Builder().name("Me").isSelf(true)
                .appointmentState(ScheduleItemInvitee.State.ACCEPTED).build();
        // getSelf returns the attendee built with isSelf(true), and it must survive the parcel
        // form along with the state.
        Appointment appointment = new Appointment.Builder("ap-1").name("1:1").editable(true)
                .appointmentAttendees(java.util.Collections.singletonList(self))
                .appointmentState(ScheduleItemInvitee.State.ACCEPTED).build();
        parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Appointment appointmentBack = Appointment.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("1:1", appointmentBack.getName());
        assertTrue(appointmentBack.isEditable());
        assertEquals(ScheduleItemInvitee.State.ACCEPTED, appointmentBack.appointmentState.get());
        assertEquals("Me", appointmentBack.getSelf().getName());
        // No start time was set, so it stays null through the parcel.
        assertNull(appointmentBack.getAppointmentStartDateTime());
    }
}
