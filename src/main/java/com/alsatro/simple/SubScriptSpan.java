/*
 * Scales text size by a fixed proportion only when drawing, leaving measurement unchanged, so the
 * layout keeps the unscaled spacing.
 */
package com.alsatro.simple;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class SubScriptSpan extends MetricAffectingSpan {

    private final float mProportion;

    public SubScriptSpan(float proportion) {
        mProportion = proportion;
    }

    public void updateMeasureState(TextPaint p) {
    }

    public void updateDrawState(TextPaint tp) {

        tp.setTextSize(tp.getTextSize() * mProportion);

    }

}
