/*
 * Schedules reminders for event schedule items and reacts to their alarms. The dialog path saves
 * or deletes a Reminder and sets or cancels an AlarmManager alarm whose PendingIntent broadcasts
 * the "fire" action back to this receiver. On that broadcast a notification is shown, and tapping
 * it broadcasts the "opened" action, which selects the event and starts EventGuideController with
 * a detail URL. The action and category strings are instance fields resolved in initFields, so a
 * Context constructor or onReceive must run before any intent is built. Creating or updating a
 * reminder reads the static selected event.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ParcelableUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class manages creation/update/deletion of Reminders for a selected event
 *
 *  Note: This class tracks the reminderFire, reminderOpened, and reminderCategory intent strings,
 *  which are resolved from resources in initFields.
 */
public class ReminderManager extends BroadcastReceiver {
    private static final String TAG = "ReminderManager";

    /**
     * The platform creates receivers through this no-arg constructor, so the action fields stay
     * null until onReceive calls initFields.
     */
    public ReminderManager() {}

    /**
     * Use this constructor when calling the scheduling methods directly, because they build
     * intents from the action strings.
     */
    public ReminderManager(Context context) {
        initFields(context);
    }

    public void onReceive(Context context, Intent intent) {
        // Resolved on every broadcast, because the receiver instance may not have been built with
        // a Context.
        initFields(context);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Device has been rebooted. We need to reinitialize our reminders.
            registerAlarmsForAllRemindersForApp();
        } else if (action.equals(reminderFire)) {
            Reminder reminder = getReminderFromIntentExtras(intent);
            if (reminder != null) {
                // The fire intent's data URI and categories are passed on, so the tap intent
                // carries the same reminder-specific URI.
                buildAndShowNotification(reminder, context, intent.getData(), intent.getCategories());
            } else {
                CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderFire));
            }
        } else if (action.equals(reminderOpened)) {
            Reminder reminder = getReminderFromIntentExtras(intent);
            if (reminder != null) {
                String openNxUrl = getNXUrlForScheduleItemDetail(reminder);
                if (TextUtils.isEmpty(openNxUrl)) {
                    openNxUrl = "nx://home"; /* In case the reminderID is somehow corrupt, go Home. */
                }

                String eventId = reminder.getEventOid();
                // Navigation happens only for an event that is found and downloaded; otherwise the
                // tap only logs a warning.
                Event theEvent = SyncObject.findFirstByOid(Event.class, eventId);
                if (theEvent != null && theEvent.isDownloaded()) {
                    Event.setSelectedEvent(theEvent);
                    // Update opened date
                    new OpenedEvent(theEvent).save();

                    // Launch EventGuideController.
                    Bundle extraData = new Bundle();
                    // The event goes into the intent three ways: inside extraData, directly under
                    // the same key, and as the whole bundle under "com.pelnenix.extraData".
                    extraData.putParcelable("com.pelnenix.activeEvent", theEvent);

                    Intent newIntent = new Intent(Intent.ACTION_MAIN);
                    newIntent.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
                    newIntent.setData(intent.getData());
                    // NEW_TASK is needed to start an activity from a receiver context, and
                    // CLEAR_TASK replaces any task the app already has.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    newIntent.putExtras(extraData);
                    newIntent.putExtra("nx_url_to_open_next", openNxUrl);
                    newIntent.putExtra("eventOid", eventId);
                    newIntent.putExtra("com.pelnenix.activeEvent", theEvent);
                    newIntent.putExtra("com.pelnenix.extraData", extraData);
                    context.startActivity(newIntent);
                } else {
                    CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
                }
            } else {
                CCLogger.warn(TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderOpened));
            }
        }
    }

    /**
     * Runs after a reboot, which discards alarms set with AlarmManager, and rebuilds them one
     * downloaded event at a time.
     */
    private void registerAlarmsForAllRemindersForApp() {
        List<Event> events = Event.getDownloadedEvents();
        if (events.isEmpty())
            return;

        for (Event event: events) {
            String eventOid = event.getOid();
            registerAlarmsForAllRemindersForEvent(eventOid);
        }
        // Leaves no event selected once the boot pass is done.
        Event.setSelectedEvent((Event) null);
    }

    /**
     * Each string resource is formatted with the package name as its argument, so the actions and
     * category are specific to this app.
     */
    private void initFields(Context context) {
        Resources resources = context.getResources();
        String applicationId = context.getPackageName();
        reminderFire = resources.getString(R.string.cc_intent_reminder_fire, applicationId);
        reminderOpened = resources.getString(R.string.cc_intent_reminder_opened, applicationId);
        reminderCategory = resources.getString(R.string.cc_intent_reminder_category, applicationId);
    }

    private String getNXUrlForScheduleItemDetail(Reminder reminder) {
        if (reminder == null) {
            return null;
        }

        CompassUriBuilder builder = new CompassUriBuilder();
        final String scheme = "nx://";
        final String substring = "detail";
        builder.encodedPath(scheme + substring);
        builder.appendQueryParameter("tableName", reminder.getEntityTableName());
        builder.appendQueryParameter("oid", reminder.getEntityRecordOid());

        return builder.toString();
    }

    /**
     * Used by SessionDetailReminderDialogFrag to handle the selection of a reminder interval.
     * Returns true if dialog operation succeeded.
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int optionIndex, IRemindable remindable, TrackedParameterContext parameterContext) {
        if (remindable == null) {
            return false;
        }

        if (optionIndex == 0) {
            // Remove if this is "None"
            return removeReminderForRemindable(remindable, parameterContext);
        } else {
            int reminderTimeInMinutes = Reminder
                    .reminderIntervalMinutesForIndex(optionIndex);
            return addOrUpdateReminderForRemindable(remindable,
                    reminderTimeInMinutes, parameterContext);
        }
    }

    /**
     * Returns false when remindable is null or no event is selected, and treats zero or negative
     * minutes as a removal. Otherwise it creates or updates the reminder and, on success, sets its
     * alarm in the selected event's time zone.
     */
    protected boolean addOrUpdateReminderForRemindable(IRemindable remindable, int reminderTimeInMinutes, TrackedParameterContext parameterContext) {
        if (remindable == null) {
            return false;
        }

        if (Event.getSelectedEvent() == null) {
            return false;
        } else if (reminderTimeInMinutes <= 0) {
            // "None" selection
            return removeReminderForRemindable(remindable, parameterContext);
        } else {
            Reminder reminder = Reminder.reminderForRemindable(remindable);
            // The fire date is the item's start minus the offset, or null when the item has no
            // start time.
            Date fireDate = fireDateForRemindableWithOffset(remindable,
                    reminderTimeInMinutes);
            boolean success = false;
            if (reminder == null) {
                // Only the create path logs to analytics, and it logs the lead time in seconds; 15
                // minutes is logged as "900".
                AnalyticsEngine.logEventReminderSet(parameterContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_CREATED,
                        Integer.toString(reminderTimeInMinutes * 60), remindable.getTableName(), remindable.getOid());
                // create new reminder
                success = true;
                reminder = new Reminder(Event.getSelectedEventOid(), remindable, fireDate);
                long result = reminder.save();
                // A negative save result is taken as a failed insert, so no alarm is set.
                if (result < 0) {
                    success = false;
                }
            } else {
                // update existing reminder
                success = true;
                reminder.updateWithRemindable(remindable, fireDate);
                reminder.save();
            }

            if (success) {
                // Get our alarm service so we can register the alarm for the new reminder.
                Context context = ApplicationDelegate.getContext();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Setting the alarm again with an equal PendingIntent replaces the earlier alarm
                // for the same reminder.
                registerAlarmForReminder(reminder,
                        fireDate,
                        alarmManager,
                        Event.getSelectedEventTimeZone());
            }

            return success;
        }
    }

    /**
     * Returns false when there is nothing to remove; otherwise it logs the removal, deletes the
     * row and cancels the alarm.
     */
    protected boolean removeReminderForRemindable(IRemindable remindable, TrackedParameterContext parameterContext) {
        if (remindable == null) {
            return false;
        }

        Reminder reminder = Reminder.reminderForRemindable(remindable);
        if (reminder == null) {
            return false;
        } else {
            // The lead time is start minus fire date; a 30-minute reminder gives 1,800,000 ms,
            // logged as "1800".
            long deltaTime = reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime();
            AnalyticsEngine.logEventReminderSet(parameterContext, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_REMOVED,
                    String.valueOf((deltaTime/1000L)), remindable.getTableName(), remindable.getOid());

            // Success is true only when delete() returns exactly 1.
            boolean success = (reminder.delete() == 1);
            Context context = ApplicationDelegate.getContext();
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                // Cancelling matches on an equal intent (action, data URI, class and categories,
                // not extras), so the rebuilt intent finds the alarm. This happens even when
                // delete did not return 1.
                alarmService.cancel(getPendingIntentForReminder(reminder));
            }
            return success;
        }
    }

    /**
     * Returns early on a null oid, an unknown event or a missing alarm service. Otherwise it
     * clears the reminder alarms and registers alarms for this event's reminders that have not
     * fired yet.
     */
    public void registerAlarmsForAllRemindersForEvent(String eventOidToInitializeIfNecessary) {
        if (eventOidToInitializeIfNecessary == null) {
            CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: can't register alarms without selected event.");
            return;
        }

        Event event = Event.findFirstByOid(Event.class, eventOidToInitializeIfNecessary);

        if (event == null) {
            return;
        }

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        TimeZone tz = TimeZone.getTimeZone(event.getTimeZone());
        Context context = ApplicationDelegate.getContext();
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmService == null) {
            return;
        }

        // First clear out any existing alarms registered for the app
        removeAllReminderAlarms(alarmService);

        // Reminders are read from this event's own database context.
        List<Reminder> allReminders = SyncObject.allObjectsOfClass(Reminder.class, new DBContext.EventDb(eventOidToInitializeIfNecessary));
        Date now = new Date();
        // Reaching this point means the alarms were already cleared, so an event with no reminders
        // ends up with none set.
        if (allReminders.isEmpty()) {
            return;
        }

        for (Reminder reminder : allReminders) {
            Date fireDate = reminder.getFireDate(tz);
            if (fireDate == null) {
                CCLogger.warn(TAG, "registerAlarmsForAllRemindersForEvent: reminder has no fire date! reminder=" + reminder);
                continue;
            }
            Calendar now_calendar = Calendar.getInstance(tz); now_calendar.setTime(now);
            Calendar fireDate_calendar = Calendar.getInstance(tz); fireDate_calendar.setTime(fireDate);
            // compareTo compares instants, so the zone does not change the result: fire dates
            // before now are skipped, and fire dates equal to or after now are registered.
            if (fireDate_calendar.compareTo(now_calendar) >= 0)
                registerAlarmForReminder(reminder, fireDate, alarmService, tz);
        }
    }

    /**
     * Cancels the PendingIntent of every reminder returned by allObjectsOfClass, which is called
     * without an event database context. A null list is ignored.
     */
    protected void removeAllReminderAlarms(AlarmManager alarmService) {
        if (alarmService == null) {
            return;
        }
        List<Reminder> reminders = SyncObject.allObjectsOfClass(Reminder.class);
        if (reminders == null) {
            return;
        }

        for (Reminder reminder : reminders) {
            alarmService.cancel(getPendingIntentForReminder(reminder));
        }
    }

    /**
     * Does nothing when the reminder, fire date or alarm service is null.
     */
    protected void registerAlarmForReminder(Reminder reminder,
            Date fireDate,
            AlarmManager alarmService,
            TimeZone eventTimeZone) {
        if (reminder == null || fireDate == null) {
            return;
        }

        if (alarmService == null) {
            return;
        }

        Calendar fireCalendar = Calendar.getInstance(eventTimeZone);
        // setTime keeps the instant, so the trigger time equals fireDate.getTime() whatever zone
        // is passed.
        fireCalendar.setTime(fireDate);
        // RTC_WAKEUP wakes the device at the wall-clock time. On newer platform levels, set may
        // deliver the alarm a little later than requested.
        alarmService.set(AlarmManager.RTC_WAKEUP,
                fireCalendar.getTimeInMillis(),
                getPendingIntentForReminder(reminder));
    }

    /* Reminder Intent */
    private String reminderFire;
    private String reminderOpened;
    private String reminderCategory;

    /**
     * Builds the fire broadcast. All reminders share request code 0, so only the data URI tells
     * their PendingIntents apart. That URI uses the resource scheme and host, plus the record oid,
     * table name and event oid as query parameters.
     */
    protected Intent getIntentForReminder(Reminder reminder) { // TODO: can a new Reminder be tracked as the old?
        if (reminder == null) {
            return null;
        }

        Intent intent = new Intent(reminderFire);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from API 26 on, broadcast receivers need an explicit broadcast
            intent.setClass(ApplicationDelegate.getContext(), ReminderManager.class);
        }

        // The category is part of intent matching, so cancel and set must both add it.
        intent.addCategory(reminderCategory);
        // Including a URI makes the intent unique, so it won't overwrite other reminders of the same type
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ApplicationDelegate.getContext().getString(R.string.cc_url_scheme_case_sensitive));
        builder.authority(ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_reminder_host));
        builder.appendQueryParameter("entity_record_oid", reminder.getEntityRecordOid());
        builder.appendQueryParameter("entity_table_name", reminder.getEntityTableName());
        // The URI uses the reminder's own event oid, so the same reminder always yields the same
        // intent regardless of the selected event.
        builder.appendQueryParameter("event_oid", reminder.getEventOid());
        intent.setData(builder.build());

        // Extras are not used for matching, so they can change without creating a different alarm.
        addReminderToIntentExtras(reminder, intent);
        return intent;
    }

    /**
     * When the reminder or its event oid is null, no extra is written, and the receiver later gets
     * no reminder and logs a warning.
     */
    protected void addReminderToIntentExtras(Reminder reminder, Intent intent) {
        if (reminder != null && reminder.getEventOid() != null) {
            // The reminder is stored as a marshalled parcel byte array.
            intent.putExtra("reminderOid", ParcelableUtility.toByteArray(reminder));
        }
    }

    protected static Reminder getReminderFromIntentExtras(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() == null) {
                return null;
            }

            // Reads the same "reminderOid" key that addReminderToIntentExtras writes.
            byte[] bytes = intent.getByteArrayExtra("reminderOid");
            return ParcelableUtility.toParcelable(bytes, Reminder.CREATOR);
        }

        return null;
    }

    protected PendingIntent getPendingIntentForReminder(Reminder reminder) {
        Intent intent = getIntentForReminder(reminder);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per distinct URI and refreshes its extras
        // with the current reminder's bytes.
        return PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing without a reminder or context. The notification id is the hash of the
     * reminder's oid, so a repeat fire of the same reminder replaces its earlier notification.
     */
    protected void buildAndShowNotification(Reminder reminder,
            Context context,
            Uri uri,
            Set<String> categories) {
        if (reminder == null) {
            return;
        }

        if (context == null) {
            return;
        }

        // The builder is given the channel id "com.pelnenix.channel.OtherNotifications", which
        // Android O and later use for channel-based notifications.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.pelnenix.channel.OtherNotifications");
        builder.setContentTitle(reminder.getReminderTitle());
        builder.setContentText(reminder.getReminderText());
        builder.setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_EVENT);

        Notification notification = builder.build();

        PendingIntent tapPendingIntent = getTapReminderIntent(reminder, context, uri, categories);
        if (tapPendingIntent != null) {
            // The tap action is set on the built Notification's contentIntent field, not through
            // the builder.
            notification.contentIntent = tapPendingIntent;
        }

        NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationService != null) {
            notificationService.notify(reminder.getOid().hashCode(), notification);
        }
    }

    /**
     * The tap intent uses the "opened" action and copies the fire intent's URI and categories, so
     * each reminder gets its own PendingIntent.
     */
    private PendingIntent getTapReminderIntent(Reminder reminder, Context context, Uri uri, Set<String> categories) {
        if (reminder == null) {
            return null;
        }

        Intent intent = new Intent(reminderOpened);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from API 26 on, broadcast receivers need an explicit broadcast
            intent.setClass(ApplicationDelegate.getContext(), ReminderManager.class);
        }

        addReminderToIntentExtras(reminder, intent);

        if (uri != null) {
            intent.setData(uri);
        }

        if (categories != null) {
            for (String category : categories) {
                intent.addCategory(category);
            }
        }

        // With flags 0, an existing matching PendingIntent is returned as is, keeping the extras
        // it was first created with.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /* Helpers */
    public static Date fireDateForRemindableWithOffset(IRemindable remindable,
            int offsetInMinutes) {
        if (remindable != null && remindable.getStartDatetime() != null) {
            long offsetMilliSeconds = Math.abs(offsetInMinutes) * 60000L;
            return new Date(remindable.getStartDatetime().getTime() - offsetMilliSeconds);
        } else {
            return null;
        }
    }

    /**
     * Cancels every reminder alarm through removeAllReminderAlarms, but deletes no Reminder rows.
     */
    public void removeAllAlarmsForLogOut() {
        Context context = ApplicationDelegate.getContext();
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmService == null) {
            return;
        }

        removeAllReminderAlarms(alarmService);
    }
}
