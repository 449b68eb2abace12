/*
 * A ScrollView that reports horizontal flings as swipes, the end of a scroll, and each over-scroll
 * position to one ExtendedScrollViewListener, and every scroll change to one Callbacks object.
 * onInterceptTouchEvent marks a finger down and feeds every event to a gesture detector.
 * onTouchEvent clears the mark on up or cancel, and onScrollChanged tracks whether the position is
 * still moving. Together they report end of scroll when the finger is up and movement has stopped.
 * Vertical over-scroll is limited to 200 px.
 */
package com.alsatro.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class ExtendedScrollView extends ScrollView implements ExtendedScrollViewListener {
    private final static String TAG = "ExtendedScrollView";
    private final static float MAX_SCROLL_FACTOR = 1.0f;
    private final static int MAXSCROLLY = 200;
    /**
     * When false, ACTION_DOWN is not passed to ScrollView in onTouchEvent, which then returns
     * false for it.
     */
    private boolean scrollable = true;
    private final GestureDetector mGestureInterceptor;
    private boolean mCurrentlyScrolling;
    private boolean mCurrentlyTouching;
    /**
     * With no listener set, the forwarding methods below return false or do nothing.
     */
    private ExtendedScrollViewListener mListener;

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureInterceptor = new GestureDetector(context, new XSwipeInterceptor());
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A change of more than 1 px in t counts as scrolling. Smaller changes report the end of
        // scroll unless a finger is down.
        if (Math.abs(t - oldt) > 1) {
            mCurrentlyScrolling = true;
        } else {
            mCurrentlyScrolling = false;
            if (!mCurrentlyTouching)
                onEndScroll();
        }
        // Callbacks hear every change, of any size, before the superclass handles it.
        if (mCallbacks != null)
            mCallbacks.onScrollChanged();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface Callbacks {
        void onScrollChanged();
    }

    private class XSwipeInterceptor extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        /**
         * A fling counts as a swipe only when it is mostly horizontal and both its distance and
         * horizontal speed exceed 50. For example, dx 80 and dy 20 at speed 300 is a right swipe,
         * while dx -40 is not. The listener's answer becomes the return value, which decides
         * interception; any exception is logged and the superclass result kept.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = super.onFling(e1, e2, velocityX, velocityY);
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

    private Callbacks mCallbacks;

    /**
     * Replaces any earlier callbacks; passing null stops the notifications.
     */
    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollable) {
                    handled = super.onTouchEvent(ev);
                }
                break;
            // After the end-of-scroll check, up and cancel fall through to the superclass so it
            // can finish the scroll gesture.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCurrentlyTouching = false;
                if (!mCurrentlyScrolling)
                    onEndScroll();
            default:
                handled = super.onTouchEvent(ev);
                break;
        }
        return handled;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Prevents the focus from being requested by webView - this keeps the browser from scrolling
        // up to focus on an input from the web page.  However, currently it also prevents focusing on
        // the searchbox;
        if (!(focused instanceof WebView))
            super.requestChildFocus(child, focused);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        switch (ev.getAction()) {
            // Down falls through with no other effect, and every event, not only down, goes to the
            // gesture detector below.
            case MotionEvent.ACTION_DOWN:
                mCurrentlyTouching = true;
            default:
                // Do nothing.
        }
        // Wrap whatever the view would already do in our Gesture interceptor, if we take the event,
        // return true
        if (mGestureInterceptor.onTouchEvent(ev))
            intercepted = true;
            // otherwise, return what we'd return anyway
        else
            intercepted = super.onInterceptTouchEvent(ev);
        return intercepted;
    }

    @Override
    public boolean onSwipeLeft() {

        if (mListener != null)
            return mListener.onSwipeLeft();
        else
            return false;

    }

    @Override
    public boolean onSwipeRight() {

        if (mListener != null)
            return mListener.onSwipeRight();
        else
            return false;
    }

    @Override
    public void onEndScroll() {

        if (mListener != null)
            mListener.onEndScroll();
    }

    public void setListener(ExtendedScrollViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Reports the new vertical position after the superclass applies it; overScrollBy lets that
     * position run up to 200 px past either end.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        onOverScrollChange(scrollY);
    }

    @Override
    public void onOverScrollChange(int overScrollValue) {

        if (mListener != null) {
            mListener.onOverScrollChange(overScrollValue);
        }
    }

    /**
     * For example, a call allowing 0 px or 50 px of vertical over-scroll gets 200 px either way,
     * while the horizontal allowance passes through unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // override maxOverScrollY instead of using main arg
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, MAXSCROLLY, isTouchEvent);
    }
}
