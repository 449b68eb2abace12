/*
 * Runs a bound Android service that reads cached articles aloud with text-to-speech, and plays a
 * bundled jingle before the first reading. Clients reach it only through Messenger messages
 * handled by IncomingHandler: registration gets a status reply, MSG_PLAY_TTS_QUEUE loads an
 * article by id and hands its title, authors and body to TTSPlayer, and pause, resume and stop act
 * on that player. Progress goes back through sendToClients, with the utterance listeners counting
 * mQueuedTextCount down and reporting completion at zero. Audio focus losses reuse the handler's
 * pause and stop code through internalPause and internalStop. When a client unregisters, it can
 * ask for an ongoing notification in its place.
 */
package com.alsatro.simple;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsatro.simple.cache.ArticleAuthorsDataSource;
import com.alsatro.simple.cache.ArticleBaseDataSource;
import com.alsatro.simple.cache.ArticleDetailsDataSource;
import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.cache.AuthorV2;
import com.alsatro.simple.cache.StoryData;
import com.alsatro.simple.utils.GATrackerUtils;

import java.util.ArrayList;
import java.util.List;

public class StreamAudio extends Service {

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	private final Messenger messenger;

	/**
	 * Keeps track of all current registered clients.
	 */
	private final List<Messenger> mClients;

	private static final String TAG = "StreamAudio";

	/**
	 * Various different commands we can send to the service
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SEEK = 4;

	/**
	 * IncomingHandler acts only on codes 1, 2, 4, 8, 9, 11 and 19; any other code a client sends
	 * is logged and passed to the base Handler.
	 */
	public static final int MSG_AUDIO_READY = 5;
	public static final int MSG_COMPLETE = 6;
	public static final int MSG_STATUS_POSITION = 7;
	public static final int MSG_PAUSE = 8;
	public static final int MSG_RESUME = 9;
	public static final int MSG_STATUS_PLAYING = 10;
	public static final int MSG_STOP = 11;

	public static final int MSG_STATUS_QUEUE_NEXT = 14;
	public static final int MSG_STATUS_QUEUE_DONE = 15;
	public static final int MSG_STATUS_CURRENT = 16;
	public static final int MSG_STATUS_ERROR = 17;

	public static final int MSG_PLAY_TTS_QUEUE = 19;
	public static final int MSG_TTS_COMPLETE = 20;
	public static final int MSG_TTS_READY = 21;

	public static final int MSG_STATUS_QUEUE_TTS_NEXT = 22;

	/**
	 * Various different types of data we can send or recieve from the service
	 */
	public static final String PARAM_NO_DETAILS = "PARAM_NO_DETAILS";
	/**
	 * Read from MSG_UNREGISTER_CLIENT data; the notification is posted only when this is true.
	 */
	public static final String PARAM_SHOWNOTIFICATION = "PARAM_SHOWNOTIFICATION";
	/**
	 * Seek target in milliseconds, passed straight to MediaPlayer.seekTo by MSG_SEEK.
	 */
	public static final String PARAM_POSITION = "PARAM_POSITION";
	public static final String PARAM_DURATION = "PARAM_DURATION";
	public static final String PARAM_STATUS = "PARAM_STATUS";
	public static final String PARAM_IDS = "PARAM_IDS";
	public static final String PARAM_ARTICLEID = "PARAM_ARTICLEID";

	/**
	 * Static, so one player reference is shared by every instance of the service; onDestroy
	 * releases it and sets it to null, and playJingle may swap in a new player.
	 */
	private static MediaPlayer mMediaPlayer = null;
	private TTSPlayer mTtsPlayer;

	private NotificationManager mNotificationManager;
	/**
	 * Lets queueTtsPlayNext refresh the notification's title when a new article starts while the
	 * notification is up.
	 */
	private boolean mNotificationShowing;
	private static final int PLAYNOTIFICATION = 1;

	private ArticleV2 mCurrentArticleV2;
	private String mCurrentArticleId;

	private AudioManager mAudioManager;
	/**
	 * True once media has been prepared or article text has been handed to TTS; while false,
	 * sendCurrentState reports a blank status.
	 */
	private boolean mIsPrepared;
	private boolean mHasPlayedJingle = false;
	/**
	 * Set on unregister; the next sendCurrentState counts a TTS player that is not stopped as
	 * playing, then clears it.
	 */
	private boolean mUnregistered = false;

