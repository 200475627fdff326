/*
 * A DialogFragment wrapping a platform ProgressDialog. The setters keep type, style, title and
 * progress in fields that onCreateDialog reads when the dialog is built, so type and style must be
 * set before the fragment is shown. setTitle and setProgress also push the new value to a dialog
 * that already exists. A cancel runs the fragment's own handling first, then the optional
 * listener.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog kept as a fragment: a spinner by default, or a bar from 0 to 100 for
 * {@link Type#DETERMINATE}. Title and progress can change while it shows.
 */
public class ThemedProgressDialogFragment extends DialogFragment {

    public enum Type {
        INDETERMINATE,
        DETERMINATE
    }

    /** Whose look the dialog takes: the app's own, or (by default) the open event's. */
    public enum Style {
        APP
    }

    private Type type = Type.INDETERMINATE;
    private Style style;
    private String title;
    private int progress;
    private DialogInterface.OnCancelListener onCancelListener;

    public void setType(Type type) {
        this.type = type;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(title);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Theme 0 lets ProgressDialog use the activity's default alert theme; only APP picks the
        // device-default light alert theme, and a null style also gives 0.
        int theme = style == Style.APP ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : 0;
        ProgressDialog dialog = new ProgressDialog(getActivity(), theme);
        boolean determinate = type == Type.DETERMINATE;
        dialog.setProgressStyle(determinate ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(!determinate);
        if (determinate) {
            // Progress is out of 100, so setProgress(40) fills 40 of the 100 steps; the stored
            // value is applied here so a value set before showing is kept.
            dialog.setMax(100);
            dialog.setProgress(progress);
        }
        dialog.setMessage(title);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }
}
