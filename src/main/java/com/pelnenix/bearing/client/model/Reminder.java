package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * Represents a reminder for Session, ScheduleItem, or some other IRemindable object in Guide. In Guide,
 * reminders will be registered with the system to remind a user of a remindable object at a specified
 * date/time before that object's start date/time. Reminders are stored in the database.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject implements Parcelable {

	private static final String TAG = Reminder.class.getSimpleName();

	private String reminderTitle;


	public Reminder() {
	}

	public Reminder(Parcel in) {
		readFromParcel(in);
	}

	public Reminder(String eventOid, IRemindable remindable, Date fireDate) {
		setEntityTableName(remindable.getTableName());
		setEntityRecordOid(remindable.getOid());
		setStartDatetime(remindable.getStartDatetime());
		setReminderTitle(remindable.getReminderTitle());
		setReminderText(remindable.getReminderText());
		setFireDate(fireDate);
		setEventOid(eventOid);
	}

	@Override
	public String toString() {
		return getFormattedValues("entity_table_name", "entity_record_oid");
	}

	@Override
	public boolean equals(Object obj) {
		boolean flag = false;

		if (obj instanceof Reminder) {
			Reminder reminder = (Reminder) obj;

			// Equal only if both the entity record OIDs and the entity table names match.
			if (reminder.getEntityRecordOid() != null && reminder.getEntityRecordOid().equals(this.getEntityRecordOid()))
				flag = true;

			// The table-name check runs after the OID check and can only clear the flag, so both
			// fields must match. A null OID or null table name on the other reminder never
			// compares equal.
			if (reminder.getEntityTableName() == null || !reminder.getEntityTableName().equals(this.getEntityTableName()))
				flag = false;
		} else {
			// Non-Reminder arguments fall back to the superclass comparison instead of returning
			// false outright.
			flag = super.equals(obj);
		}

		return flag;
	}

	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		return propertyNamesAndTypes().get(propertyName);
	}

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
		propertyNamesAndTypes.put("entity_table_name", String.class);
		propertyNamesAndTypes.put("entity_record_oid", String.class);
		propertyNamesAndTypes.put("reminder_text", String.class);
		propertyNamesAndTypes.put("fire_date", Date.class);
		propertyNamesAndTypes.put("viewed", Boolean.class);
		propertyNamesAndTypes.put("start_datetime", Date.class);
		propertyNamesAndTypes.put("notification_state", String.class);
		propertyNamesAndTypes.put("event_oid", String.class);
		return propertyNamesAndTypes;
	}

	/**
	 * Database table name for the entity linked to this reminder.
	 */
	public String getEntityTableName() {
		return getAsString("entity_table_name");
	}
	public void setEntityTableName(String entityTableName) {
		put("entity_table_name", entityTableName);
	}

	/**
	 * OID of entity record linked to this reminder.
	 */
	public String getEntityRecordOid() {
		return getAsString("entity_record_oid");
	}
	public void setEntityRecordOid(String entityRecordOid) {
		put("entity_record_oid", entityRecordOid);
	}

	public String getReminderText() {
		return getAsString("reminder_text");
	}
	public void setReminderText(final String reminderText) {
		put("reminder_text", reminderText);
	}
	public Date getFireDate() {
		return getAsEventDate("fire_date");
	}

	public Date getFireDate(TimeZone timeZone) {
		return getDateForTimezone("fire_date", timeZone);
	}

	/**
	 * Date that this reminder should fire its associated notification if it hasn't fired already.
	 */
	public void setFireDate(Date fireDate) {
		// Put the time zone where the fire date was entered.
		putEventTimeZone("fire_date", fireDate);
	}

	/**
	 * Flag indicating whether the user has viewed the notification fired due to this reminder.
	 */
	public void setViewed(boolean viewed) {
		put("viewed", viewed);
	}

	/**
	 * Date/time the entity associated with this reminder is due to start.
	 */
	public Date getStartDatetime() {
		return getAsEventDate("start_datetime");
	}

	public void setStartDatetimeLocal(Date startDatetime) {
		putEventTimeZone("start_datetime", startDatetime);
	}

	public void setStartDatetime(Date startDatetime) {
		putEventTimeZone("start_datetime", startDatetime);
	}

	public String getNotificationState() {
		return getAsString("notification_state");
	}
	public void setNotificationState(String notificationState) {
		put("notification_state", notificationState);
	}
	public String getEventOid() {
		return getAsString("event_oid");
	}
	public void setEventOid(String eventOid) {
		put("event_oid", eventOid);
	}

	/**
	 * Retrieves the name of the entity associated with this reminder.
	 */
	public String getReminderTitle() {
		// The title is not persisted, so after a database load it falls back to the linked entity
		// and may query the event database.
		if (null == reminderTitle) {
			// Try to get the title from the linked remindable.
			IRemindable remindable = getRemindable();
			if (null != remindable)
				return remindable.getReminderTitle();
		}

		return reminderTitle;
	}
	public void setReminderTitle(String reminderTitle) {
		this.reminderTitle = reminderTitle;
	}

	/**
	 * Updates this reminder based on the state of the given IRemindable.
	 */
	public void updateWithRemindable(IRemindable remindable, Date fireDate) {
		setEntityTableName(remindable.getTableName());
		setEntityRecordOid(remindable.getOid());
		// The start time is copied as a raw stored value instead of going through
		// setStartDatetime, unlike in the constructor.
		copyDateValueFromSyncObject((SyncObject) remindable, "start_datetime", "start_datetime");
		setReminderText(remindable.getReminderText());
		setReminderTitle(remindable.getReminderTitle());
		setFireDate(fireDate);
	}

	/**
	 * Returns true if there is already a reminder in the database for the given remindable.
	 */
	public static boolean reminderExistsFor(IRemindable remindable) {
		Reminder reminder = reminderForRemindable(remindable);
		return (null != reminder);
	}

	/**
	 * Returns the first Reminder associated with the given IRemindable.
	 *
	 */
	public static Reminder reminderForRemindable(IRemindable remindable) {
		Reminder reminder = null;

		if (null != remindable) {
			if (remindable.getOid() == null) return null;
			// Reminders are matched by entity OID only; the table name is not part of the
			// criteria.
			reminder = findFirstByCriteria(Reminder.class, "entity_record_oid = ?", remindable.getOid());

			if (null != reminder) {
				// Set the reminder title since it hasn't been saved.
				reminder.setReminderTitle(remindable.getReminderTitle());
			}
		}

		return reminder;
	}

	/**
	 * Looks for an instance of the model class specified by this Reminder's getEntityTableName, and get
	 * the record with the OID matching this Reminder's getEntityRecordOid.
	 */
	public IRemindable getRemindable() {
		IRemindable remindable = null;

		if (getEntityRecordOid() != null && getEntityTableName() != null) {
			// Don't try to load the entity unless we have the event OID to specify where it should be looked for.
			if (getEventOid() == null) return null;

			// Any table name other than "schedule_items" is looked up as a Session.
			Class<? extends SyncObject> remindableClass = getEntityTableName().equals("schedule_items") ? ScheduleItem.class : Session.class;
			remindable = (IRemindable) SyncObject.findFirstByOid(remindableClass, getEntityRecordOid(),
					new com.pelnenix.bearing.client.util.db.DBContext.EventDb(getEventOid()));
		}

		return remindable;
	}

	/**
	 * Updates any reminders that we have associated with any entities, then re-registers the alarms
	 * for all reminders of the given event.
	 */
	public static void updateAllReminders(String eventOid) {
		for (Reminder reminder : SyncObject.allObjectsOfClass(Reminder.class)) {

			// Get the entity that this Reminder is linked to.
			IRemindable remindable = reminder.getRemindable();

			// If there is an entity then update the reminder with it.
			if (null != remindable) {
				Date fireDate = reminder.getFireDate();

				// The start time has moved, so the fire date is shifted to keep the same lead
				// time. For example, a start of 10:00 with a fire date of 9:45 gives 15 minutes,
				// which is then applied to the new start time.
				if (!remindable.getStartDatetime().equals(reminder.getStartDatetime())) {
					int offsetMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
					fireDate = ReminderManager.fireDateForRemindableWithOffset(remindable, offsetMinutes);
				}

				// This runs even when the start time is unchanged, so the title, text and start
				// date are always refreshed from the entity.
				reminder.updateWithRemindable(remindable, fireDate);

				// A failed save is only logged, so the loop continues with the remaining reminders
				// and alarm registration still happens.
				try {
					reminder.save();
				} catch (Exception e) {
					CCLogger.error(TAG, "updateAllReminders", String.format(
							"problem saving reminder %s!", reminder.getOid()), e);
				}
			}
		}

		// Register the reminders with the alarm manager.
		ReminderManager reminderManager = new ReminderManager(ApplicationDelegate.getContext());
		reminderManager.registerAlarmsForAllRemindersForEvent(eventOid);
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them: superclass fields first,
	 * then the title.
	 */
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);

		reminderTitle = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The title is written last so that readFromParcel can read it last.
		super.writeToParcel(dest, flags);

		dest.writeString(reminderTitle);
	}

	public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator() {
		public Reminder createFromParcel(Parcel in) {
			return new Reminder(in);
		}

		public Reminder[] newArray(int size) {
			return new Reminder[size];
		}
	};

	/**
	 * Get how many minutes before a remindable item the reminder alarm should go off
	 * based on the user's current reminder selection.
	 */
	public static int reminderIntervalMinutesForIndex(int which) {
		int intervalMinutes = 0;

		// Set the interval according to which item was selected.
		switch (which) {
			case 1: // 5 minutes
				intervalMinutes = 5;
				break;
			case 2: // 15 minutes
				intervalMinutes = 15;
				break;
			case 3: // 30 minutes
				intervalMinutes = 30;
				break;
			case 4: // 1 hour
				intervalMinutes = 60;
				break;
		}

		return intervalMinutes;
	}
}
