/*
 * newInstance packs table name, oid and title into the arguments. onCreateDialog loads the
 * matching note and fills an EditText, preferring text saved across recreation. Save trims the
 * text and hands it to saveNote. That call either deletes the note or creates or updates it, and
 * each path returns a coroutine Job. When the job completes, the result is posted to the main
 * thread and handed to the target fragment, which DetailFragment uses to reload the page.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;

/**
 * Edits the user's note on a detail page's record (arguments "tableName", "oid", "title").
 * Saving stores the note and sends it to the hub; saving it empty deletes it. When that is done
 * the target fragment gets RESULT_OK for its request code.
 */
public class DetailEditNotesFragment extends DialogFragment {

    /**
     * Tag under which the dialog is added to the fragment manager.
     */
    public static final String TAG = "DetailEditNotesFragment";

    /**
     * Loaded in onCreateDialog; saveNote relies on it being set by then.
     */
    private CompassItem note;
    private EditText editText;

    public static DetailEditNotesFragment newInstance(String tableName, String oid, String title) {
        DetailEditNotesFragment fragment = new DetailEditNotesFragment();
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("oid", oid);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        note = CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(args.getString("tableName"), args.getString("oid"));

        editText = new EditText(getActivity());
        editText.setHint(R.string.detail_note_hint);
        // After recreation the saved text wins over the stored message, so unsaved edits survive a
        // rotation.
        editText.setText(savedInstanceState != null ? savedInstanceState.getString("text") : note.getMessage());

        String title = args.getString("title");
        return new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.detail_note_title) : title)
                .setView(editText)
                .setPositiveButton(R.string.universal_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so text of only spaces counts as empty and deletes the note.
                        saveNote(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when the dialog was never created.
        if (editText != null) {
            outState.putString("text", editText.getText().toString());
        }
    }

    private void saveNote(String text) {
        Job job;
        if (TextUtils.isEmpty(text)) {
            // An unsaved note deletes no row, so nothing goes to the hub.
            job = CompassItemKt.deleteWork(note);
        } else {
            note.setMessage(text);
            job = CompassItemKt.createOrUpdate(note);
        }
        // Captured now because the job can finish after this dialog is gone.
        final Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        // Without a target the save still runs; no one is told when it finishes.
        if (target == null) {
            return;
        }
        // The completion handler can run on whichever thread ended the job, so the result is
        // posted to the main looper.
        job.invokeOnCompletion(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable cause) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The target may have left its activity while the job ran.
                        if (target.isAdded()) {
                            target.onActivityResult(requestCode, Activity.RESULT_OK, null);
                        }
                    }
                });
                // A Kotlin Function1 called from Java must return Unit.INSTANCE.
                return Unit.INSTANCE;
            }
        });
    }
}
