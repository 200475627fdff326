/*
 * Loads an appointment and its people from the local database for the appointment detail page.
 * createAppointment reads the schedule item and the current user's invitee record. It then runs
 * two joined queries over schedule item invitees and attendees: one for organizers, who become
 * requesters, and one for everyone else. Each row becomes an AppointmentAttendee, and attendees
 * not visible on the attendee list get only a placeholder name. All database work is synchronous,
 * so callers run it off the main thread.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppointmentDataModel {

    /**
     * Expands to "schedule_item_invitees LEFT OUTER JOIN attendees on schedule_item_invitees.ident
     * = attendees.ident". The outer join keeps invitees that have no attendee row; their attendee
     * columns come back null.
     */
    public static final String SCHEDULE_INVITEES_ATTENDEE_TABLE = String.format("%1$s LEFT OUTER JOIN %2$s on %1$s" +
            ".%3$s = %2$s.%4$s",
            "schedule_item_invitees", "attendees", "ident", "ident");

    /**
     * Maps column names to qualified SQL with aliases. Both tables have an oid, so the two are
     * aliased apart as schedule_item_invitee_oid and attendee_oid. The aliases are the names
     * buildAppointmentAttendeeFromCursor reads, so renaming one here means changing the reader
     * too.
     */
    public static final HashMap<String, String> appointmentAttendeeProjectionMap = new HashMap<>();

    static {
        appointmentAttendeeProjectionMap.put("oid", "schedule_item_invitees.oid as schedule_item_invitee_oid");
        appointmentAttendeeProjectionMap.put("schedule_item_oid", "schedule_item_invitees.schedule_item_oid as " +
                "schedule_item_oid");
        appointmentAttendeeProjectionMap.put("state", "schedule_item_invitees.state as state");
        appointmentAttendeeProjectionMap.put("ident", "schedule_item_invitees.ident as ident");
        appointmentAttendeeProjectionMap.put("is_organizer", "schedule_item_invitees.is_organizer as " +
                "is_organizer");
        appointmentAttendeeProjectionMap.put("attendees.oid", "attendees.oid as attendee_oid");
        appointmentAttendeeProjectionMap.put("avatar_url", "attendees.avatar_url as avatar_url");
        appointmentAttendeeProjectionMap.put("first_name", "attendees.first_name as first_name");
        appointmentAttendeeProjectionMap.put("last_name", "attendees.last_name as last_name");
        appointmentAttendeeProjectionMap.put("suffix", "attendees.suffix as suffix");
        appointmentAttendeeProjectionMap.put("organization_name", "attendees.organization_name as " +
                "organization_name");
        appointmentAttendeeProjectionMap.put("job_title", "attendees.job_title as job_title");
        appointmentAttendeeProjectionMap.put("visible_on_attendee_list", "attendees" +
                ".visible_on_attendee_list as visible_on_attendee_list");
    }

    /**
     * Creates an appointment object populated with all of the data that's needed to display
     * information for the appointment detail page.  This should be called on a background thread
     *
     * @param appointmentOid the oid of the appointment to display.  should not be null
     * @return an appointment object populated with all data that should appear on the page
     */
    public Appointment createAppointment(String appointmentOid) {
        Appointment.Builder builder = new Appointment.Builder(appointmentOid);
        // A null or empty oid skips every lookup and yields an Appointment holding only the oid.
        // An oid with no matching schedule item returns null instead.
        if (!TextUtils.isEmpty(appointmentOid)) {
            ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, appointmentOid);
            if (item == null) {
                return null;
            }

            // The current user's own invitee record, if there is one, supplies the appointment's
            // response state.
            ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(
                    User.getInstance().getIdent(),
                    item.getOid());

            builder.name(item.getName())
                    .location(item.getLocation())
                    .description(item.getNote())
                    .appointmentType(item.getAppointmentType())
                    .appointmentStartDateTime(item.getStartDatetime())
                    .appointmentEndDateTime(item.getEndDatetime())
                    .editable(item.isEditable())
                    .mandatory(item.isMandatory());

            if (invitee != null) {
                builder.appointmentState(invitee.getState());
            }
            // Two separate queries: organizer rows become requesters and all other invitees become
            // attendees.
            builder.appointmentRequesters(getAppointmentAttendeesForScheduleItem(item, true));
            builder.appointmentAttendees(getAppointmentAttendeesForScheduleItem(item, false));
        }
        return builder.build();
    }

    /**
     * Gets all of the appointment attendees or requesters for a particular schedule item.
     *
     * @param scheduleItem the schedule item to get the attendees for
     * @param requester    this is true if we are fetching the appointment requester
     * @return a list of attendees or requesters for the appointment
     */
    private List<AppointmentAttendee> getAppointmentAttendeesForScheduleItem(ScheduleItem scheduleItem,
                                                                             boolean requester) {

        final List<AppointmentAttendee> attendees = new ArrayList<>();
        final SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // Without a database the result is an empty list, the same as an item with no invitees.
        if (db == null) {
            return Collections.emptyList();
        }
        final SQLiteQueryBuilderHolder qb = db.getSQLiteQueryBuilder();
        qb.setTables(SCHEDULE_INVITEES_ATTENDEE_TABLE);
        qb.setProjectionMap(appointmentAttendeeProjectionMap);
        // Any type other than exactly "external", null included, counts as internal; this decides
        // whether requester rows show a state.
        boolean internalAppointment = !"external".equals(scheduleItem.getAppointmentType());
        Cursor cursor = null;
        try {
            // Filters to this item and to either organizers or non-organizers. Sorting is
            // case-insensitive by last name, then first name, then suffix. Nulls count as empty
            // and so sort first: last names null, "adams" and "Baker" come out in that order.
            cursor = qb.query(null, String.format("schedule_item_oid= ? AND %1$s",
                            requester ? "is_organizer = 1" : "is_organizer = 0"),
                    new String[]{scheduleItem.getOid()},
                    null,
                    null,
                    "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE" +
                            "(suffix,'') COLLATE NOCASE ASC");
            // moveToFirst followed by the do/while visits every row once; the count check keeps an
            // empty cursor from being read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    AppointmentAttendee appointmentAttendee = buildAppointmentAttendeeFromCursor(cursor,
                            internalAppointment, requester);
                    attendees.add(appointmentAttendee);
                } while (cursor.moveToNext());
            }
        } finally {

            // Closed in finally so the cursor is released even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return attendees;
    }

    private String buildAttendeeDetailUrl(String oid) {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
        compassUriBuilder.encodedPath("nx://detail");
        compassUriBuilder.appendQueryParameter("tableName", "attendees");
        compassUriBuilder.appendQueryParameter("oid", oid);
        return compassUriBuilder.toString();
    }

    /**
     * Builds an AppointmentAttendee from a given cursor
     *
     * @param cursor              the cursor pointing to a query for invitees joined with attendees
     * @param internalAppointment true if this is a normal appointment created w/in the app
     * @param requester           true if this is an appointment requester
     *
     * @return the attendee built from the cursor
     */
    private AppointmentAttendee buildAppointmentAttendeeFromCursor(Cursor cursor,
                                                                   boolean internalAppointment,
                                                                   boolean requester) {

        AppointmentAttendee.Builder appointmentAttendeeBuilder = new AppointmentAttendee.Builder();
        String oid = cursor.getString(cursor.getColumnIndex("attendee_oid"));
        String ident = cursor.getString(cursor.getColumnIndex("ident"));
        // Gates everything below: only attendees visible on the attendee list expose their name,
        // details and state.
        boolean visibleOnAttendeeList = (cursor.getInt(cursor.getColumnIndex("visible_on_attendee_list")) > 0);

        String name;

        if (visibleOnAttendeeList) {
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String suffix = cursor.getString(cursor.getColumnIndex("suffix"));

            name = new FullName(firstName, lastName, null, suffix).toString();
            // This second FullName supplies the initials, which loadAvatarImage shows when there
            // is no avatar URL.
            FullName initialsFullName = new FullName(firstName, lastName, null, 202);
            appointmentAttendeeBuilder.initials(initialsFullName.toString())
                    .title(cursor.getString(cursor.getColumnIndex("job_title")))
                    .company(cursor.getString(cursor.getColumnIndex("organization_name")))
                    .avatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")))
                    .detailUrl(buildAttendeeDetailUrl(oid))
                    .name(name);

            //only show the invitee state on external appointments or for non-requesters.
            if (!internalAppointment || !requester) {
                // An internal appointment's organizer row therefore never gets a state. An empty
                // or null state column leaves the state unset instead of going through State.from.
                String state = cursor.getString(cursor.getColumnIndex("state"));
                if (!TextUtils.isEmpty(state)) {
                    appointmentAttendeeBuilder.appointmentState(ScheduleItemInvitee.State.from(state));
                }
            }
            // Marks the row whose ident matches the logged-in user's ident.
            appointmentAttendeeBuilder.isSelf(User.getInstance().getIdent().equals(ident));
        } else {
            // An empty attendee_oid means the left join found no attendee row and gives the
            // "unavailable" text. A matched but unlisted attendee gets the "hidden" text. No other
            // fields are set in either case.
            name = TextUtils.isEmpty(oid) ? ApplicationDelegate.getContext().getString(R.string
                    .attendee_name_unavailable) : ApplicationDelegate.getContext().getString(R.string
                    .attendee_name_hidden);
            appointmentAttendeeBuilder.name(name);
        }

        return appointmentAttendeeBuilder.build();
    }
}
