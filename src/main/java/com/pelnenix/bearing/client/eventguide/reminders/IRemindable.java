package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * Something a Reminder can be set for (a session or a schedule item): the reminder keeps its table,
 * oid and start, and shows its title and text.
 */
public interface IRemindable extends Parcelable {
    /**
     * Together with getOid, names the item a reminder belongs to.
     */
    String getTableName();

    String getOid();

    Date getStartDatetime();

    String getReminderTitle();

    String getReminderText();
}
