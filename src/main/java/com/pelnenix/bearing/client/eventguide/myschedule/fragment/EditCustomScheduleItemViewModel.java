/*
 * Holds the state of the custom schedule item form and passes it through data binding. Text
 * fields, the reminder spinner, and the date and time pickers write into the fields. The setters
 * and setDateTime call notifyPropertyChanged so the bound views read the values again. Both
 * instants are kept as Dates and are only shown, picked and split into fields in the event's time
 * zone. onSave checks the name and the order of the times before handing the whole form to the
 * host.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.BindingAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The form of a custom schedule item (one the user makes, not a session): name, location,
 * description, start and end (in the event's time zone), reminder and, where the event has
 * appointments, invitees. What the form cannot do itself (pick invitees, store the item) it asks
 * of its {@link Host}.
 */
public class EditCustomScheduleItemViewModel extends BaseObservable {

    // Ids of the bindable properties, as DialogEditCustomScheduleEventBinding reads them.
    static final int ID_TITLE = 43;
    static final int ID_LOCATION = 25;
    static final int ID_START_DATE = 34;
    static final int ID_START_TIME = 35;
    static final int ID_END_DATE = 10;
    static final int ID_END_TIME = 11;
    static final int ID_INVITEES = 20;
    static final int ID_REMINDER_SELECTION = 32;

    /**
     * Names which of the two instants a picker edits and which one setDateTime replaces.
     */
    public enum ScheduleDate {
        DATE_START,
        DATE_END
    }

    /**
     * What the form asks of the screen.
     */
    public interface Host {
        /** Lets the user pick the invitees, starting from the given ones. */
        void pickInvitees(List<Attendee> invitees);

        /** Stores the filled-in form. */
        void save(EditCustomScheduleItemViewModel form);

        /** Tells the user why the form cannot be stored. */
        void showError(int messageId);
    }

    private final Context context;
    private final Host host;
    /**
     * Only reported back through isNewScheduleItem; nothing in the form behaves differently
     * because of it.
     */
    private final boolean newScheduleItem;
    private final boolean attendeesSection;
    /**
     * Every formatter and picker calendar uses this zone, so the form shows the event's local time
     * whatever zone the device is in.
     */
    private final TimeZone timeZone;
    /**
     * Built once from the reminder_intervals array; its positions are the values kept in
     * reminderSelection.
     */
    private final ArrayAdapter<CharSequence> reminderAdapter;

    private String title;
    private String location;
    private String description;
    /**
     * Neither instant is null after the constructor. Moving the start keeps the end at or after
     * it, but setting the end alone can put it before the start; onSave rejects that case.
     */
    private Date startDateTime;
    private Date endDateTime;
    private int reminderSelection;
    /**
     * Final list whose contents are replaced in place; getInviteeList hands out this live list.
     */
    private final List<Attendee> invitees = new ArrayList<>();

    public EditCustomScheduleItemViewModel(Context context, Host host, boolean newScheduleItem, boolean attendeesSection,
                                           TimeZone timeZone, Date startDateTime, Date endDateTime) {
        this.context = context;
        this.host = host;
        this.newScheduleItem = newScheduleItem;
        this.attendeesSection = attendeesSection;
        // A null zone falls back to the device's default zone, and a null start to the current
        // moment.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        this.startDateTime = startDateTime != null ? startDateTime : new Date();
        // A new item lasts an hour unless told otherwise.
        this.endDateTime = endDateTime != null ? endDateTime : new Date(this.startDateTime.getTime() + 60 * 60 * 1000L);
        // The collapsed spinner row and the open dropdown use different platform layouts.
        reminderAdapter = ArrayAdapter.createFromResource(context, R.array.reminder_intervals, android.R.layout.simple_spinner_item);
        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Keeps a text field's watcher in step with the view model: the previous watcher goes, the new
     * one comes.
     */
    @BindingAdapter({"textChangedListener"})
    public static void setTextChangedListener(TextView view, TextWatcher oldWatcher, TextWatcher newWatcher) {
        // Each get...Watcher call returns a new watcher, so without removing the old one every
        // rebinding would add another listener to the same view.
        if (oldWatcher != null) {
            view.removeTextChangedListener(oldWatcher);
        }
        if (newWatcher != null) {
            view.addTextChangedListener(newWatcher);
        }
    }

    public boolean isNewScheduleItem() {
        return newScheduleItem;
    }

    public boolean showAttendeesSection() {
        return attendeesSection;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Notifies so the bound view re-reads the title; the title watcher writes the field
        // directly and notifies nothing.
        notifyPropertyChanged(ID_TITLE);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
        notifyPropertyChanged(ID_LOCATION);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unlike the other setters, this notifies no property, so a bound view is not told to refresh.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public String getStartDate() {
        return formatDate(startDateTime);
    }

    public String getStartTime() {
        return formatTime(startDateTime);
    }

    public String getEndDate() {
        return formatDate(endDateTime);
    }

    public String getEndTime() {
        return formatTime(endDateTime);
    }

    /**
     * A fresh formatter per call gives the abbreviated weekday, abbreviated month, day and
     * four-digit year in the default locale, read in the event's zone.
     */
    private String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    private String formatTime(Date date) {
        // Follows the device's 12- or 24-hour setting, shown in the event's zone rather than the
        // device's.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public List<Attendee> getInviteeList() {
        // Changes made through this list alter the form without any property notification.
        return invitees;
    }

    /**
     * A null list simply empties the invitees; either way the bound invitee text is refreshed.
     */
    public void setInvitees(List<Attendee> attendees) {
        invitees.clear();
        if (attendees != null) {
            invitees.addAll(attendees);
        }
        notifyPropertyChanged(ID_INVITEES);
    }

    /**
     * The invitees' names, one per line.
     */
    public String getInvitees() {
        // With no invitees, shows a placeholder string instead of an empty field.
        if (invitees.isEmpty()) {
            return context.getString(R.string.schedule_item_form_no_invitees);
        }
        List<String> names = new ArrayList<>();
        for (Attendee attendee : invitees) {
            names.add(attendee.fullNameWithSuffix());
        }
        return TextUtils.join("\n", names);
    }

    public SpinnerAdapter getReminderAdapter() {
        return reminderAdapter;
    }

    /**
     * The chosen entry of the reminder intervals (0: none).
     */
    public int getReminderSelection() {
        return reminderSelection;
    }

    public void setReminderSelection(int reminderSelection) {
        this.reminderSelection = reminderSelection;
        // The spinner listener below writes the field without notifying, since the spinner already
        // shows its own choice.
        notifyPropertyChanged(ID_REMINDER_SELECTION);
    }

    public AdapterView.OnItemSelectedListener getReminderListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reminderSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Writes the field without notifying, so the binding is not told to re-read a value the view
     * already shows.
     */
    public TextWatcher getTitleWatcher() {
        return new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                title = s.toString();
            }
        };
    }

