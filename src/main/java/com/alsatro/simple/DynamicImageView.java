package com.alsatro.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height is set per list row at run time. It takes the full width it is offered
 * and the height given to setImageHeight.
 */
public class DynamicImageView extends ImageView {
    private int mImageHeight;

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageHeight(int imageHeight) {
        mImageHeight = imageHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a height is set it measures like a plain ImageView.
        if (mImageHeight > 0) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mImageHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
