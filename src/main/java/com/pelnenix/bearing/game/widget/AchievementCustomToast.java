/*
 * Shows an achievement as a custom toast whose text comes from AchievementSnackbarBuilder. The
 * view is inflated and placed in the constructor, and showForDuration then keeps the toast on
 * screen by showing it again every 500 ms until a timer derived from the achievement's display
 * time runs out.
 */
package com.pelnenix.bearing.game.widget;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

public class AchievementCustomToast extends Toast
{
    private Achievement achievement;
    private CountDownTimer timer;

    public AchievementCustomToast(Achievement achievement)
    {
        super(ApplicationDelegate.getContext());
        this.achievement = achievement;
        initView();
    }

    private void initView()
    {
        TextView view = (TextView) LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.achievement_toast_layout, null, false);
        populate(view);

        // Phones stretch the toast across the bottom; tablets keep only bottom gravity, so the
        // toast keeps the width of its own layout.
        int gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        if(ApplicationDelegate.isTablet())
        {
            gravity = Gravity.BOTTOM;
        }
        setGravity(gravity, 0, 0);
        setView(view);
    }

    public Toast showForDuration()
    {
        final long milliseconds = achievement.getDisplayTime();
        show();
        // The timer runs for the display time minus 2000 ms, but at least 500 ms: 5000 ms gives a
        // 3000 ms timer, while 1500 ms gives 500 ms.
        timer = new CountDownTimer(Math.max(milliseconds - 2000L, 500), 500L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                AchievementCustomToast.this.show();
            }

            @Override
            public void onFinish()
            {
                // Inside the anonymous timer this call resolves to the timer's own cancel, not the
                // toast's, so the toast stays until its own show period ends.
                cancel();
            }
        };
        timer.start();
        return this;
    }

    @Override
    public void cancel()
    {
        // Stops the timer first, so no pending tick can show the toast again after it is
        // cancelled.
        timer.cancel();
        super.cancel();
    }

    private void populate(TextView textView)
    {
        AchievementSnackbarBuilder builder = new AchievementSnackbarBuilder(achievement);
        textView.setText(builder.getSnackbarText(textView));
    }
}
