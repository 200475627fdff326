package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Told when the user turns down the optional login offered by a detail page
 * (DetailFragment.showLoginOptionDialog); the dialog's arguments hold the int
 * "optionalLoginDialogType" given when it was shown, so the page can go on with that action.
 */
public interface DetailOptionallyLoginCallback {
    /**
     * Read the type from the dialog's arguments to tell which action to resume.
     */
    void onOptionalLoginIgnored(AlertDialogFragment dialogFragment);
}
