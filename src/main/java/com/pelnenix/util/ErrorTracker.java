package com.pelnenix.util;

import android.content.Context;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Helps tell which build a problem was seen on.
 */
public class ErrorTracker {

    private ErrorTracker() {
    }

    /** A long toast naming the release version of this build. */
    public static Toast getBuildVersionToast(Context context) {
        // The release version string is passed as the format argument of build_version_toast.
        String text = context.getString(R.string.build_version_toast, context.getString(R.string.cc_release_version));
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}
