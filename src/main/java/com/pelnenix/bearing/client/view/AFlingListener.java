package com.pelnenix.bearing.client.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal fling into paging: a fling to the left goes to the next page, to the right
 * to the previous one. Mostly vertical or short, slow swipes are ignored.
 */
public abstract class AFlingListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal travel in pixels between the down and the up event.
     */
    private static final int MIN_DISTANCE = 60;
    /**
     * Minimum horizontal speed in pixels per second, as GestureDetector reports it.
     */
    private static final int MIN_VELOCITY = 200;

    public abstract void next();

    public abstract void previous();

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the later events, and so the fling, arrive.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The start event can be null, and then no direction can be told.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // For example, dx -80, dy 30 and velocityX 500 pages forward, while dx 50 is too short.
        if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
            return false;
        }
        // A finger moving left (negative dx) goes to the next page.
        if (dx < 0) {
            next();
        } else {
            previous();
        }
        return true;
    }
}
