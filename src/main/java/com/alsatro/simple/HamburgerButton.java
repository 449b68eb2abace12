/*
 * Draws a three-line menu icon on a button and morphs it into an arrow and back.
 * showArrowAnimation and showHamburgerAnimation each start a 400 ms half-turn rotation of the
 * whole view. Each then posts a Runnable that steps the shared offsets mStartX, mStartY and mEndY
 * every ANIMATION_DURATION ms, calling invalidate so onDraw redraws the first and third lines.
 * mIsShowingArrow makes a repeated call in the same direction do nothing. Each direction removes
 * the other's pending Runnable, so the two don't both step the offsets.
 */
package com.alsatro.simple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;

public class HamburgerButton extends Button {
	
	private static final float MOVE_START_X = 1.9f;
	private static final float MOVE_START_Y = 0.5f;
	private static final float MOVE_END_Y = 1.15f;
	public static final int ANIMATION_DURATION = 40;
	/**
	 * Both morph Runnables post themselves here, so their ticks run on the thread that built the
	 * view.
	 */
	private Handler mHandler = new Handler();
	
	private Paint mLinesPaint;
	private float mDensityMultiplier;
	
	// horizontal margin of the lines
	private float mLeftMargin = 15f;
	
	// how much to move the start of first and third line horizontally
	private float mStartX;
	
	// how much to move the start of first and third line vertically
	private float mStartY;
	
	// how much to move the end of first and third line
	private float mEndY;
	
	/**
	 * Vertical gap between the middle line and each outer line, 7.5 dp until init scales it to
	 * pixels.
	 */
	private float mMarginMultiplier = 7.5f;
	
	/**
	 * Arrow stop point for mEndY, 8 dp. At density 1, mEndY rises 1.15 per tick: 6.9 after six
	 * ticks, then 8.05 on the seventh, which is clamped back to 8.
	 */
	private static final float MOVE_ARROW_PIXELS = 4 * 2; 
	
	private boolean mIsShowingArrow;
	
	
	public HamburgerButton(Context context) {
		super(context);
		init();
	}
	
	public HamburgerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HamburgerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Turns the dp-valued fields into pixels; at density 2 the margin becomes 30 px and the
		// line gap 15 px.
		mDensityMultiplier = getContext().getResources().getDisplayMetrics().density;
		mLeftMargin *= mDensityMultiplier;
		mMarginMultiplier *= mDensityMultiplier;
		
		mLinesPaint = new Paint();
		mLinesPaint.setColor(Color.WHITE);
	    mLinesPaint.setAntiAlias(true);
	    mLinesPaint.setStrokeWidth(2.5f * mDensityMultiplier);
	    
	    // Removes the button background so only the painted lines show.
	    setBackgroundResource(0);
	}
	
	
	public void showArrowAnimation() {
		if(!mIsShowingArrow) {
			// Pivots on the view centre, and fill-after keeps the view turned 180° once the 400 ms
			// rotation ends.
			RotateAnimation anim = new RotateAnimation(0, 180, getWidth() / 2, getHeight() / 2);
			anim.setFillAfter(true);
			anim.setDuration(400);
	
			startAnimation(anim);
			
			mIsShowingArrow = true;
			mHandler.removeCallbacks(drawHamburgerAnimation);
			mHandler.postDelayed(drawArrowAnimation, ANIMATION_DURATION);
		}
	}
	
	public void showHamburgerAnimation() {
		
		if(mIsShowingArrow) {
			RotateAnimation anim = new RotateAnimation(180, 0, getWidth() / 2, getHeight() / 2);
			anim.setFillAfter(true);
			anim.setDuration(400);
	
			startAnimation(anim);
			
			mIsShowingArrow = false;
			mHandler.removeCallbacks(drawArrowAnimation);
			mHandler.postDelayed(drawHamburgerAnimation, ANIMATION_DURATION);
		}
		
	}
	
	
	//Show transition from hamburger to arrow
	private Runnable drawArrowAnimation = new Runnable() {

		@Override
		public void run() {
			
			mEndY += MOVE_END_Y * mDensityMultiplier;
			mStartX += MOVE_START_X * mDensityMultiplier;
			mStartY -= MOVE_START_Y * mDensityMultiplier;
			
			invalidate();
			
			// Keeps ticking until mEndY reaches the stop point; overshoot is clamped and redrawn,
			// and an exact hit simply stops.
			if(mEndY < MOVE_ARROW_PIXELS * mDensityMultiplier) {
				mHandler.postDelayed(this, ANIMATION_DURATION);
			}
			else if(mEndY > MOVE_ARROW_PIXELS * mDensityMultiplier){
				mEndY = MOVE_ARROW_PIXELS * mDensityMultiplier;
				invalidate();
			}
		}
		
		
	};
	
	//Show transition from arrow to hamburger
	private Runnable drawHamburgerAnimation = new Runnable() {

		@Override
		public void run() {
			
			mEndY -= MOVE_END_Y * mDensityMultiplier;
			mStartX -= MOVE_START_X * mDensityMultiplier;
			mStartY += MOVE_START_Y * mDensityMultiplier;
			
			invalidate();
			// Walks the offsets back by the same steps and stops once mEndY is no longer positive,
			// about seven ticks at density 1.
			if(mEndY > 0) {
				mHandler.postDelayed(this, ANIMATION_DURATION);
			}
		}
		
		
	};
	

	/**
	 * The middle line never moves. The outer lines sit one gap above and below it, with mStartY
	 * and mEndY applied with opposite signs. As mEndY grows, their right ends close on the middle
	 * line's right end and form an arrowhead.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		
		// draw first line
		canvas.drawLine(mLeftMargin + mStartX, getHeight() / 2 - mMarginMultiplier + mStartY, getWidth() - mLeftMargin, getHeight() / 2 - mMarginMultiplier + mEndY, mLinesPaint);
		
		// draw second line
		canvas.drawLine(mLeftMargin, getHeight() / 2, getWidth() - mLeftMargin, getHeight() / 2, mLinesPaint);

		// draw third line
		canvas.drawLine(mLeftMargin + mStartX, getHeight() - getHeight() / 2 + mMarginMultiplier - mStartY, getWidth() - mLeftMargin, getHeight() - getHeight() / 2 + mMarginMultiplier - mEndY, mLinesPaint);
	}

}
