package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers around the Android framework.
 */
public class AndroidUtility {

    private AndroidUtility() {
    }

    /**
     * Hides the soft keyboard from the activity's focused view (or its window when nothing has
     * focus).
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the input method service there is nothing to hide.
        if (imm == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // The decor view's token stands for the whole window, so the keyboard is hidden even
            // when no view has focus.
            focused = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
}
