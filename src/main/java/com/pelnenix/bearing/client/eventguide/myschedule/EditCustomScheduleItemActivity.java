/*
 * Creates or edits a custom schedule item. onCreate picks the event and the existing item from the
 * intent, fills the form's view model, and inflates the data-bound form. The view model calls back
 * through Host: pickInvitees covers the form with an attendee picker kept on the back stack,
 * showError shows a toast, and save writes the item, its invitees and its reminder in the
 * background before returning a result. onBackPressed and the back-stack listener work together:
 * the first copies the picker's selection before the pop, and the second shows the form again once
 * the picker is gone.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerFragment;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBinding;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes or edits a custom schedule item (see {@link EditScheduleItemIntentBuilder} for the
 * extras). A new item is handed back as "addedScheduleItem" so My Schedule can show it.
 */
public class EditCustomScheduleItemActivity extends GuideActivity implements EditCustomScheduleItemViewModel.Host {

    private static final String PICKER_TAG = "attendee_picker";

    private DialogEditCustomScheduleEventBinding binding;
    private EditCustomScheduleItemViewModel viewModel;
    private ScheduleItem scheduleItem;
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The event extra is optional; without it the selected event is used, and that may still
        // be null, which the code below allows for.
        Parcelable eventExtra = intent.getParcelableExtra("com.pelnenix.activeEvent");
        event = eventExtra instanceof Event ? (Event) eventExtra : Event.getSelectedEvent();

