package com.alsatro.simple;

import android.view.View;

/**
 * Vertical page transition. The page leaving slides normally, the incoming page is held in place
 * beneath it, and pages more than one position away are hidden.
 */
public class SlideTransformaer implements VerticalViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // This is the page height, since pages move along Y.
        final int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the previous page
            view.setAlpha(1);
            // Clears any translation and scale a page may still carry from an earlier position.
            view.setTranslationY(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) { // (0,1]
            // Counteract the default slide transition
            view.setAlpha(1);
            view.setTranslationY(pageHeight * -position);
        } else { // (1,+Infinity]
            // This page is way off-screen.
            view.setAlpha(0);
        }
    }
}
