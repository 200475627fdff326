package com.pelnenix.bearing.client.eventguide.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;

/**
 * The user's badge for the event (menu "My badge", nx://myBadge): the name, email and attendee id
 * the user is known by. A user who is not logged in is asked to log in first.
 */
public class MyBadgeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_menu_my_badge)
                .setPositiveButton(R.string.universal_ok, null);
        User user = User.getInstance();
        // Being logged in is not enough; without a User instance the log-in message shows too.
        if (!AuthenticationHelper.isAuthenticated() || user == null) {
            return builder.setMessage(R.string.my_badge_log_in_to_see).create();
        }
        // With all three set, the badge reads name, email and attendee id, one per line. A missing
        // or empty part is left out.
        StringBuilder badge = new StringBuilder(user.displayName());
        appendLine(badge, user.getRegistrationEmail());
        appendLine(badge, user.getInvitationExtRef());
        return builder.setMessage(badge.toString()).create();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            // A newline goes only between non-empty parts, so an empty display name leaves no
            // blank first line.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }
}
