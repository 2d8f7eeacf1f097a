/*
 * Reports horizontal flings through onSwipeRight and onSwipeLeft, which do nothing here;
 * subclasses override them.
 */
package com.normefen.ais.aismotp;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling into onSwipeRight or onSwipeLeft with the position where it started.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Answering true for the down event keeps the detector tracking the gesture;
                // otherwise it never reports the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                float dx = up.getX() - down.getX();
                // The fling must move at least 100 pixels sideways, and more sideways than up or
                // down: dx 150 with dy 40 is a right swipe, dx 80 is ignored, and dx -120 with dy
                // 200 is ignored as vertical.
                if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(up.getY() - down.getY())) return false;
                if (dx > 0) onSwipeRight(down.getX(), down.getY());
                else onSwipeLeft(down.getX(), down.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false lets the view handle the same touch too, so clicks and scrolling keep
        // working.
        return false;
    }

    public void onSwipeRight(float x, float y) {
    }

    public void onSwipeLeft(float x, float y) {
    }
}
