/*
 * Feeds each touch event to a GestureDetector and maps its gestures onto two overridable hooks: a
 * single tap calls onClick, and an upward, mostly vertical fling calls onSwipeUp.
 */
package com.melmeza.sdk_android.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into onSwipeUp (an upward fling) and onClick (a single tap). Both do nothing
 * unless a subclass overrides them.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouch returns this for ACTION_DOWN; false there would stop the view from
                // getting the rest of the gesture, so no tap or fling would be seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Fires only when the finger ends higher (smaller y) and moves further vertically
                // than sideways; a null e1 fires nothing.
                if (e1 != null && e2.getY() < e1.getY() && Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
                    onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeUp() {
    }

    public void onClick() {
    }
}
