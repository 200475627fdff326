/*
 * Loads the day list for a schedule date spinner as a Cursor and keeps it current.
 * loadDateRangeData queries spinnerUri on a background thread with the event's start and end
 * dates. It reshapes the result in setupCursorWithEventRange and passes it to deliverResult, which
 * closes the cursor it replaces. A schedule-items-changed broadcast or a content change goes
 * through onContentChanged, which forces a reload only when a different user ident is seen.
 * setEventAndContentAndObservedUri must be called first, because loading does nothing while event
 * is null.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ScheduleDateSpinnerViewModel extends ObservedViewModel<Cursor> {

    /**
     * Ident of the user who was current when the last load began; onContentChanged compares
     * against it to detect a user switch.
     */
    private String userIdent = "";
    Uri spinnerUri;
    Event event;

    public void setEventAndContentAndObservedUri(Event event, Uri spinnerUri, Uri observedUri) {
        this.event = event;
        this.spinnerUri = spinnerUri;
        setObservedUri(observedUri);
    }

    /**
     * Reloads when there is no cursor yet, a content change is pending or forceReload is set;
     * otherwise it redelivers the current cursor so observers still get a result. Both event dates
     * are formatted in the event's time zone and passed to the provider query as selection
     * arguments.
     */
    public void loadDateRangeData(boolean forceReload) {
        if(shouldReload(forceReload) && event != null){
            // Cleared before the query starts, so a change that arrives while the task runs marks
            // the data stale again.
            contentChanged = false;
            userIdent = User.getInstance().getIdent();
            AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    Cursor cursor = ApplicationDelegate.getContext().getContentResolver()
                            .query(spinnerUri, null, null, new String[]{
                                    SyncDateHelper.formatForDB(event.getStartDateUtc(), event.getEventTimeZone()),
                                    SyncDateHelper.formatForDB(event.getEndDateUtc(), event.getEventTimeZone())}, null);
                    return setupCursorWithEventRange(cursor, event);
                }

                @Override
                protected void onPostExecute(Cursor result) {
                    deliverResult(result);
                }
            });
        } else {
            deliverResult(data);
        }
    }

    @Override
    protected void deliverResult(Cursor data) {
        // Only a replaced cursor is closed; redelivering the same cursor from loadDateRangeData
        // must not close what observers are about to read.
        if (data != this.data && this.data != null && !this.data.isClosed()) {
            this.data.close();
        }
        super.deliverResult(data);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        //If a different user logs in, reload the date range
        if(!User.getInstance().getIdent().equals(userIdent)){
            loadDateRangeData(true);
        }
    }

    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        return filter;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Closes the last delivered cursor when the view model is discarded, since deliverResult
        // only closes cursors that get replaced.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        // Schedule items changed, reload this cursor to get the updated state
        onContentChanged();
    }

    private boolean shouldReload(boolean forceReload){
        return (data == null || contentChanged || forceReload);
    }

    /**
     * Re-sets up the cursor to include 'Before Event' and 'After Event' text.
     *
     * @param cursor a {@link Cursor} with a week's worth of event date range
     * @param event an Event instance
     * @return {@link MatrixCursor} version of the given cursor with 'Before Event' and 'After Event' text
     */
    public Cursor setupCursorWithEventRange(Cursor cursor, Event event){
        Cursor theFinalCursor = cursor;
        Context context = ApplicationDelegate.getContext();
        String beforeText = context.getString(R.string.schedule_schedule_before_event);
        String afterText = context.getString(R.string.schedule_schedule_after_event);

        //Check if the current cursor already has the Before/After dates and update accordingly
        LocalDate adjustedStartDate = new LocalDate (event.getStartDate());
        LocalDate adjustedEndDate = new LocalDate (event.getEndDate());
        // Inclusive day count: start and end on the same day gives 0 + 1 = 1, and two days apart
        // gives 2 + 1 = 3.
        int days = Days.daysBetween(adjustedStartDate, adjustedEndDate).getDays() + 1;

        // For seven days or fewer, one row is built per day. A Before Event or After Event row is
        // kept only if the queried cursor already had one as its first or last row.
        if(days <= 7) {
            boolean hasBefore = false;
            if(cursor.getCount() > 0) {
                if(cursor.moveToFirst() && beforeText.equals(cursor.getString(cursor.getColumnIndex("display_text")))) {
                    hasBefore = true;
                }
            }
            boolean hasAfter = false;
            if(cursor.getCount() > 0) {
                if(cursor.moveToLast() && afterText.equals(cursor.getString(cursor.getColumnIndex("display_text")))) {
                    hasAfter = true;
                }
            }

            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "display_text"});
            int count = 0;
            if (hasBefore) {
                matrixCursor.addRow(new Object[]{count++, beforeText});
            }

            Calendar startCal = event.getStartCalendar();
            for (int i=0; i < days; i++) {
                // Each day row holds the year, the 1-based month, the day of month and a 0-based
                // weekday. The fifth day of Calendar month 0, falling on a Wednesday (DAY_OF_WEEK
                // 4), is written as the year followed by 01 05 3.
                matrixCursor.addRow(
                        new Object[]{count++, String.format(Locale.getDefault(), "%d %02d %02d %d", startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), startCal.get(Calendar.DAY_OF_WEEK) - 1)}
                );
                // Advances startCal so that the next row is the following day.
                startCal.add(Calendar.DATE, 1);
            }

            if (hasAfter) {
                // The after row takes the final count without incrementing, because no row follows
                // it.
                matrixCursor.addRow(new Object[]{count, afterText});
            }
            // The queried cursor is closed because the matrix cursor replaces it.
            cursor.close();
            theFinalCursor = matrixCursor;
        } else if (cursor != null && cursor.getCount() <= 0) {
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "display_text"});
            Calendar startCal = event.getStartCalendar();
            matrixCursor.addRow(
                    new Object[]{1, String.format(Locale.getDefault(), "%d %02d %02d %d", startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), startCal.get(Calendar.DAY_OF_WEEK) - 1)}
            );
            theFinalCursor = matrixCursor;
        }

        return theFinalCursor;
    }
}
