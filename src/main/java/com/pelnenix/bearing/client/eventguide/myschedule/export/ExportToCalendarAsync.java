package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.User;

/**
 * Puts the user's schedule in the event's calendar on the device (made or updated first, in the
 * given colour, else the navigation bar's), then tells how many items it holds.
 */
public class ExportToCalendarAsync extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private final Integer backgroundColor;

    public ExportToCalendarAsync(Context context, Integer backgroundColor) {
        // Keeps the application context, not the caller's, so the task does not hold an activity
        // and the toast still works after that activity is gone.
        this.context = context.getApplicationContext();
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the number of exported items, or -1 when the export failed
     */
    @Override
    protected Integer doInBackground(Void... params) {
        CalendarExporter exporter = new CalendarExporter(context);
        // A null colour means the caller had none, so the navigation bar colour is used.
        int color = backgroundColor != null ? backgroundColor : ContextCompat.getColor(context, R.color.nav_bar_background);
        try {
            // Events are exported only once the calendar has been made or updated; a failure in
            // either gives -1.
            if (!exporter.createCalendar(User.getInstance().getRegistrationEmail(), color) || !exporter.exportEvents()) {
                return -1;
            }
        } catch (SecurityException e) {
            // no calendar permission
            return -1;
        }
        return exporter.getCalendarEventCount();
    }

    @Override
    protected void onPostExecute(Integer count) {
        String message = count < 0
                ? context.getString(R.string.schedule_export_calendar_failed)
                : context.getString(R.string.schedule_export_calendar_done, count);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
