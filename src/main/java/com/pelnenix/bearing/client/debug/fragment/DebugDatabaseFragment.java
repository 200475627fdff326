package com.pelnenix.bearing.client.debug.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The query tool (nx://debugDatabase): runs the SQL typed by an admin on the open event database
 * and shows the columns and rows it returns, or the error.
 */
public class DebugDatabaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_database_fragment, container, false);
        view.findViewById(R.id.debug_database_run_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Trimmed, so input of only spaces runs nothing.
                String sql = ((EditText) view.findViewById(R.id.debug_database_query)).getText().toString().trim();
                if (!TextUtils.isEmpty(sql)) {
                    // THREAD_POOL_EXECUTOR, so a slow query does not wait behind other tasks on
                    // AsyncTask's default serial executor.
                    new QueryTask((TextView) view.findViewById(R.id.debug_database_result)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
                }
            }
        });
        return view;
    }

    /** Runs the query off the main thread (the event database may not be read on it). */
    static class QueryTask extends AsyncTask<String, Void, String> {
        private final TextView resultView;

        QueryTask(TextView resultView) {
            this.resultView = resultView;
        }

        @Override
        protected String doInBackground(String... sql) {
            try {
                // The writable database, so statements that change rows run as well; null when no
                // event database is open.
                SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
                if (db == null) {
                    return ApplicationDelegate.getContext().getString(R.string.debug_no_event_selected);
                }
                // No selection arguments: the SQL runs exactly as typed.
                Cursor cursor = db.rawQuery(sql[0], null);
                // The finally closes the cursor even when format throws.
                try {
                    return format(cursor);
                } finally {
                    cursor.close();
                }
            } catch (RuntimeException e) {
                // A mistyped query is answered with its error, not a crash.
                return ApplicationDelegate.getContext().getString(R.string.debug_database_error, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            resultView.setText(result);
        }

        /** The column names, then a line per row; the fields are separated by " | ". */
        static String format(Cursor cursor) {
            // No rows shows a message, not just the column names.
            if (cursor.getCount() == 0) {
                return ApplicationDelegate.getContext().getString(R.string.debug_database_no_rows);
            }
            // Columns id and name with one row (1, Ann) give "id | name" then "1 | Ann".
            StringBuilder text = new StringBuilder(TextUtils.join(" | ", cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                text.append('\n');
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (i > 0) {
                        text.append(" | ");
                    }
                    // getString throws on a blob, so blobs print as <blob>; a null field prints as
                    // "null".
                    text.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
                }
            }
            return text.toString();
        }
    }
}
