package com.pelnenix.exception;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Carries an HTTP status from a comment request and maps it to a user-facing title and message.
 */
public class CommentServerException extends Exception {

    /**
     * 202 is used as a special status code for when no status code could be
     * obtained, meaning the error is unknown.
     */
    private int statusCode = 202;

    public CommentServerException() {
        super();
    }

    public CommentServerException(int responseCode) {
        super();
        this.statusCode = responseCode;
    }

    /**
     * @return the status code for this exception
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the title that should go with this error
     */
    public String getTitle() {
        // Every status other than 404, including the 202 default, uses the generic title.
        int titleResId = R.string.universal_error_not_found;
        if (statusCode == 404) {
            titleResId = R.string.activity_feed_comments_error_dialog_removed;
        }

        return ApplicationDelegate.getContext().getString(titleResId);
    }

    @Override
    public String getMessage() {
        // Zero means there is no resource, so only a 404 yields text. Every other status gives an
        // empty string.
        int titleResId = 0;
        if (statusCode == 404) {
            titleResId = R.string.activity_feed_comments_error_dialog_cant_post;
        }

        if (titleResId != 0) {
            return ApplicationDelegate.getContext().getString(titleResId);
        }

        return "";
    }
}
