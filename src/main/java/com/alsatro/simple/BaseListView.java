/*
 * Extends ListView with a scroll listener that it installs on the parent itself, which forwards
 * scrolls to a client listener and reports scroll direction to an OnDetectScrollListener. It also
 * detects a pull-down gesture. dispatchTouchEvent sets pulledDown after a long downward drag and
 * checks it again 400 ms later, while every onScroll clears it. The pull callback therefore fires
 * only if the list did not scroll in between, and pulledDown is the state that the touch and
 * scroll paths share.
 */
package com.alsatro.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class BaseListView extends ListView {

    private PullToRefreshListener mPullToRefreshListener;

    /**
     * Raw-Y pixels a move must travel downward from the reference point to count as a pull.
     */
    private static final int DRAG_DINSTANCE = 200;
    /**
     * Reference raw Y: set on ACTION_DOWN, moved forward after each detected pull, and reset to 0
     * on ACTION_UP.
     */
    private float lastY;
    private static final String TAG = "BaseListView";

    private boolean pulledDown;

    private AbsListView.OnScrollListener onScrollListener;
    private OnDetectScrollListener onDetectScrollListener;


    public BaseListView(Context context) {
        super(context);            /* for code */
        onCreate(context, null, null);
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);        /* for xml */
        onCreate(context, attrs, null);
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate(context, attrs, defStyle);
    }

    private void onCreate(final Context context, final AttributeSet attrs, final Integer defStyle) {
        setListeners();
    }

    private void setListeners() {
        // super is needed because this class overrides setOnScrollListener to only store the
        // client listener; this internal listener is the one the list actually calls.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll cancels a pending pull, so a drag that moves the content does not
                // trigger the callback.
                setPulledDown(false);
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (onDetectScrollListener != null) {
                    onDetectedListScroll(view, firstVisibleItem);
                }

            }

            // Both start at 0 and are updated only while a direction listener is set.
            private int oldTop;
            private int oldFirstVisibleItem;

            private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem) {
                View view = absListView.getChildAt(0);
                int top = (view == null) ? 0 : view.getTop();

                // With the same first item, a larger top means the content moved down, reported as
                // scrolling up: top going from -30 to -10 calls onUpScrolling. Equal tops report
                // nothing.
                if (firstVisibleItem == oldFirstVisibleItem) {
                    if (top > oldTop) {
                        onDetectScrollListener.onUpScrolling();
                    } else if (top < oldTop) {
                        onDetectScrollListener.onDownScrolling();
                    }
                } else {

                    // With a different first item, a smaller index means scrolling up.
                    if (firstVisibleItem < oldFirstVisibleItem) {
                        onDetectScrollListener.onUpScrolling();
                    } else {
                        onDetectScrollListener.onDownScrolling();
                    }
                }

                oldTop = top;
                oldFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float moveY = ev.getRawY();
            // A positive difference means the finger moved down the screen.
            if ((moveY - lastY > DRAG_DINSTANCE)) {
                setPulledDown(true);
                // The check runs 400 ms later. If no listener is set, pulledDown stays true until
                // the next scroll clears it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isPulledDown()) {
                            if (null != mPullToRefreshListener) {
                                Log.d("BaseListView", "onListViewPulledDown");
                                mPullToRefreshListener.onListViewPulledDown();
                                setPulledDown(false);
                            }
                        }
                    }
                }, 400);
                // Moving the reference point means each further 200 px of drag posts another
                // check.
                lastY = moveY;
            }

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastY = 0;
        }
        // Every touch still reaches ListView, so pull detection never blocks scrolling.
        return super.dispatchTouchEvent(ev);
    }

    public interface PullToRefreshListener {
        void onListViewPulledDown();
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        this.mPullToRefreshListener = listener;
    }

    public boolean isPulledDown() {
        return pulledDown;
    }

    public void setPulledDown(boolean pulledDown) {
        this.pulledDown = pulledDown;
    }


    // Override parent as we're going to need it
    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // Only stored here; the internal listener from setListeners forwards to it.
        this.onScrollListener = onScrollListener;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }
}
