package com.alsatro.simple;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles Text-to-speech processing for our articles
 *
 */

public class TTSPlayer {
	/**
	 * Long text is always split into exactly this many parts. pause() uses this count to work out
	 * where to resume.
	 */
	private static final int DIVIDED_TEXT_COUNT = 10;
	/**
	 * Text shorter than this many characters stays as one part.
	 */
	private static final int MIN_STRING_LENGTH = 500;
	private static final String TAG = "TTSPlayer";
	private static final String UTTERANCE_ID = "ALJAZEERA_UTTERANCE_ID";

	private TextToSpeech mTts;
	private List<String> mSpeakText = new ArrayList<String>();
	private boolean mStopped = false;
	private boolean mPaused = false;

	private int mQueuedTextCount = 0;
	private int mPauseLocation = 0;

	public TTSPlayer(Context context) {
		mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// mTts is checked because shutDown() may clear it before the engine reports back.
				// Language failures are only logged, and the engine stays in use.
				if (status != TextToSpeech.ERROR && mTts != null) {
					int result = mTts.setLanguage(Locale.US);
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						Log.e(TAG, "TTS language is not supported");
					}
				} else {
					Log.e(TAG, "Error in TTS initializing");
				}
			}
		});
	}

	/**
	 * Stop playing
	 * 
	 */
	public void stop() {
		Log.v(TAG, "stop");
		mStopped = true;
		mPaused = false;
		try {
			if (mTts != null && mTts.isSpeaking()) {
				mTts.stop();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error in TTS stop: " + e.toString());
		}
	}

	/**
	 * Pause playing
	 * 
	 */
	public void pause(int queuedSize) {
		// queuedSize is the number of parts still waiting. With 10 parts and 4 left, playback
		// resumes at part 6. divideString() only ever yields 1 or 10 parts, which this arithmetic
		// depends on.
		Log.v(TAG, "pause");
		stop();
		mPaused = true;
		mStopped = false;

		// Get the place where we stopped playing so we can continue there
		mPauseLocation = DIVIDED_TEXT_COUNT - queuedSize;
		// If there's only 1 item, make pause location 0
		if (mSpeakText.size() == 1) {
			mPauseLocation = 0;
		}
	}

	/**
	 * Shutdown TTSPlayer when the player will not be used
	 * 
	 */
	public void shutDown() {
		if (mTts != null) {
			try {
				mTts.stop();
				mTts.shutdown();
				mTts = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error in TTS shutDown: " + e.toString());
			}
		}
	}

	/**
	 * Check if the player is playing
	 * 
	 * @return true if playing false otherwise
	 */
	public boolean isPlaying() {
		boolean isSpeaking = false;
		if (mTts != null) {
			try {
				isSpeaking = mTts.isSpeaking();
				Log.v(TAG, "isSpeaking(): " + isSpeaking);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error in TTS isPlaying: " + e.toString());
			}
		}
		return isSpeaking;
	}

	/**
	 * True after either stop() or pause().
	 */
	public boolean isStopped() {
		return mStopped || mPaused;
	}

	/**
	 * Set the text that we want the player to play
	 */
	public void setText(String text) {
		String modifiedText = cleanTextFromHTML(text);
		mSpeakText = divideString(modifiedText);
		mPaused = false;
	}

	/**
	 * Make the player speak the text we gave it then set its parameters for
	 * playing
	 */
	@SuppressWarnings("deprecation")
	public void speakText() {
		Log.v(TAG, "speakText()");

		// stop() clears mPaused, so a call made while still speaking restarts from the first part,
		// not the pause location.
		if (isPlaying()) {
			stop();
		}
		if (!mSpeakText.isEmpty()) {

			// This map provides the UTTERANCE_ID in case the UtteranceCompleted
			// listener is needed
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					UTTERANCE_ID);

			// Holds the total part count, even when resuming plays fewer.
			mQueuedTextCount = mSpeakText.size();
			// Speak each item in the mSpeakText
			// If it was paused, continue where it stopped last
			int start = mPaused ? mPauseLocation : 0;

			if (mTts != null) {
				try {
					// QUEUE_ADD plays the parts in order after anything already queued. All parts
					// share one utterance id, so a listener gets one callback per part and cannot
					// tell them apart.
					for (int i = start; i < mQueuedTextCount; i++) {

						// The overload taking an utterance id string exists from API 21. Older
						// versions pass the id through the params map.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							mTts.speak(mSpeakText.get(i),
									TextToSpeech.QUEUE_ADD, params);
						} else {
							mTts.speak(mSpeakText.get(i),
									TextToSpeech.QUEUE_ADD, null, UTTERANCE_ID);
						}

					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Error in TTS speakText: " + e.toString());
				}

			}
			mStopped = false;
			mPaused = false;
		}
	}

	public int getQueuedTextCount() {
		return mQueuedTextCount;
	}

	/**
	 * Set a OnUtteranceCompletedListener to the player
	 */
	public void setOnUtteranceCompletedListener(
			TextToSpeech.OnUtteranceCompletedListener l) {
		if (mTts != null) {
			int result = mTts.setOnUtteranceCompletedListener(l);
			if (result != TextToSpeech.SUCCESS) {
				Log.e(TAG, "ERROR IN LISTENER: "+result);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void setUtteranceProgressListener(UtteranceProgressListener l) {
		if (mTts != null) {
			int result = mTts.setOnUtteranceProgressListener(l);
			if (result != TextToSpeech.SUCCESS) {
				Log.e(TAG, "ERROR IN LISTENER: "+result);
			}
		}
	}

	/**
	 * Divides a long text into smaller parts, cut at spaces where possible
	 * 
	 * @param longText
	 * @return ArrayList containing the original text divided into smaller
	 *         strings
	 */
	private List<String> divideString(String longText) {
		List<String> dividedText = new ArrayList<String>();
		// The result has one part for short text, or DIVIDED_TEXT_COUNT parts otherwise: nine from
		// the loop plus the remainder.
		if (longText.length() < MIN_STRING_LENGTH) {
			dividedText.add(longText);
		} else {
			// For 1000 characters each slice is 100 characters long.
			int textPartLength = longText.length() / DIVIDED_TEXT_COUNT;
			int startIndex = 0;
			int stopIndex = DIVIDED_TEXT_COUNT - 1;
			for (int i = 0; i < stopIndex; i++) {
				String shortText = longText.substring(startIndex, startIndex
						+ textPartLength);
				// Handle those situations when the dividing is already correct
				if (shortText.endsWith(" ")) {
					dividedText.add(shortText);
					startIndex += textPartLength;
				}
				// Cut the string at the last space in the part
				else {
					int wordLocation = shortText.lastIndexOf(" ", startIndex
							+ textPartLength);
					// A slice with no space is kept whole, cutting mid-word.
					if (wordLocation == -1) {
						dividedText.add(shortText);
						startIndex += textPartLength;
					}
					if (wordLocation != -1) {
						shortText = longText.substring(startIndex, startIndex
								+ wordLocation);
						dividedText.add(shortText);
						startIndex += wordLocation;
					}
				}

			}
			// The tail takes the division remainder and any text left over from earlier cuts.
			dividedText.add(longText.substring(startIndex));
		}
		return dividedText;
	}

	/**
	 * Strips HTML formatting (for example &nbsp;) from the text so it can be
	 * played correctly.
	 */
	private String cleanTextFromHTML(String textToClean) {
		// Html.fromHtml drops tags and decodes entities such as &nbsp;.
		return Html.fromHtml(textToClean).toString();
	}

}
