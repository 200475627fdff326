/*
 * Turns rows of the invitation join into Appointment objects and counts the user's pending
 * invitations for a badge. The projection map and table string join each schedule item to its
 * non-organizer invitee, its organizer as requester, and that requester's attendee record, so one
 * appointment can span several rows. appointmentsFromCursor starts a new appointment each time the
 * oid changes and gathers visible requester names until the next change, then bindInvitation folds
 * those names into one requester entry. getBadgeCount runs its own raw query instead of the join.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class Invitation {
	/**
	 * Maps each output column name to the SQL expression that reads it from the schedule_items,
	 * invitee or requester_info alias of INVITATIONS_TABLE, renamed back to the key so readers can
	 * look columns up by that name.
	 */
	public static final HashMap<String, String> invitationsProjectionMap;

	// appointment data
	public static String COL_APPOINTMENT_OID = "oid";

	// Our invitation table joins
	public static final String INVITATIONS_TABLE = String.format(
			"%2$s "
					+ "LEFT OUTER JOIN %1$s as %10$s on %10$s.%4$s = %2$s.%5$s AND %10$s.%11$s "
					+ "LEFT OUTER JOIN %1$s as %8$s on %8$s.%4$s = %2$s.%5$s AND %8$s.%9$s "
					+ "LEFT OUTER JOIN %3$s as %12$s on %12$s.%7$s = %8$s.%6$s", "schedule_item_invitees", "schedule_items", "attendees", "schedule_item_oid", "oid", "ident", "ident", "requester", "is_organizer = 1", "invitee", "is_organizer = 0", "requester_info", "COALESCE(last_name,'') COLLATE NOCASE ASC, COALESCE(first_name,'') COLLATE NOCASE ASC, COALESCE(suffix,'') COLLATE NOCASE ASC");

	static {
		HashMap<String, String> iProjMap = new HashMap<>();
		// Appointment oid set for both.
		iProjMap.put(COL_APPOINTMENT_OID, "schedule_items.oid as " + COL_APPOINTMENT_OID);
		//Add schedule Item details.
		iProjMap.put("start_datetime", "schedule_items.start_datetime as start_datetime");
		iProjMap.put("end_datetime", "schedule_items.end_datetime as end_datetime");
		iProjMap.put("entity_record_oid", "schedule_items.entity_record_oid as entity_record_oid");
		iProjMap.put("name", "schedule_items.name as name");
		iProjMap.put("location", "schedule_items.location as location");
		// Add requester info.
		iProjMap.put("requester_first_name", "requester_info.first_name as requester_first_name");
		iProjMap.put("requester_last_name", "requester_info.last_name as requester_last_name");
		iProjMap.put("requester_suffix", "requester_info.suffix as requester_suffix");
		iProjMap.put("requester_visible_on_attendee_list", "requester_info.visible_on_attendee_list as requester_visible_on_attendee_list");
		// Invite info same for both.
		iProjMap.put("invitee_ident", "invitee.ident as invitee_ident");
		iProjMap.put("invitee_state", "invitee.state as invitee_state");
		iProjMap.put("invitation_created_at", "invitee.created_at as invitation_created_at");
		iProjMap.put("available_actions", "schedule_items.available_actions as available_actions");
		invitationsProjectionMap = iProjMap;
	}

	private static Date getDate(String dateString, TimeZone timeZone) {
		return SyncDateHelper.getDate(dateString, timeZone);
	}

	/**
	 * Builds raw SQL for invitations where the user in the first argument is a non-organizer
	 * invitee in the state given by the second, newest first; each matching invitee row yields one
	 * result row.
	 */
	private static String getQuery() {

		String query = "select sched.oid as " + "oid" + "," +
				"inv.created_at as sort_date " +
				"from schedule_item_invitees as inv " +
				"join schedule_items as sched " +
				"on inv.schedule_item_oid = sched.oid " +
				"where inv.ident = ? and inv.state = ? and inv.is_organizer = 0";

		// With the appt_integ_accept_decline feature off, rows whose appointment_type is
		// 'external' are left out.
		if (!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")) {
			// Exclude external appointments
			query += " and sched.appointment_type != 'external'";
		}
		return query += " order by sort_date desc";
	}

	/**
	 * Reads the row count of getQuery for the current user's PENDING invitations; no cursor means
	 * 0, and the cursor is closed in finally even if getCount throws.
	 */
	public static int getBadgeCount() {
		int badgeCount = 0;

		String userIdent = User.getInstance().getIdent();
		String[] query_selection_vars = {userIdent, ScheduleItemInvitee.State.PENDING.value()};
		Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(getQuery(), query_selection_vars);

		if (cursor != null) {
			try {
				badgeCount = cursor.getCount();
			} finally {
				cursor.close();
			}
		}

		return badgeCount;
	}

	public static List<Appointment> appointmentsFromCursor(Cursor cursor) {

		// This early return also protects the do-while below, which reads a row before testing for
		// one.
		if (cursor == null || cursor.getCount() <= 0) {
			return Collections.emptyList();
		}

		List<Appointment> invitations = new ArrayList<>();

		ContentValues appointmentCv = new ContentValues();
		List<String> requesterNames = new ArrayList<>();
		ContentValues requesterCv = new ContentValues();

		int appointmentIndex = cursor.getColumnIndex(COL_APPOINTMENT_OID);
		int visibilityIndex = cursor.getColumnIndex("requester_visible_on_attendee_list");

		String currentAppointment = null;
		cursor.moveToFirst();
		do {
			// Get values from current row
			String id = cursor.getString(appointmentIndex);
			// Only a value of exactly 1 counts as visible; for any other value, that row's
			// requester name is left out.
			boolean isVisible = cursor.getInt(visibilityIndex) == 1;

			// Rows must arrive grouped by oid. Example: (A, Ann visible), (A, Bob visible), (B, Cy
			// hidden): row 1 starts A, row 2 adds Bob, row 3 emits A with both names and starts B,
			// and the final add emits B with an empty requester name. An oid that reappears later
			// is emitted again as a separate appointment.
			if (!id.equals(currentAppointment)) {
				// We have moved to a new appointment
				if (currentAppointment != null) {
					// We are not on the first row so go ahead and add this completed appointment
					invitations.add(bindInvitation(appointmentCv, requesterNames));
				}
				// Start a new object for storage
				appointmentCv = new ContentValues();
				// Appointment-level columns come only from the first row of each group; later rows
				// of that appointment add just requester names.
				DatabaseHelper.copySparseContents(cursor,
						appointmentCv,
						COL_APPOINTMENT_OID,
						"name",
						"start_datetime",
						"end_datetime",
						"location",
						"invitee_state");

				currentAppointment = id;
			}
			// Reuse the requester cv, starting fresh for each row
			requesterCv.clear();
			if (isVisible) {
				// We are looking at a new requester
				DatabaseHelper.copySparseContents(cursor,
						requesterCv,
						"requester_first_name",
						"requester_last_name",
						"requester_suffix");
				// Add the name to the requester list for the current appointment
				requesterNames.add(nameFromContentValues(requesterCv));
			}
		} while (cursor.moveToNext());

		// The loop emits only when the oid changes, so the last group is emitted here; the
		// empty-cursor return guarantees that group exists.
		invitations.add(bindInvitation(appointmentCv, requesterNames));
		return invitations;
	}

	/**
	 * The requester list is consumed: namesFromRequesters clears it, which is what gives the next
	 * appointment in appointmentsFromCursor a fresh list.
	 */
	static Appointment bindInvitation(ContentValues cv, List<String> requesterNames) {
		String name = cv.getAsString("name");
		String startDate = cv.getAsString("start_datetime");
		String endDate = cv.getAsString("end_datetime");
		String location = cv.getAsString("location");
		String concatenatedIdents = namesFromRequesters(requesterNames);

		// All requesters become one attendee whose name is the comma-joined list, e.g. two names
		// give "<first>, <second>"; with none visible the name is an empty string.
		AppointmentAttendee requester = new AppointmentAttendee.Builder().name(concatenatedIdents).build();
		List<AppointmentAttendee> requesterList = new ArrayList<>();
		requesterList.add(requester);

		String invitationState = cv.getAsString("invitee_state");
		ScheduleItemInvitee.State inviteeState = ScheduleItemInvitee.State.from(invitationState);
		// Start and end strings are parsed in the selected event's time zone.
		TimeZone timeZone = Event.getSelectedEventTimeZone();

		Appointment appointment = new Appointment.Builder(cv.getAsString(COL_APPOINTMENT_OID))
				.name(name)
				.location(location)
				.appointmentStartDateTime(getDate(startDate, timeZone))
				.appointmentEndDateTime(getDate(endDate, timeZone))
				.appointmentRequesters(requesterList)
				.appointmentState(inviteeState).build();
		return appointment;
	}

	/**
	 * Joins with ", " and then empties the caller's list; appointmentsFromCursor reuses one list
	 * across appointments and relies on this clear.
	 */
	private static String namesFromRequesters(List<String> requesterNames) {
		String concatenatedIdents = TextUtils.join(", ", requesterNames);
		requesterNames.clear();
		return concatenatedIdents;
	}

	private static String nameFromContentValues(ContentValues contentValues) {
		String firstName = contentValues.getAsString("requester_first_name");
		String lastName = contentValues.getAsString("requester_last_name");
		String suffix = contentValues.getAsString("requester_suffix");
		// No middle name is passed because the invitation columns carry none.
		return new FullName(firstName, lastName, null, suffix).toString();
	}
}
