/*
 * Builds the Intent that opens a schedule-item editor. The target screen is picked once in
 * newInstance from the appointment mode, and optional values are collected through chained
 * setters. Nothing is written to the intent until build runs. build first refuses external
 * appointments while the device is offline, then copies the oid and start time into the extras
 * bundle, and createIntent adds the remaining values to an intent aimed at the chosen activity
 * class. build returns null in the offline case, so callers must check the result.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

/**
 * A builder for the intent that creates or edits a schedule item. External appointments open
 * ExternalAppointmentWebViewActivity, all others EditCustomScheduleItemActivity. The setters
 * can be chained before calling build().
 */
public class EditScheduleItemIntentBuilder {
	/**
	 * Bundle that receives the oid, start time, attendee and title at build time; extras(Bundle)
	 * replaces it, so a caller's bundle gets those keys written into it.
	 */
	protected Bundle extras;
	private Class activityClass;
	private Event event;
	private Attendee attendee;
	private String title;
	protected String scheduleItemOid;
	protected Date startDate;
	private TrackedParameterContext editContext;

	private EditScheduleItemIntentBuilder(Class activityClass, Event event) {
		this.activityClass = activityClass;
		extras = new Bundle();
		this.event = event;
	}

	public static EditScheduleItemIntentBuilder newInstance(Event event) {
		return newInstance(event, null);
	}

	/**
	 * Example: mode "external" always picks the web view; a null mode picks it only if the event's
	 * mode is "external"; any other non-null mode picks the custom editor even for an external
	 * event. With a null mode the event must not be null.
	 */
	public static EditScheduleItemIntentBuilder newInstance(Event event, String appointmentMode) {
		// A given appointment mode overrides the event's mode
		if ((appointmentMode == null && "external".equals(event.getAppointmentMode())) || "external".equals(appointmentMode)) {
			return new EditScheduleItemIntentBuilder(ExternalAppointmentWebViewActivity.class, event);
		} else {
			return new EditScheduleItemIntentBuilder(EditCustomScheduleItemActivity.class, event);
		}
	}

	public EditScheduleItemIntentBuilder extras(Bundle extras) {
		this.extras = extras;
		return this;
	}

	public EditScheduleItemIntentBuilder scheduleItem(String oid) {
		this.scheduleItemOid = oid;
		return this;
	}

	public EditScheduleItemIntentBuilder startDate(Date startDate) {
		this.startDate = startDate;
		return this;
	}

	private Intent createIntent(Context context) {
		Intent intent = new Intent(context, activityClass);
		if (editContext != null) {
			intent.putExtra("editContextKey", editContext);
		}
		if (event != null) {
			// The event goes on the intent directly, not into the extras bundle, so a bundle
			// passed to extras() never carries it.
			intent.putExtra("com.pelnenix.activeEvent", event);
		}
		if (attendee != null) {
			extras.putParcelable("prepopulate_invitee", attendee);
		}
		if (title != null) {
			extras.putString("title", title);
		}
		intent.putExtras(extras);

		return intent;
	}


	public Intent build(Context context) {
		// If it's an external appointment and we're offline, show an error
		if (activityClass.equals(ExternalAppointmentWebViewActivity.class) &&
				!NetworkAvailabilityCheck.isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.universal_device_offline_header);
			// An empty oid means a new item, so the create message is shown; otherwise the edit
			// message appears.
			builder.setMessage(
					TextUtils.isEmpty(scheduleItemOid) ?
							R.string.appointment_external_offline_create_error :
							R.string.appointment_external_offline_edit_error
			);
			builder.setPositiveButton(R.string.universal_ok, null);
			builder.show();
			return null;
		}
		if (!TextUtils.isEmpty(scheduleItemOid)) {
			extras.putString("oid", scheduleItemOid);
		}
		if (startDate != null) {
			// Stored as epoch milliseconds, the value Date.getTime returns.
			extras.putLong("startDateTime", startDate.getTime());
		}
		return createIntent(context);
	}

	public EditScheduleItemIntentBuilder prepopulateAttendee(Attendee inviteeAttendee) {
		this.attendee = inviteeAttendee;
		return this;
	}

	public EditScheduleItemIntentBuilder editContext(TrackedParameterContext editContext) {
		this.editContext = editContext;
		return this;
	}

	public EditScheduleItemIntentBuilder title(String title) {
		this.title = title;
		return this;
	}
}