	/**
	 * mQueuingTts and mWasPlaying must both be true for the utterance listeners to count down and
	 * report completion.
	 */
	private boolean mQueuingTts;
	private int mQueueTtsPosition;
	private String mTtsQueueIds;
	private boolean mWasPlaying = false;
	/**
	 * Utterances still expected for the current article; completion is reported when this reaches
	 * zero.
	 */
	private int mQueuedTextCount = 0;

	private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
					Log.d(TAG,"MSG_REGISTER_CLIENT");

                    // The reply Messenger is stored as given, so a client that registers twice is
                    // listed twice and gets every broadcast twice.
                    mClients.add(msg.replyTo);

					// Clear the notification showing as a client app is registering
					mNotificationManager.cancel(PLAYNOTIFICATION);
					mNotificationShowing = false;
					// The status reply goes only to the new client, not to every registered one.
					sendCurrentState(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
					Log.d(TAG,"MSG_UNREGISTER_CLIENT");

					// A missing key reads as false, so no notification is posted unless the client
					// asks for it.
					boolean showNotification = msg.getData().getBoolean(PARAM_SHOWNOTIFICATION);
                    mClients.remove(msg.replyTo);
					if(showNotification) {
						notifyPlaying();
					}
					mUnregistered = true;
                    break;
                case MSG_SEEK:
					Log.d(TAG,"MSG_SEEK");
					Bundle data = msg.getData();
                    // Acts on the MediaPlayer only, not on TTSPlayer.
                    mMediaPlayer.seekTo(data.getInt(PARAM_POSITION));
					mWasPlaying = true;
                    break;
				case MSG_STOP:
					Log.d(TAG,"MSG_STOP");
					// Cleared before stopping, so utterance callbacks that follow neither lower
					// the count nor report completion.
					mWasPlaying = false;
					mTtsPlayer.stop();
					mQueuedTextCount = 0;
					// With this false and the article cleared, a client that registers afterwards
					// receives the not-prepared status.
					mIsPrepared = false;
					clearQueue();
					break;
				case MSG_PAUSE:
					Log.d(TAG,"MSG_PAUSE");
					mWasPlaying = false;
					// The remaining utterance count is passed to the player; the field keeps its
					// value across the pause.
					mTtsPlayer.pause(mQueuedTextCount);
					sendPlayStatus();
					break;
				case MSG_RESUME:
					Log.d(TAG,"MSG_RESUME");
					// Resumes through TTSPlayer.speakText rather than the service's speakText, so
					// the article is not reloaded; focus is requested again because a transient
					// focus loss pauses playback through this same handler.
					mTtsPlayer.speakText();
					mWasPlaying = true;
					setAudioFocusListener();
					sendPlayStatus();
					break;
				case MSG_PLAY_TTS_QUEUE:
					Log.d(TAG,"MSG_PLAY_TTS_QUEUE");
					Bundle extras = msg.getData();
					mTtsQueueIds = extras.getString(PARAM_IDS);
					mQueuingTts = true;
					mQueueTtsPosition = -1;
					mWasPlaying = true;
					// Loads the article named by PARAM_IDS and starts reading it.
					queueTtsPlayNext();
					break;
                default:
					Log.d(TAG,"default");
                    super.handleMessage(msg);
            }
        }
    }

	private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// A transient loss pauses; a full loss also pauses while a TTS player exists and stops
			// only without one. Regaining focus does nothing here, since playback resumes only on
			// MSG_RESUME.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if(mTtsPlayer != null) {
					internalPause();
				} else if(mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if(mTtsPlayer != null) {
					internalPause();
				} else if(mMediaPlayer != null) {
					internalStop();
				}
			}
		}
	};

	private final MediaPlayer.OnCompletionListener mOnMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Reports the end of MediaPlayer audio; playJingle sets its own completion listener in
			// place of this one.
			final Message msg= AudioMessageBuilder.complete(messenger);
			sendToClients(msg);
		}
	};

	private final MediaPlayer.OnPreparedListener mOnMediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			mIsPrepared = true;
			// Playback starts only if focus is granted, but clients are told the audio is ready,
			// with its duration, either way.
			int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mediaPlayer.start();
			}
			// Tell clients the audio is ready
			final Message msg= AudioMessageBuilder.audioReady(messenger, mMediaPlayer.getDuration());
			sendToClients(msg);
		}
	};

	/**
	 * Constructor
	 */
	public StreamAudio() {
		// The Handler binds to the constructing thread's Looper, which for a service is the main
		// thread, so all client messages are handled there.
		messenger = new Messenger(new IncomingHandler());
		mClients = new ArrayList<Messenger>();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Every binding client gets the same Messenger and so the same IncomingHandler.
		return messenger.getBinder();

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// START_STICKY asks the system to recreate the service if it is killed; start intents
		// carry no commands here.
		return START_STICKY;
	}

	/**
	 * Object representing the audio player has been initialized, and the the AudioManager and Audio Focus is setup.
	 *
	 * Note: TTS needs to deal with deprecation issues before API 15 (Android ICS 4)
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * Setup TTS Engine
		 */
		mTtsPlayer = new TTSPlayer(this);
		// UtteranceProgressListener exists from API 15; older releases use the deprecated
		// completion listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setTtsListener();
		} else {
			setTtsDeprecationListener();
		}

		/**
		 * Setup MediaPlayer
		 */
		mMediaPlayer = new MediaPlayer();
		// Holds a partial wake lock while the player plays, so the CPU keeps running with the
		// screen off.
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		/**
		 * Setup Callbacks
		 */
		mMediaPlayer.setOnCompletionListener(mOnMediaPlayerCompletionListener);
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						Log.e(TAG, "unknown media playback error");
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						Log.e(TAG, "server connection died");
					default:
						Log.e(TAG, "generic audio playback error");
						break;
				}
				switch (extra) {
					case MediaPlayer.MEDIA_ERROR_IO:
						Log.e(TAG, "IO media error");
						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						Log.e(TAG, "media error, malformed");
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						Log.e(TAG, "media timeout error");
						break;
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						Log.e(TAG, "unsupported media content");
						break;
					default:
						Log.e(TAG, "unknown playback error extra: " + extra);
						break;
				}
				// Reset puts the player back in its idle state, and returning true marks the error
				// handled, so the completion listener is not called.
				mediaPlayer.reset();
				final Message msg= AudioMessageBuilder.statusError(messenger, false);
				sendToClients(msg);
				return true;
			}
		});
		mMediaPlayer.setOnPreparedListener(mOnMediaPlayerPreparedListener);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Focus is requested once at creation and again before each reading.
		setAudioFocusListener();
	}

	/**
	 * Deal with older deprecated methods of the TTS Engine
	 */
	private void setTtsDeprecationListener() {
		mTtsPlayer.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				// Each finished utterance lowers the count, never below zero, and completion is
				// sent when it reaches zero; onDone in setTtsListener follows the same rule.
				if (mQueuingTts && mWasPlaying) {
					if (mQueuedTextCount > 0) {
						mQueuedTextCount--;
					}
					if (mQueuedTextCount == 0) {
						final Message msg = AudioMessageBuilder.ttsComplete(messenger);
						sendToClients(msg);
					}
				}
			}
		});
	}

	/**
	 * Setup TTS engine to run on API 15 and newer
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void setTtsListener() {
		UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {

			}

			@Override
			public void onError(String utteranceId) {
				Log.e(TAG, "onError: " + utteranceId);

				// A failed utterance reports an error but does not lower the count, so no
				// completion follows from it.
				final Message msg = AudioMessageBuilder.statusError(messenger, false);
				sendToClients(msg);
			}

			@Override
			public void onDone(String utteranceId) {
				Log.d(TAG, "onDone: " + utteranceId);
				Log.d(TAG, "onDone mQueuingTts: " + mQueuingTts);
				Log.d(TAG, "onDone mWasPlaying: " + mWasPlaying);

				if (mQueuingTts && mWasPlaying) {
					if(mQueuedTextCount > 0) {
						mQueuedTextCount--;
					}
					if (mQueuedTextCount == 0) {
						final Message msg = AudioMessageBuilder.ttsComplete(messenger);
						sendToClients(msg);

					}
				}
			}
		};

		mTtsPlayer.setUtteranceProgressListener(utteranceProgressListener);
	}

	/**
	 * Utility function for sending a message to all registered clients.
	 */
	private void sendToClients(final Message msg) {
		// Each client gets its own copy of the Message, as a Message can be queued only once. A
		// client whose send fails is logged and stays in the list.
		for (Messenger client : mClients) {
			try {
				client.send(Message.obtain(msg));
			} catch (final RemoteException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// stop() is called only while playing, and release() frees the player in any state; the
		// static reference is nulled so it does not outlive the service.
		mNotificationManager.cancel(PLAYNOTIFICATION);
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		mMediaPlayer = null;
		mTtsPlayer.stop();
		mTtsPlayer.shutDown();
		mTtsPlayer = null;
		mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
		super.onDestroy();
	}

	/**
	 * Play the jingle audio prior to playing TTS.
	 */
	private void playJingle(MediaPlayer.OnCompletionListener onCompletionListener) {
		Log.d(TAG, "playJingle");


		try {
			// A player that is still playing is replaced by a new one rather than reused.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
			}

			// With no prepared listener, start() follows the synchronous prepare() directly; the
			// given completion listener replaces the service's own one on this player.
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnCompletionListener(onCompletionListener);

			// The asset's offset and length are needed because the jingle is read from inside the
			// APK; the descriptor can be closed once the data source is set.
			final AssetFileDescriptor afd = getAssets().openFd("audio/ajam_jingle.mp3");
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.prepare();
			mMediaPlayer.setVolume(1f, 1f);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		} catch (Exception e) {
			// On any exception the jingle's completion listener never runs, so this call does not
			// start reading.
			Log.e(e.getLocalizedMessage(), "Exception in playJingle");
		}
	}

	/**
	 * Grab Audio Focus
	 */
	private void setAudioFocusListener() {
		// A refused request is only logged; callers play regardless.
		int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d(TAG, "AudioManager focus listening error, request not granted");
		}
	}

	/**
	 * Plays the TTS Engine, play Jingle only once
	 */
	private void internalTtsPlay() {
		final Context context = getApplicationContext();
		// The persisted preference, not this field, decides whether the jingle plays, so
		// clearQueue resetting the field does not bring the jingle back.
		mHasPlayedJingle = PreferenceHelper.getHasplayedJingle(context);
		setAudioFocusListener();

		if (mHasPlayedJingle) {
			speakText();
		} else {
			playJingle(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.reset();
					speakText();
					// Set only after the jingle finishes, so a jingle that never completes is
					// tried again on the next reading.
					PreferenceHelper.setHasplayedJingle(getApplicationContext(), true);
				}
			});
		}
	}

	private void speakText() {
		// With no article loaded, nothing is spoken and neither ready nor error is sent.
		if (mCurrentArticleV2 != null) {
			final ArticleDetailsDataSource dataSource = new ArticleDetailsDataSource(getApplicationContext());
			final StoryData storyData = dataSource.get(mCurrentArticleV2.getArticleId());

			final ArticleAuthorsDataSource authorDataSource = new ArticleAuthorsDataSource(getApplicationContext());
			final List<AuthorV2> authors = authorDataSource.getByArticleId(mCurrentArticleV2.getArticleId());
			// Named authors are joined as "By Ann and Bob", and authors with null or empty names
			// are skipped; with no authors the string stays empty.
			String by = "";
			if (authors != null) {
				for (int i = 0; i < authors.size(); i++) {
					AuthorV2 author = authors.get(i);
					if (author.getName() != null && !author.getName().isEmpty()) {
						if (i == 0) {
							by += "By " + author.getName();
						} else {
							by += " and " + author.getName();
						}
					}

				}
			}
			if (storyData != null && storyData.getHtmlBody() != null && !storyData.getHtmlBody().isEmpty()) {

				// For title "Budget" and authors Ann and Bob, the text is "Budget. By Ann and Bob.
				// " followed by the body exactly as stored.
				final String msg = mCurrentArticleV2.getTitle() + ". " + by + ". " + storyData.getHtmlBody();

				mIsPrepared = true;
				// Clients are told TTS is ready before speaking starts.
				final Message ttsMsg = AudioMessageBuilder.ttsReady(messenger);
				sendToClients(ttsMsg);

				if (mTtsPlayer != null) {
					mTtsPlayer.setText(msg);
					mTtsPlayer.speakText();
					// Read after the text is queued; the utterance listeners count this value down
					// to zero.
					mQueuedTextCount = mTtsPlayer.getQueuedTextCount();
				}

			} else {
				// A missing or empty body sends an error with the flag set to true, while media
				// and utterance errors pass false.
				final Message errorMessage = AudioMessageBuilder.statusError(messenger, true);
				sendToClients(errorMessage);
			}
		}
	}

	/**
	 * Shows an ongoing notification for the current article
	 */
	private void notifyPlaying() {
		// Posts nothing without a current article.
		if (mCurrentArticleV2 != null) {
			final String title = getString(R.string.app_name);
			// Build the notification msg.
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(mCurrentArticleV2.getTitle())
					.setOngoing(true);

			final Intent resultIntent = new Intent(this, MainActivity.class);
			// Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses the
			// PendingIntent for request code 0 and updates it.
			final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_PACKAGE);
			notificationBuilder.setContentIntent(resultPendingIntent);

			// The fixed id means a new post replaces the old one, and cancel(PLAYNOTIFICATION)
			// removes it.
			mNotificationManager.notify(PLAYNOTIFICATION, notificationBuilder.build());
			mNotificationShowing = true;
		}
	}

	/**
	 * Sends whether the TTS player is playing to all clients
	 */
	private void sendPlayStatus() {
		// Playing is reported as the negation of isStopped, not as isPlaying.
		Message msg = AudioMessageBuilder.statusPlaying(messenger, !mTtsPlayer.isStopped());
		sendToClients(msg);
	}

	private void internalPause() {
		// Runs the MSG_PAUSE branch directly on the calling thread instead of sending it through
		// the Messenger, so no replyTo or data is needed.
		final IncomingHandler handler = new IncomingHandler();
		final Message msg = Message.obtain(null, MSG_PAUSE);
		handler.handleMessage(msg);
	}

	private void internalStop() {
		final IncomingHandler handler = new IncomingHandler();
		// Same as internalPause, but for the MSG_STOP branch, which also clears the queue.
		final Message msg = Message.obtain(null, MSG_STOP);
		handler.handleMessage(msg);
	}

	/**
	 * Plays the next TTS queued up
	 *
	 * @return always true
	 */
	private boolean queueTtsPlayNext() {
		Log.i(TAG, "----------  queueTtsPlayNext: " + mQueueTtsPosition);
		ArticleBaseDataSource dsV2 = new ArticleBaseDataSource(getApplicationContext());

		// The whole PARAM_IDS string is taken as a single article id.
		mCurrentArticleId = mTtsQueueIds;
		if (dsV2.getCount() > 0) {
			// Integer.parseInt throws NumberFormatException on a non-numeric id; when the cache is
			// empty, the previous article stays current.
			mCurrentArticleV2 = dsV2.get(Integer.parseInt(mCurrentArticleId));
		}

		if (mNotificationShowing) {
			notifyPlaying();
		}

		// If no article is loaded, this still requests focus and may play the jingle, but
		// speakText then sends nothing.
		internalTtsPlay();

		// MainActivity's static state is set to AudioResumed only while that activity is not
		// visible.
		if (!MainActivity.isVisible) {
			MainActivity.currentState = MainActivity.States.AudioResumed;
		}
		boolean shouldSetupNext = true;

		if (mCurrentArticleV2 != null && mCurrentArticleV2.getTitle() != null) {
			// Logs an analytics event with the article title and the label "tts".
			GATrackerUtils.trackEvent(getApplicationContext(), mCurrentArticleV2.getTitle(), "tts");
		}

		return shouldSetupNext;
	}


	private void clearQueue() {
		// Drops the current article and countdown; mQueuingTts keeps its value.
		mCurrentArticleId = null;
		mCurrentArticleV2 = null;
		mHasPlayedJingle = false;
		mQueuedTextCount = 0;
	}

	/**
	 * Sends details of what is currently playing to a client
	 *
	 * @param client Connected client
	 */
	private void sendCurrentState(Messenger client) {
		Log.d(TAG, "sendCurrentState:");
		Log.d(TAG, "mIsPrepared:" + mIsPrepared);
		Log.d(TAG, "mUnregistered:" + mUnregistered);
		Log.d(TAG, "mWasPlaying:" + mWasPlaying);
		Log.d(TAG, "mTtsPlayer.isPlaying():" + mTtsPlayer.isPlaying());

		Message msg;
		if (!mIsPrepared) {
			// Before anything is prepared, the client gets not playing, no id, and zero for
			// position and duration.
			msg = AudioMessageBuilder.statusCurrent(messenger, false, null, 0, 0);
		} else {
			boolean isPlaying = false;
			// Counts as playing if either player is playing, or if a client unregistered earlier
			// and TTS has not been stopped.
			if ((mUnregistered && !mTtsPlayer.isStopped()) || mTtsPlayer.isPlaying() || mMediaPlayer.isPlaying()) {
				// Tells whether the player is actually playing.
				isPlaying = true;
			}
			// Cleared here, so only the first registration after an unregister gets that
			// allowance.
			mUnregistered = false;
			// Position and duration are sent as -1 once prepared.
			msg = AudioMessageBuilder.statusCurrent(messenger, isPlaying, mCurrentArticleId, -1, -1);
		}
		try {
			// Sent only to this client; a failed send is logged and the client stays registered.
			client.send(msg);
		} catch (final RemoteException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
}
