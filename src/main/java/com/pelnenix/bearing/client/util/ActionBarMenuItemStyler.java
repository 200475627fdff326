package com.pelnenix.bearing.client.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Helper class for styling menu item text to meet with the Bearing spec.
 *
 *
 */
public class ActionBarMenuItemStyler {

    /**
     * Creates and styles a custom TextView, for use in the action bar
     *
     * @param activity the activity context
     *
     * @param fontColor The resolved color for the text color of the
     * action bar button.
     * @param bgSelectPressColor The ID of the background color for
     * the button when it is selected (i.e., pressed).
     * @param bgDefaultColor The ID of the color that will be the
     * default background color for the button.
     *
     * @param listener The listener that will be added to the button
     *
     * @return A TextView with the desired style.
     */
    public static TextView getStyledTextActionView(Activity activity,
                                                   int fontColor,
                                                   int bgSelectPressColor,
                                                   int bgDefaultColor,
                                                   View.OnClickListener listener) {
        // Built in code for use as an action bar custom view rather than inflated from XML.
        TextView textView = new TextView(activity);

        textView.setTextColor(fontColor);

        // Apply bold ...
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        // ... at 14sp
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // All caps
        textView.setAllCaps(true);

        // Set up the colors
        StateListDrawable drawable = new StateListDrawable();
        // Pressed state is added first because StateListDrawable uses the first matching state
        // set; the empty set matches everything and must come last.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getResources().getColor(bgSelectPressColor)));
        drawable.addState(new int[]{}, new ColorDrawable(activity.getResources().getColor(bgDefaultColor)));
        textView.setBackground(drawable);

        // Add horizontal padding of 10dp; vertical padding is default
        int padding = (int)(10 * activity.getResources().getDisplayMetrics().density + 0.5f);
        textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());

        // Wraps the text width and fills the bar height so the pressed background covers the whole
        // bar height.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);

        // Center the text
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Click listener is given as parameter
        textView.setOnClickListener(listener);

        // Allow this button to hold a maximum of 10 characters before ellipsizing
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If the number of characters in the source > 10, ellipsize it.
                return source.length() > 10 ? source.subSequence(start, start + 10) + "\u2026" : source;
            }
        };
        textView.setFilters(new InputFilter[] { inputFilter });

        return textView;
    }

}
