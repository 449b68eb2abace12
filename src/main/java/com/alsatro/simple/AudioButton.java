/*
 * Image button that shows one of six audio states by swapping its icon and background drawables.
 * Callers pass an AudioState to changeButtonDrawables. The four AUDIO states set both the icon and
 * a round or full background. PAUSE_ON and PAUSE_OFF change only the icon, leaving whichever
 * background was set last.
 */
package com.alsatro.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AudioButton extends ImageButton {

	public enum AudioState {
		AUDIO_ON, AUDIO_OFF, AUDIO_ON_PAUSE_OFF, AUDIO_OFF_PAUSE_ON, PAUSE_ON, PAUSE_OFF;
	}

	/**
	 * Kept from the constructor so changeButtonDrawables can look up drawables.
	 */
	private Context mContext;

	public AudioButton(Context context) {
		super(context);
		this.mContext = context;
	}

	public AudioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * Passing null throws NullPointerException, as any switch on a null enum does.
	 */
	public void changeButtonDrawables(AudioState state) {
		switch (state) {
		case AUDIO_ON:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.audio_on));
			setBackground(mContext.getResources().getDrawable(
					R.drawable.audio_background_round));
			break;
		case AUDIO_OFF:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.audio_off));
			setBackground(mContext.getResources().getDrawable(
					R.drawable.audio_background_round));
			break;
		case AUDIO_ON_PAUSE_OFF:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.audio_on));
			setBackground(mContext.getResources().getDrawable(
					R.drawable.audio_background_full));
			break;
		case AUDIO_OFF_PAUSE_ON:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.audio_off));
			setBackground(mContext.getResources().getDrawable(
					R.drawable.audio_background_full));
			break;
		case PAUSE_OFF:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.pause_off));
			break;
		case PAUSE_ON:
			setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.pause_on));
			break;
		}
	}
}
