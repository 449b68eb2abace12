/*
 * Reads and sets the scroll offset of a weakly held ScrollView one axis at a time, leaving the
 * other axis where it is. Once the view has been garbage collected, the getters return 0 and the
 * setters do nothing.
 */
package com.alsatro.simple;

import android.view.View;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class ScrollProxy {
    private final WeakReference<ScrollView> mViewReference;

    public ScrollProxy(WeakReference <ScrollView> scrollview) {
        this.mViewReference = scrollview;
    }

    public int getScrollY()
    {
        View view = mViewReference.get();
        return view != null ? view.getScrollY() : 0;
    }

    public void setScrollY(int scrollVal)
    {
        View view = mViewReference.get();
        if (view != null) {
            // scrollTo takes both axes, so the current X is passed back unchanged.
            view.scrollTo(view.getScrollX(), scrollVal);
        }
    }

    public int getScrollX()
    {
        View view = mViewReference.get();
        return view != null ? view.getScrollX() : 0;
    }

    public void setScrollX(int scrollVal)
    {
        View view = mViewReference.get();
        if (view != null) {
            view.scrollTo(scrollVal, view.getScrollY());
        }
    }
}
