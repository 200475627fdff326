/*
 * Builds an alert dialog whose whole setup travels in the fragment's argument bundle, so the
 * dialog can be rebuilt from the arguments alone. The nested Builder fills a private Bundle, and
 * build() hands a copy of it to a new fragment. onCreateDialog reads each key back and adds only
 * the parts that are present. Each button's listener calls respond, which unparcels the main
 * request and that button's handler only when the button is pressed. Callers must go through the
 * Builder, because a fragment made directly has no arguments and yields a dialog with no title,
 * message or buttons.
 */
package com.pelnenix.bearing.client.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * An alert that belongs to a request: a button records itself on the main request
 * ({@link Request#setDialogResponse}) and hands the request to the handler chosen for that button.
 * Texts are string resource ids; the negative button appears only when its text is set.
 */
public class DefaultAlertDialogFragment extends DialogFragment {

    public static final String TAG = "DefaultAlertDialogFragment";

    /**
     * These Bundle keys are shared between the Builder, which writes them, and onCreateDialog and
     * respond, which read them. Renaming a key on only one side makes that part silently vanish.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_TEXT = "positiveText";
    private static final String ARG_NEGATIVE_TEXT = "negativeText";
    private static final String ARG_POSITIVE_HANDLER = "positiveHandler";
    private static final String ARG_NEGATIVE_HANDLER = "negativeHandler";
    private static final String ARG_MAIN_REQUEST = "mainRequest";

    /**
     * Collects settings into its own Bundle. A setter overwrites any earlier value under the same
     * key and returns this for chaining.
     */
    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setTitle(int title) {
            args.putInt(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int message) {
            args.putInt(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButtonText(int text) {
            args.putInt(ARG_POSITIVE_TEXT, text);
            return this;
        }

        public Builder setNegativeButtonText(int text) {
            args.putInt(ARG_NEGATIVE_TEXT, text);
            return this;
        }

        public Builder setPositiveRequestHandler(RequestHandler handler) {
            args.putParcelable(ARG_POSITIVE_HANDLER, handler);
            return this;
        }

        public Builder setNegativeRequestHandler(RequestHandler handler) {
            args.putParcelable(ARG_NEGATIVE_HANDLER, handler);
            return this;
        }

        public Builder setMainRequest(Request request) {
            args.putParcelable(ARG_MAIN_REQUEST, request);
            return this;
        }

        public DefaultAlertDialogFragment build() {
            DefaultAlertDialogFragment fragment = new DefaultAlertDialogFragment();
            // A copy is handed over, so later setter calls on this Builder do not alter the
            // arguments of a fragment that was already built.
            fragment.setArguments(new Bundle(args));
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falling back to an empty Bundle lets a fragment without arguments still build a dialog,
        // just an empty one.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Presence is tested with containsKey because getInt would return 0 for a missing key, and
        // that 0 would then be passed on as a resource id.
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getInt(ARG_MESSAGE));
        }
        // With no positive text set there is no positive button, even if a positive handler was
        // given. The same holds for the negative side below.
        if (args.containsKey(ARG_POSITIVE_TEXT)) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // args is the bundle captured above, so the request and handler are read only
                    // at click time. which carries the framework's button constant, here
                    // DialogInterface.BUTTON_POSITIVE.
                    respond(args, which, ARG_POSITIVE_HANDLER);
                }
            });
        }
        if (args.containsKey(ARG_NEGATIVE_TEXT)) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    respond(args, which, ARG_NEGATIVE_HANDLER);
                }
            });
        }
        return builder.create();
    }

    /** Records the button on the main request, when there is one, and runs that button's handler. */
    private void respond(Bundle args, int which, String handlerKey) {
        // The class loader must be set before getParcelable so the Bundle can rebuild the app's
        // Request and RequestHandler classes after the arguments have been parcelled, e.g. across
        // a restore.
        args.setClassLoader(getClass().getClassLoader());
        Request request = args.getParcelable(ARG_MAIN_REQUEST);
        RequestHandler handler = args.getParcelable(handlerKey);
        // With no main request the handler still runs, and it receives null.
        if (request != null) {
            request.setDialogResponse(which);
        }
        if (handler != null) {
            handler.executeRequest(request);
        }
    }
}
