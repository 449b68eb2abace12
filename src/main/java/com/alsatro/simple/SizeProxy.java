/*
 * Reads and writes the layout-parameter width and height of a weakly held view, and each setter
 * asks the view to lay out again. The values come from the layout params, so a getter can return a
 * constant such as MATCH_PARENT (-1) instead of a measured pixel size. Once the view has been
 * garbage collected, the getters return 0 and the setters do nothing.
 */
package com.alsatro.simple;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class SizeProxy {
    private final WeakReference<View> mViewReference;

    public SizeProxy(WeakReference<View> view) {
        this.mViewReference = view;
    }

    public int getWidth() {
        View view = mViewReference.get();
        int width = 0;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            width = lp.width;
        }
        return width;
    }

    public void setWidth(int w) {
        View view = mViewReference.get();
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = w;
            // Changing the params object alone does not start a new measure and layout pass, so
            // one is requested here.
            view.requestLayout();
        }
    }

    public int getHeight() {
        View view = mViewReference.get();
        int height = 0;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            height = lp.height;
        }
        return height;
    }

    public void setHeight(int h) {
        View view = mViewReference.get();
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = h;
            view.requestLayout();
        }
    }
}
