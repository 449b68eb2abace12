package com.alsatro.simple;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ViewPager that leaves horizontal drags to a zoomed image (an ImageView in MATRIX scale type)
 * as long as the image can still pan that way, and pages once its edge is reached.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (checkV && v instanceof ImageView) {
            ImageView image = (ImageView) v;
            Drawable drawable = image.getDrawable();
            if (image.getScaleType() == ImageView.ScaleType.MATRIX && drawable != null) {
                RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                image.getImageMatrix().mapRect(bounds);
                // dx > 0 drags to the right, which the image can follow while its left edge is
                // off screen. One pixel of slack absorbs rounding.
                return dx > 0 ? bounds.left < -1 : bounds.right > image.getWidth() + 1;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
