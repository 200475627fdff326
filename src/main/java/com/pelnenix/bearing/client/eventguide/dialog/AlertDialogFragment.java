package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * An alert with a title, a message and one or two buttons, kept as a fragment so it lives through the
 * activity's lifecycle. The texts are given either as strings or as string resource ids (-1 or 0: no
 * such part); a negative button appears only when its text is given. Button clicks go to the delegate.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Every alert shown through show(FragmentManager) is added under this same tag.
     */
    public static final String TAG = "AlertDialogFragment";

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_POSITIVE_ID = "positiveId";
    private static final String ARG_NEGATIVE_ID = "negativeId";

    /**
     * The delegate is held only in this field, not in the arguments. An alert recreated by the
     * system starts without one, and its clicks are then dropped by the null checks.
     */
    private DialogOnClickListener delegate;

    /** Receives the alert's button clicks; override the buttons of interest. */
    public static class DialogOnClickListener {
        public void doPositiveClick(AlertDialogFragment dialog) {
        }

        public void doNegativeClick(AlertDialogFragment dialog) {
        }
    }

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public static AlertDialogFragment buildDialog(int titleId, int messageId, int positiveId, DialogOnClickListener delegate) {
        // A negative id of -1 leaves the negative button out.
        return buildDialog(titleId, messageId, positiveId, -1, delegate);
    }

    public static AlertDialogFragment buildDialog(int titleId, int messageId, int positiveId, int negativeId,
                                                  DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(titleId, messageId, positiveId, negativeId);
        dialog.setDelegate(delegate);
        return dialog;
    }

    /** Builds a one-button alert and shows it on the activity, unless the activity is gone or finishing. */
    public static AlertDialogFragment buildAndShowDialog(int titleId, int messageId, int positiveId,
                                                         FragmentActivity activity, DialogOnClickListener delegate) {
        AlertDialogFragment dialog = buildDialog(titleId, messageId, positiveId, delegate);
        // Showing is skipped when there is no activity or it is finishing. The alert is returned
        // either way, unshown in that case.
        if (activity != null && !activity.isFinishing()) {
            dialog.show(activity.getSupportFragmentManager());
        }
        return dialog;
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    public DialogOnClickListener getDelegate() {
        return delegate;
    }

    public void setArguments(String title, String message, String positive) {
        setArguments(title, message, positive, null);
    }

    /**
     * Each setter replaces the whole arguments bundle, so setting strings drops any ids set
     * before, and the reverse.
     */
    public void setArguments(String title, String message, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        setArguments(args);
    }

    /**
     * Each setter replaces the whole arguments bundle, so setting ids drops any strings set
     * before, and the reverse.
     */
    public void setArguments(int titleId, int messageId, int positiveId, int negativeId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_POSITIVE_ID, positiveId);
        args.putInt(ARG_NEGATIVE_ID, negativeId);
        setArguments(args);
    }

    /** Shows the alert under {@link #TAG}. */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, the alert has neither texts nor buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence title = text(args, ARG_TITLE, ARG_TITLE_ID);
        if (title != null) {
            builder.setTitle(title);
        }
        CharSequence message = text(args, ARG_MESSAGE, ARG_MESSAGE_ID);
        if (message != null) {
            builder.setMessage(message);
        }
        CharSequence positive = text(args, ARG_POSITIVE, ARG_POSITIVE_ID);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delegate is read at click time, so a delegate set after the dialog is
                    // built still receives the click.
                    if (delegate != null) {
                        delegate.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        CharSequence negative = text(args, ARG_NEGATIVE, ARG_NEGATIVE_ID);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delegate != null) {
                        delegate.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    /** The text given as a string, else the one given as a resource id; null when neither is set. */
    private CharSequence text(Bundle args, String key, String idKey) {
        // A string stored as null falls through to the id.
        String value = args.getString(key);
        if (value != null) {
            return value;
        }
        // A missing id reads as -1. Zero and negative values both mean no text, since resource ids
        // are positive.
        int id = args.getInt(idKey, -1);
        // This runs only from onCreateDialog, while the fragment has its activity.
        return id > 0 ? getActivity().getText(id) : null;
    }
}
