/*
 * A square view that draws an endlessly looping two-colour pie animation as a loading indicator. A
 * Handler task started in the constructor advances two wedges by 45 degrees every 66 ms and
 * redraws; the first grows clockwise from 270 degrees while the second fills the rest of the
 * circle, and each time the first passes a full turn the two colours swap. Colours come from the
 * squareprogress styleable attributes or the setters, and the task is removed when the view leaves
 * the window.
 */
package com.alsatro.simple;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class SquareProgress extends View {

    /**
     * Milliseconds between animation steps, about 15 steps a second.
     */
    private static final long DELAYTIME = 66;
    /**
     * Degrees added per step; a full turn takes 8 steps.
     */
    private static final int DEFAULT_INCREMENTS = 45;
    private static final int DEFAULT_FIRST = Color.BLACK;
    private static final int DEFAULT_SECOND = Color.WHITE;
    private static final float DEFAULT_STARTANGLE = 270;

    private final float mStartAngle = DEFAULT_STARTANGLE;
    private float mCurrentAngle = 0;
    /**
     * Start and sweep of the second wedge; 270 plus the first sweep equals this start and the two
     * sweeps add to 360, so together they cover the whole circle.
     */
    private int mStartAngleOpposite = 270;
    private int mCurrentOppositeAngle = 360;

    private final int mIncrement = DEFAULT_INCREMENTS;
    private Paint mFirstPaint;
    private final Paint mSecondPaint;
    private int mFirstColor = DEFAULT_FIRST;
    private int mSecondColor = DEFAULT_SECOND;
    /**
     * When true the paints are swapped, so the colour that was growing becomes the background.
     */
    private boolean mSecond = false;
    private RectF mRectF;
    private Handler handler = new Handler();
    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Example: from the initial state one step gives a first sweep of 45 and a second
            // wedge starting at 315 with a sweep of 315.
            mCurrentAngle += mIncrement;
            mStartAngleOpposite += mIncrement;
            mCurrentOppositeAngle -= mIncrement;
            // Keeps the second start within 0 to 359; from 315 the next step reaches 360 and wraps
            // to 0.
            if (mStartAngleOpposite == 360) {
                mStartAngleOpposite = 0;
            }
            // After 8 steps the first sweep is 360 and the second 0; the next step exceeds 360, so
            // the colours swap and both wedges restart one step into a new turn.
            if (mCurrentAngle > 360) {
                mSecond = !mSecond;
                mCurrentAngle = 45;
                mCurrentOppositeAngle = 315;
                mStartAngleOpposite = 315;
            }
            invalidate();
            // Reposts itself, so the loop runs until the callbacks are removed in
            // onDetachedFromWindow.
            handler.postDelayed(this, DELAYTIME);
        }
    };

    public SquareProgress(Context context) {
        this(context, null);
    }

    public SquareProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.squareprogress);

            // Index 0 and 1 of the squareprogress styleable give the two colours, with black and
            // white as defaults.
            mFirstColor = a.getColor(0, DEFAULT_FIRST);
            mSecondColor = a.getColor(1, DEFAULT_SECOND);

            a.recycle();
        }

        mFirstPaint = new Paint();
        mFirstPaint.setColor(mFirstColor);
        mFirstPaint.setStyle(Paint.Style.FILL);
        mFirstPaint.setAntiAlias(true);

        mSecondPaint = new Paint();
        mSecondPaint.setColor(mSecondColor);
        mSecondPaint.setStyle(Paint.Style.FILL);
        mSecondPaint.setAntiAlias(true);

        // The animation loop starts as soon as the view is constructed.
        startPolling();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting task so it no longer redraws or keeps the view referenced.
        handler.removeCallbacks(mRunnable);
    }

    public int getFirstColor() {
        return mFirstColor;
    }

    public void setFirstColor(int firstColor) {
        this.mFirstColor = firstColor;
        mFirstPaint.setColor(firstColor);
        invalidate();
    }

    public int getSecondColor() {
        return mSecondColor;
    }

    public void setSecondColor(int secondColor) {
        this.mSecondColor = secondColor;
        mSecondPaint.setColor(secondColor);
        invalidate();
    }

    private void startPolling() {
        handler.postDelayed(mRunnable, DELAYTIME);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //  FORCE SQUARE
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Height is ignored: for a width of 200 px the view measures 200 by 200.
        int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Square three times the width centred on the view's centre; its radius of 1.5 widths
        // exceeds the half-diagonal, so each wedge reaches past the view's edges and the two
        // wedges fill the whole square.
        mRectF = new RectF(-getMeasuredWidth(), -getMeasuredWidth(),
                getMeasuredWidth() * 2, getMeasuredWidth() * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers a draw that happens before onSizeChanged has built the rectangle.
        if (mRectF == null) {
            mRectF = new RectF(-getMeasuredWidth(), -getMeasuredWidth(),
                    getMeasuredWidth() * 2, getMeasuredWidth() * 2);
        }
        if (mRectF != null) {
            canvas.drawArc(mRectF, mStartAngle, mCurrentAngle, true,
                    mSecond ? mSecondPaint : mFirstPaint);
            canvas.drawArc(mRectF, mStartAngleOpposite,
                    mCurrentOppositeAngle, true, mSecond ? mFirstPaint
                            : mSecondPaint);
        }
    }

}
