/*
 * onTouch feeds every event to a GestureDetector. Its listener classifies each fling and calls the
 * matching hook. The hook's return value becomes the touch result.
 */
package com.valvoza.soh.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings: override onSwipeLeft / onSwipeRight and return
 * true when the swipe was used.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * MotionEvent coordinates are in pixels, so the distance limit is pixels and the velocity
     * limit is pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private GestureDetector gestureDetector;

    public OnSwipeTouchListener() {
        gestureDetector = new GestureDetector(new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The default false reports the swipe as not used.
     */
    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the gesture, so the fling that ends it reaches onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The starting event can be null when the down was not delivered, so the fling is
            // ignored.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Example: 150 px right and 40 px down at 500 px/s has horizontal dominance, beats 100
            // px and 100 px/s, and calls onSwipeRight. A 90 px move returns false.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                return diffX > 0 ? onSwipeRight() : onSwipeLeft();
            }
            return false;
        }
    }
}
