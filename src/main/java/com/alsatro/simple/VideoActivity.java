package com.alsatro.simple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class VideoActivity extends Activity implements
		BorderLessProgressCancelListener {
	public static final String PARAM_ARTICLE_HEADLINE = "article_headline";
	private static final String PARAM_DATA_SRC = "data-src";
	private static final String PARAM_DATA_CAPTION_URL = "data-caption-url";

	private final static String TAG = "VideoActivity";

	private String mDataSrc = "";
	private String mDataCaptionUrl = "";
	private String mArticleHeadline = "";
	private VideoView mVideo;

	private BorderLessProgress mProgressDialog;

	// Whether the activity is currently visible
	private boolean mIsVisible;

	private boolean mVideoPlaying = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		// The spinner shows before loading starts. It closes once playback actually moves, or when
		// the user cancels.
		showProgress(getString(R.string.load_video));

		// Fetch the parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras the source stays empty.
			mDataSrc = extras.getString(PARAM_DATA_SRC);
			mDataCaptionUrl = extras.getString(PARAM_DATA_CAPTION_URL);
			mArticleHeadline = extras.getString(PARAM_ARTICLE_HEADLINE);
		}

		mVideo = (VideoView) findViewById(R.id.ajamvideoview);

		// Set the mediacontroller
		mVideo.setMediaController(new MediaController(this));

		// Set the video address
		mVideo.setVideoURI(Uri.parse(mDataSrc));
		mVideo.requestFocus();
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Runs once the stream is ready. Captions need API 19 for addSubtitleSource and are
			// fetched off the main thread.
			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp) {
				// As an extra then if there are caption, load them to the
				// player
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& mDataCaptionUrl != null
						&& !mDataCaptionUrl
								.isEmpty()) {
					new LoadCaptions().execute(mDataCaptionUrl);
				}

				// And set the new video playing
				mp.start();

				// This will keep track of the video and close the spinner when
				// it really starts to play
				final Handler handler = new Handler();
				// Polls every 200 ms. The spinner closes when the position differs from the last
				// reading or playback is not running.
				Runnable videoPositionThread = new Runnable() {
					// Starts at 0, so a video already past its start closes the spinner on the
					// first check.
					int previousPosition = 0;

					@Override
					public void run() {
						try {

							int currentPosition = mVideo
									.getCurrentPosition();

							// While the position has not moved yet and the
							// video is playing, check again after 200 ms
							if (previousPosition == currentPosition
									&& mVideo.isPlaying()) {
								previousPosition = currentPosition;
								handler.postDelayed(this, 200);
							} else {
								// Otherwise close the spinner dialog
								closeProgress();
							}
						} catch (IllegalArgumentException e) {
							Log.e(TAG, Log.getStackTraceString(e));
						}
					}
				};
				// A delay of 0 runs the first check after onPrepared returns.
				handler.postDelayed(videoPositionThread, 0);
			}
		});

		mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Log.d(TAG, "OnError Error code: " + what + " Extra code: "
						+ extra);
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
					if (extra == MediaPlayer.MEDIA_ERROR_IO) {
						Log.d(TAG,
								"OnError, OFFLINE or video not available somehow from given URL");
					}
				}
				// Returning false lets VideoView apply its default error handling.
				return false;
			}

		});

		// Finishes only while visible, so a video ending in the background does not close the
		// activity.
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When the video playing has been completed, navigate away from
				// the fullscreen video view
				if (mIsVisible && !isFinishing()) {
					onBackPressed();
				}
			}

		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records whether playback was running, so regaining window focus resumes only what this
		// pause stopped.
		mVideoPlaying = mVideo.isPlaying();
		if (mVideoPlaying) {
			mVideo.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsVisible = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsVisible = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mVideoPlaying) {
			mVideo.start();
			mVideoPlaying = false;
		}
	}

	/**
	 * Show progress dialog with given text message
	 * 
	 * @param message
	 */
	private void showProgress(String message) {
		// Check here if progress is showing and just update the message
		// otherwise start showing the dialog
		if (mProgressDialog != null) {
			mProgressDialog.updateMessage(message);
		} else {
			// Passing this as the listener routes a user cancel to progressCancelledByUser().
			mProgressDialog = BorderLessProgress.show(this, message, this);
		}
	}

	/**
	 * Close progress dialog
	 */
	private void closeProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void progressCancelledByUser() {
		closeProgress();
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back always finishes the activity directly.
		finish();
	}

	@SuppressLint("NewApi")
	public void setSubtitlesToPlayer(InputStream inputStream) {
		// A null stream means the caption download failed, and nothing is added.
		if (inputStream != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Captions are read as WebVTT tagged as English.
			mVideo.addSubtitleSource(
					inputStream,
					MediaFormat.createSubtitleFormat("text/vtt",
							Locale.ENGLISH.getLanguage()));
		}
	}

	private class LoadCaptions extends AsyncTask<String, Void, InputStream> {

		@Override
		protected InputStream doInBackground(String... params) {
			InputStream captionsStream = null;
			String urlString = params[0];

			// Check that the url is OK
			if (urlString != null && !urlString.isEmpty()) {
				try {
					// Any failure, network or malformed URL, yields null, so the video plays
					// without captions.
					captionsStream = new URL(urlString).openStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return captionsStream;
		}

		@Override
		protected void onPostExecute(InputStream result) {
			setSubtitlesToPlayer(result);
		}
	}

}
