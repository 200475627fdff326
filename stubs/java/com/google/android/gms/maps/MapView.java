// Stand-in for the Google Maps Android API's com.google.android.gms.maps.MapView: the view of a
// GoogleMap stand-in. It draws the map, pans it by dragging and zooms it in on a double tap (as its
// UiSettings allow), and passes taps to markers, the info window and the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestures;
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (map != null) {
                    map.pan(distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (map != null) {
                    map.tap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (map != null) {
                    map.zoomIn(e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(this);
            map.onLaidOut();
        }
        return map;
    }

    /** Makes the map; the stand-in keeps no saved state of its own. */
    public void onCreate(Bundle savedInstanceState) {
        map();
    }

    /**
     * Empty here, as is onPause; the real MapView passes these lifecycle calls on to its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Saves nothing; the real MapView writes the map's state into the bundle for onCreate to
     * restore.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Gives the map to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap ready = map();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null) {
            map.onLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
