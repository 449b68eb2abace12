/*
 * Draws a horizontal row of mCount filled circles: the one whose zero-based index equals
 * mCurrentPage uses the fill paint, and the rest use the same colour at mItemAlpha. Values come
 * from XML attributes or from the setters, which update their field and paint and call invalidate.
 * setCount also calls requestLayout, because onMeasure derives the width from the count, radius
 * and padding; the height comes from the parent's measure spec.
 */
package com.alsatro.simple;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * A VerticalPagerIndicator is a horizontal set of circles used to indicate the
 * current page position.
 *
 */
public class VerticalPagerIndicator extends View {

	private static final int DEFAULTRADIUS = 4;
	/**
	 * This is compared with a zero-based loop index in onDraw, so the default 1 highlights the
	 * second circle, and a value outside 0 to count-1 highlights none.
	 */
	private static final int DEFAULTCURRENTPAGE = 1;
	private static final int DEFAULTPAGECOUNT = 7;
	private static final int DEFAULTHORIZONTALPADDING = 2;
	private static final boolean DEFAULTCENTERED = true;
	private static final int DEFAULTCOLOR = Color.WHITE;
	private static final int DEFAULTALPHA = 50;
	private static final int DEFAULTLAYOUTVERTICALPADDING = 60;

	private float mRadius = DEFAULTRADIUS;
	private int mCurrentPage = DEFAULTCURRENTPAGE;
	private int mCount = DEFAULTPAGECOUNT;
	private float mHorizontalPadding = DEFAULTHORIZONTALPADDING;
	private boolean mCentered = DEFAULTCENTERED;
	private int mColor = DEFAULTCOLOR;
	private int mItemAlpha = DEFAULTALPHA;
	private int mLayoutVerticalPadding = DEFAULTLAYOUTVERTICALPADDING;

	private final Paint mPaintFill;
	private final Paint mPaintFillAlpha;

	public VerticalPagerIndicator(Context context) {
		this(context, null);
	}

	public VerticalPagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.style.articlecardBy);
	}

	public VerticalPagerIndicator(Context context, AttributeSet attrs,
								  int defStyle) {
		super(context, attrs, defStyle);

		// Load several custom attributes for the view
		if (attrs != null) {
			// Attributes are read by position, so indexes 0 to 6 must follow the order of entries
			// in the verticalpagerindicator styleable. getDimension returns pixels, and the
			// defaults used for absent attributes are raw pixel values.
			final TypedArray typedArray = getContext().obtainStyledAttributes(
					attrs, R.styleable.verticalpagerindicator);

			// Getting parameters from layout xml files, by styleable index
			mRadius = typedArray.getDimension(0, DEFAULTRADIUS);

			mCurrentPage = typedArray.getInt(1, DEFAULTCURRENTPAGE);

			mCount = typedArray.getInt(2, DEFAULTPAGECOUNT);

			mHorizontalPadding = typedArray.getDimension(3,
					DEFAULTHORIZONTALPADDING);

			mCentered = typedArray.getBoolean(4, DEFAULTCENTERED);

			mColor = typedArray.getColor(5, DEFAULTCOLOR);

			mItemAlpha = typedArray.getInt(6, DEFAULTALPHA);

			typedArray.recycle();
		}

		// setColor() and setItemAlpha() apply later changes to these paints.
		mPaintFill = new Paint();
		mPaintFill.setColor(mColor);
		mPaintFill.setStyle(Style.FILL);
		mPaintFill.setAntiAlias(true);

		mPaintFillAlpha = new Paint();
		mPaintFillAlpha.setColor(mColor);
		mPaintFillAlpha.setStyle(Style.FILL);
		// setAlpha takes 0 to 255, so the default 50 draws inactive circles at about a fifth of
		// full opacity.
		mPaintFillAlpha.setAlpha(mItemAlpha);
		mPaintFillAlpha.setAntiAlias(true);
	}

	public int getItemAlpha() {
		return mItemAlpha;
	}

	public void setItemAlpha(int itemAlpha) {
		mItemAlpha = itemAlpha;
		mPaintFillAlpha.setAlpha(mItemAlpha);
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		mPaintFill.setColor(mColor);
		// setColor also sets alpha, so the item alpha is applied again
		mPaintFillAlpha.setColor(mColor);
		mPaintFillAlpha.setAlpha(mItemAlpha);
		invalidate();
	}

	public float getHorizontalPadding() {
		return mHorizontalPadding;
	}

	public void setHorizontalPadding(int horizontalPadding) {
		mHorizontalPadding = horizontalPadding;
		invalidate();
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}

	public boolean isCentered() {
		return mCentered;
	}

	public void setCentered(boolean centered) {
		mCentered = centered;
		invalidate();
	}

	public float getRadius() {
		return mRadius;
	}

	public void setRadius(int radius) {
		mRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Starting at mRadius puts the first circle flush with the left edge, and when not
		// centered dY = mRadius puts the row flush with the top.
		float dX = mRadius;
		float dY = mRadius;

		if (mCentered) {
			final int measuredHeight = getMeasuredHeight();
			// The row's centres sit mLayoutVerticalPadding (60) pixels above the measured bottom,
			// for example at y 140 in a view 200 pixels tall.
			dY = measuredHeight - mLayoutVerticalPadding;
		}

		for (int i = 0; i < mCount; i++) {
			if (i == mCurrentPage) {
				canvas.drawCircle(dX, dY, mRadius, mPaintFill);
			} else {
				canvas.drawCircle(dX, dY, mRadius, mPaintFillAlpha);
			}
			// Each step advances one diameter plus the padding, so with radius 4 and padding 2 the
			// centres fall at 4, 14, 24 and so on.
			dX += mRadius * 2 + mHorizontalPadding;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width ignores widthMeasureSpec and fits the circles exactly: seven circles of radius
		// 4 with padding 2 give 7*8 + 6*2 = 68, which matches the last circle's right edge at 64 +
		// 4.
		final int width = (int) (mCount * (mRadius * 2)
				+ (mCount - 1) * mHorizontalPadding);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
