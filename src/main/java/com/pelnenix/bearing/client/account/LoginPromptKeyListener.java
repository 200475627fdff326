/*
 * Reacts once to the back key on the login prompt's root view, then passes control to the
 * fragment's redirect check.
 */
package com.pelnenix.bearing.client.account;

import android.view.KeyEvent;
import android.view.View;

/**
 * Listens for the back button on the login prompt.
 */
class LoginPromptKeyListener implements View.OnKeyListener {
    final LoginPromptFragment fragment;

    LoginPromptKeyListener(LoginPromptFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Detaching the listener here stops the key-up of the same press from running this
            // again. Returning false keeps normal back handling.
            fragment.binding.getRoot().setFocusableInTouchMode(false);
            fragment.binding.getRoot().setOnKeyListener(null);
            fragment.maybeRedirectToEventDirectory();
        }
        return false;
    }
}