        String oid = intent.getStringExtra("oid");
        // A missing or empty oid means a new item, and so does a lookup that yields null, since
        // everything below only checks scheduleItem for null.
        scheduleItem = TextUtils.isEmpty(oid) ? null : SyncObject.findFirstByOid(ScheduleItem.class, oid);
        String title = intent.getStringExtra("title");
        // The screen title is changed only when the caller supplies one.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        // The start time comes from the existing item, otherwise from the startDateTime extra in
        // epoch milliseconds, otherwise null and the view model picks one; the default of 0 in
        // getLongExtra is never used because hasExtra is checked first.
        Date start = scheduleItem != null ? scheduleItem.getStartDatetime()
                : intent.hasExtra("startDateTime") ? new Date(intent.getLongExtra("startDateTime", 0L)) : null;
        // A new item never gets an end time from here.
        Date end = scheduleItem != null ? scheduleItem.getEndDatetime() : null;
        // Invitees can be picked only when the event has attendee appointments enabled and the
        // user is signed in.
        boolean attendeesSection = event != null && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)
                && AuthenticationHelper.isAuthenticated();
        // The third argument is true for a new item, false when editing.
        viewModel = new EditCustomScheduleItemViewModel(this, this, scheduleItem == null, attendeesSection,
                event != null ? event.getEventTimeZone() : null, start, end);
        if (scheduleItem != null) {
            viewModel.setTitle(scheduleItem.getName());
            viewModel.setLocation(scheduleItem.getLocation());
            viewModel.setDescription(scheduleItem.getNote());
            // The existing reminder becomes an index into the reminder choices; see
            // reminderSelectionFor.
            viewModel.setReminderSelection(reminderSelectionFor(scheduleItem));
            // The item's invitees, not its organizer.
            viewModel.setInvitees(SyncObject.findByCriteria(Attendee.class, "ident IN (SELECT ident FROM schedule_item_invitees"
                    + " WHERE schedule_item_oid = ? AND ifnull(is_organizer, 0) IN (0, 'f'))", new String[]{scheduleItem.getOid()}));
        }
        // Because this runs after the stored invitees are loaded, a prepopulated invitee replaces
        // that list with just this one attendee.
        Parcelable invitee = intent.getParcelableExtra("prepopulate_invitee");
        if (invitee instanceof Attendee) {
            List<Attendee> invitees = new ArrayList<>();
            invitees.add((Attendee) invitee);
            viewModel.setInvitees(invitees);
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        binding = DialogEditCustomScheduleEventBinding.inflate(LayoutInflater.from(this), container, true);
        binding.setViewModel(viewModel);

        // The listener fires when the picker is pushed as well as when it is popped;
        // onPickerClosed tells the two apart.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                onPickerClosed();
            }
        });
    }

    /**
     * The entry of the reminder intervals matching the item's reminder (0: none).
     */
    private static int reminderSelectionFor(ScheduleItem item) {
        // Turns the reminder's lead time into a choice index. If the reminder fires 15 minutes
        // before the start and reminderIntervalMinutesForIndex(2) returns 15, the absolute
        // difference 15 matches at index 2, so 2 is returned. The sign of the difference does not
        // matter.
        Reminder reminder = Reminder.reminderForRemindable(item);
        // No reminder, or one missing either date, means choice 0.
        if (reminder == null || reminder.getFireDate() == null || reminder.getStartDatetime() == null) {
            return 0;
        }
        int minutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
        for (int index = 1; index <= 4; index++) {
            if (Reminder.reminderIntervalMinutesForIndex(index) == Math.abs(minutes)) {
                return index;
            }
        }
        // A lead time that matches none of indexes 1 to 4 also shows as choice 0, the same as
        // having no reminder.
        return 0;
    }

    @Override
    public void pickInvitees(List<Attendee> invitees) {
        AttendeePickerFragment picker = new AttendeePickerFragment();
        Bundle args = new Bundle();
        // putParcelableArrayList takes an ArrayList of Parcelable, so the invitees are copied into
        // a new list of that type.
        args.putParcelableArrayList(AttendeePickerViewModel.SELECTED_ATTENDEES, new ArrayList<Parcelable>(invitees));
        picker.setArguments(args);
        // The form is hidden because the picker is added to the same container on top of it.
        binding.getRoot().setVisibility(android.view.View.GONE);
        // Going on the back stack means Back pops the picker instead of finishing the activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, picker, PICKER_TAG)
                .addToBackStack(PICKER_TAG)
                .commit();
    }

    /**
     * Back from the picker: its choice becomes the invitees and the form shows again.
     */
    private void onPickerClosed() {
        Fragment picker = getSupportFragmentManager().findFragmentByTag(PICKER_TAG);
        // When the picker was just pushed it is still found and added, so the form stays hidden;
        // after the pop it is no longer found and the form shows again.
        if (picker instanceof AttendeePickerFragment && picker.isAdded()) {
            // The picker is still showing.
            return;
        }
        binding.getRoot().setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The selection has to be read before super.onBackPressed pops the picker, because after
        // the pop it can no longer be found. A null selection keeps the current invitees. With no
        // picker showing, Back behaves as usual.
        Fragment picker = getSupportFragmentManager().findFragmentByTag(PICKER_TAG);
        if (picker instanceof AttendeePickerFragment) {
            List<Attendee> selected = ((AttendeePickerFragment) picker).getSelectedAttendees();
            if (selected != null) {
                viewModel.setInvitees(selected);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void showError(int messageId) {
        // messageId is a string resource id, shown as a short toast.
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void save(final EditCustomScheduleItemViewModel form) {
        // The new or edited state is fixed here, before the background work starts.
        final boolean isNew = scheduleItem == null;
        final ScheduleItem item = isNew ? new ScheduleItem() : scheduleItem;
        // All form values are read on the main thread, and the invitee list is copied, so later
        // changes to the form cannot reach the background task.
        item.setName(form.getTitle().trim());
        item.setLocation(form.getLocation());
        item.setNote(form.getDescription());
        item.setStartDatetime(form.getStartDateTime());
        item.setEndDatetime(form.getEndDateTime());
        final List<Attendee> invitees = new ArrayList<>(form.getInviteeList());
        final int reminderSelection = form.getReminderSelection();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MyScheduleHandler handler = new MyScheduleHandler();
                if (isNew) {
                    handler.addToSchedule(item, null);
                } else {
                    handler.updateScheduleItem(item);
                }
                // With an empty invitee list, no invitee call is made.
                if (!invitees.isEmpty()) {
                    // item.getOid() is read after the add or update call, so for a new item this
                    // is the oid that call leaves on the item.
                    handler.addInvitees(ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(
                            User.getInstance().getIdent(), item.getOid(), invitees));
                }
                // The chosen reminder index is applied to the item on every save.
                new ReminderManager(EditCustomScheduleItemActivity.this)
                        .dialogSelectedOptionAtIndexWithRemindable(reminderSelection, item, null);
                // Sets the shared updated flag on MyScheduleUpdateStatus to true.
                MyScheduleUpdateStatus.getInstance().setUpdated(true);
                // My Schedule's pages (MyScheduleTabsController) show the item as saved.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("com.pelnenix.schedule.updated"));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Only a new item goes back as an extra; an edit returns RESULT_OK with an empty
                // intent.
                Intent data = new Intent();
                if (isNew) {
                    data.putExtra("addedScheduleItem", item);
                }
                setResult(Activity.RESULT_OK, data);
                // The activity finishes only after the background save has completed.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
