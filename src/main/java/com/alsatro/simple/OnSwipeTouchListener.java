package com.alsatro.simple;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes through onSwipeLeft and onSwipeRight and lets
 * onScrolling decide whether drags reach the view. Downs and taps always reach the view, so item
 * clicks keep working.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final String TAG = "OnSwipeTouchListener";
    private final GestureDetector mSwipeDetector;
    /**
     * True once the finger has moved past the touch slop in the current gesture.
     */
    private boolean mSwipeDragging;
    /**
     * True once a drag move of the current gesture was withheld from the view.
     */
    private boolean mSwipeDragConsumed;

    public OnSwipeTouchListener(Context context) {
        mSwipeDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = mSwipeDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeDragging = false;
                mSwipeDragConsumed = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeDragging && onScrolling()) {
                    mSwipeDragConsumed = true;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (handled || mSwipeDragConsumed) {
                    // The view saw the down: end its gesture with a cancel so it neither clicks
                    // nor keeps a row pressed.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                return false;
            default:
                return handled;
        }
    }

    /**
     * @return true if the swipe is consumed
     */
    public boolean onSwipeLeft() {
        return false;
    }

    /**
     * @return true if the swipe is consumed
     */
    public boolean onSwipeRight() {
        return false;
    }

    /**
     * Asked for every drag move. Returning true keeps the move from the view, so it does not
     * scroll.
     */
    public boolean onScrolling() {
        return false;
    }

    /**
     * A fling counts as a swipe only when horizontal travel beats vertical and both distance and
     * speed exceed 50.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mSwipeDragging = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSwipeRight();
                        } else {
                            result = onSwipeLeft();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return result;
        }
    }
}
