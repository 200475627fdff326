package com.pelnenix.bearing.game.widget;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.Achievement;

/**
 * The text that announces an unlocked achievement: its title in bold, the points it earns (e.g.
 * "+50") in the app's button color, and its tip on the next line.
 */
public class AchievementSnackbarBuilder {

    private final Achievement achievement;

    public AchievementSnackbarBuilder(Achievement achievement) {
        this.achievement = achievement;
    }

    /** The announcement for the given text view, whose resources give the points' color. */
    public CharSequence getSnackbarText(TextView textView) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        String title = achievement.getTitle();
        // Without a title the points open the text, with no leading space.
        if (!TextUtils.isEmpty(title)) {
            text.append(title, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');
        }
        // The color comes from the given view's resources, using the app's button color.
        text.append(achievement.getDisplayPoints(),
                new ForegroundColorSpan(textView.getResources().getColor(R.color.app_button_color)),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String tip = achievement.getTip();
        // Without a tip nothing follows the points, not even a line break.
        if (!TextUtils.isEmpty(tip)) {
            text.append('\n').append(tip);
        }
        return text;
    }
}