    public TextWatcher getLocationWatcher() {
        return new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                location = s.toString();
            }
        };
    }

    public TextWatcher getDescriptionWatcher() {
        return new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                description = s.toString();
            }
        };
    }

    /**
     * Empty before/on hooks, so each watcher only needs to override afterTextChanged.
     */
    private abstract static class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * A calendar in the event's zone, so its year, month, day, hour and minute are event-local.
     */
    private Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        return calendar;
    }

    public void showDatePickerDialog(final ScheduleDate which, Date date, View view) {
        Calendar calendar = calendarOf(date);
        new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // Rebuilds from the current field, not from the date the dialog opened on. Only
                // the day changes and the time of day stays: a 14:30 start moved to another day is
                // 14:30 on that day.
                Calendar changed = calendarOf(which == ScheduleDate.DATE_START ? startDateTime : endDateTime);
                changed.set(year, month, dayOfMonth);
                setDateTime(which, changed.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void showTimePickerDialog(final ScheduleDate which, Date date, View view) {
        Calendar calendar = calendarOf(date);
        new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                // Only hour and minute are set; the date and any seconds of the current value
                // stay.
                Calendar changed = calendarOf(which == ScheduleDate.DATE_START ? startDateTime : endDateTime);
                changed.set(Calendar.HOUR_OF_DAY, hourOfDay);
                changed.set(Calendar.MINUTE, minute);
                setDateTime(which, changed.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(view.getContext())).show();
    }

    /**
     * Moving the start moves the end with it, so the item keeps its length.
     */
    void setDateTime(ScheduleDate which, Date date) {
        if (which == ScheduleDate.DATE_START) {
            // Example: start 10:00, end 11:30 gives a length of 90 minutes; moving the start to
            // 13:00 puts the end at 14:30. If the end was before the start, the length is negative
            // and clamps to 0, so the end becomes the new start.
            long length = endDateTime.getTime() - startDateTime.getTime();
            startDateTime = date;
            endDateTime = new Date(date.getTime() + Math.max(length, 0));
            notifyPropertyChanged(ID_START_DATE);
            notifyPropertyChanged(ID_START_TIME);
        } else {
            // The end is taken as given, even before the start; only onSave checks the order.
            endDateTime = date;
        }
        // Both branches change the end, so its date and time are always re-read.
        notifyPropertyChanged(ID_END_DATE);
        notifyPropertyChanged(ID_END_TIME);
    }

    public void onAddInvitees() {
        // Passes a copy, so whatever the picker does to it leaves this form's list unchanged until
        // setInvitees is called.
        host.pickInvitees(new ArrayList<>(invitees));
    }

    /**
     * Stores the item when it has a name and ends after it starts.
     */
    public void onSave() {
        // A null title or one of only whitespace counts as missing. This check comes first, so it
        // is the error shown when the times are also wrong.
        if (TextUtils.isEmpty(title == null ? null : title.trim())) {
            host.showError(R.string.schedule_item_form_name_required);
        } else if (!endDateTime.after(startDateTime)) {
            host.showError(R.string.schedule_item_form_end_before_start);
        } else {
            host.save(this);
        }
    }
}
