/*
 * Builds the About screen: onCreateView inflates the layout, sets fonts and the version label, and
 * wires the social, privacy and web rows to launchInAppBrowser, which opens the in-app browser and
 * then swaps the transition animation. The logo also acts as a hidden switch. Touch-downs raise
 * mLastTapCount, and TapCounter zeroes it after a quiet spell. Enough rapid taps open
 * serverSelectionDialog. Picking a row stores its index in mServerSelection, and changeServer maps
 * it through getServerInt, saves it with PreferenceHelper and relaunches MainActivity only when it
 * differs from the saved value.
 */
package com.alsatro.simple;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;
import com.alsatro.simple.utils.GATrackerUtils;

public class AboutFragment extends Fragment {

	private static final String TAG = "AboutFragment";

	/**
	 * Bundle key for the flag that newInstance stores in the fragment's arguments.
	 */
	private static final String PARAMETER_DISABLEAUTOLOOKUP = "PARAMETER_DISABLEAUTOLOOKUP";

	private TextView mAboutText;
	private TextView mLinkToWeb;
	private TextView mCopyright;
	private TextView mAbout_twitter_text;
	private TextView mAbout_facebook_text;
	private TextView mAbout_google_plus_text;
	private TextView mPrivacypolicy;
	private TextView mVersionNumber;
	private ImageView mAjam_logo;
	private ScrollView mScrollView;
	private TextView mAcknowledgeInnerText;
	private LinearLayout mTwitterRow;
	private LinearLayout mFacebookRow;
	private LinearLayout mGooglePlusRow;
	private LinearLayout mPrivacyRow;

	/*
	 * Tapping the logo repeatedly in quick succession lets the user switch
	 * servers
	 */
	private static final int DEVELOPER_MODE_TAP_COUNT = 6;
	/**
	 * Count of touch-downs on the logo, from 0 up to DEVELOPER_MODE_TAP_COUNT; it drops back to 0
	 * when TapCounter finishes or when the dialog opens.
	 */
	private int mLastTapCount = 0;
	/**
	 * Index of the row picked in the server dialog (0, 1 or 2 in item order), read later by
	 * getServerInt and changeServer.
	 */
	private int mServerSelection = 0;
	private static final long TAP_MAX_DELAY = 500; /* ms */
	/**
	 * onTick is empty, so the only effect of this timer is onFinish, 500 ms after the latest
	 * restart.
	 */
	private TapCounter tapCounter = new TapCounter(TAP_MAX_DELAY, TAP_MAX_DELAY);

	// new instance of fragment
	public static AboutFragment newInstance() {
		// Default form, with the auto lookup flag set to false.
		return newInstance(false);
	}

	// New instance of fragment, can pass in parameters
	public static AboutFragment newInstance(Boolean disableAutoLookup) {
		AboutFragment fragment = new AboutFragment();

		Bundle args = new Bundle();

		// putBoolean takes a primitive, so a null disableAutoLookup would throw
		// NullPointerException when it is unboxed.
		args.putBoolean(PARAMETER_DISABLEAUTOLOOKUP, disableAutoLookup);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_settings_about,
				container, false);

		// Track with Google Analytics
		GATrackerUtils.trackScreen(this.getActivity().getApplicationContext(),
				"About");

		// Find Views
		mScrollView = (ScrollView) view.findViewById(R.id.scrollViewAbout);
		mAjam_logo = (ImageView) view.findViewById(R.id.imgView_ajam_logo);

		// Dev mode listner
		mAjam_logo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Every touch-down restarts the 500 ms countdown, so the count is only zeroed
					// after a pause of that length with no new press.
					tapCounter.resetCounter();
					// Trace: presses one to six raise the count from 0 to 6 and are consumed. A
					// seventh quick press finds 6, opens the dialog, resets the count and returns
					// false. Any other action also returns false.
					if (mLastTapCount < DEVELOPER_MODE_TAP_COUNT) {
						mLastTapCount++;
						ret = true;
						break;
					} else if (mLastTapCount == DEVELOPER_MODE_TAP_COUNT) {
						serverSelectionDialog();
						mLastTapCount = 0;
					}
				}
				return ret;
			}
		});

		// Row click listenrs
		mTwitterRow = (LinearLayout) view.findViewById(R.id.aboutTwitterRow);
		// The row listeners are fields built when the fragment is constructed, but their getString
		// calls only run on click, while the fragment is attached.
		mTwitterRow.setOnClickListener(twitterListener);

		mFacebookRow = (LinearLayout) view.findViewById(R.id.aboutFacebookRow);
		mFacebookRow.setOnClickListener(facebookListener);

		mGooglePlusRow = (LinearLayout) view
				.findViewById(R.id.aboutGooglePlusRow);
		mGooglePlusRow.setOnClickListener(googlePlusListener);

		mPrivacyRow = (LinearLayout) view.findViewById(R.id.aboutPrivacyRow);
		mPrivacyRow.setOnClickListener(privacyListener);

		mVersionNumber = (TextView) view.findViewById(R.id.versionNumber);
		mVersionNumber.setTypeface(FontHelper
				.Helvetica_Bold_Condensed(getActivity()));

		mAboutText = (TextView) view.findViewById(R.id.aboutText);
		mAboutText.setTypeface(FontHelper.Helvetica_Roman(getActivity()));

		mLinkToWeb = (TextView) view.findViewById(R.id.aboutText1);
		mLinkToWeb.setTypeface(FontHelper.Helvetica_Roman(getActivity()));
		// The string resource holds HTML markup, so it is parsed into styled text before it is
		// shown.
		mLinkToWeb.setText(Html
				.fromHtml(getString(R.string.about_find_us)));
		mLinkToWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title comes from resources, while the category and screen name are literals.
				launchInAppBrowser("http://america.alsatro.com/",
						getString(R.string.about_find_us_title),
								"Find us on the Web",
						"About");
			}
		});

		mCopyright = (TextView) view.findViewById(R.id.copyright);
		mCopyright.setTypeface(FontHelper.Helvetica_Roman(getActivity()));

		mAbout_twitter_text = (TextView) view
				.findViewById(R.id.aboutTwitterText);
		mAbout_twitter_text.setTypeface(FontHelper
				.Helvetica_Bold_Condensed(getActivity()));

		mAbout_facebook_text = (TextView) view
				.findViewById(R.id.aboutFacebookText);
		mAbout_facebook_text.setTypeface(FontHelper
				.Helvetica_Bold_Condensed(getActivity()));

		mAbout_google_plus_text = (TextView) view
				.findViewById(R.id.aboutGooglePlusText);
		mAbout_google_plus_text.setTypeface(FontHelper
				.Helvetica_Bold_Condensed(getActivity()));

		mPrivacypolicy = (TextView) view.findViewById(R.id.privacyPolicy);
		mPrivacypolicy.setTypeface(FontHelper
				.Helvetica_Bold_Condensed(getActivity()));

		// The label is the version string, a space, then the name returned by
		// CommonUtils.getVersionName.
		mVersionNumber.setText(getString(R.string.version) + " " + CommonUtils.getVersionName(getActivity()));
		return view;
	}

	// Click listerners open in app browser
	private final View.OnClickListener twitterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title and category both get the same resource text; the last argument passes
			// this screen's name to the browser helper.
			launchInAppBrowser(getString(R.string.ajam_twitter),
							getString(R.string.ajam_twitter_text),
									getString(R.string.ajam_twitter_text),
					"About");
		}

	};

	private final View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchInAppBrowser(getString(R.string.ajam_fb),
							getString(R.string.ajam_fb_text),
									getString(R.string.ajam_fb_text),
					"About");
		}
	};

	private final View.OnClickListener googlePlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchInAppBrowser(getString(R.string.ajam_google_plus),
							getString(R.string.ajam_google_plus_text),
									getString(R.string.ajam_google_plus_text),
					"About");
		}
	};

	private final View.OnClickListener privacyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchInAppBrowser(
					getString(R.string.ajam_privacy_policy_url),
							getString(R.string.ajam_privacy_policy_text),
									getString(R.string.ajam_privacy_policy_text),
					"About");
		}
	};

	// launch the browser
	private void launchInAppBrowser(String url, String title, String category,
			String screenName) {
		// overridePendingTransition only changes a transition that has already been requested, so
		// it runs after the browser is opened. Both calls need getActivity to be non-null, which
		// means the fragment must be attached.
		CommonUtils.openInAppBrowser(getActivity(), url, title, category,
				screenName);
		// Animate transition
		getActivity().overridePendingTransition(R.anim.slide_bottom_up,
				R.anim.hold);
	}

	// Set the scroller to the top
	public void setToTopScroll() {

		// Requires onCreateView to have run, since mScrollView is null before then; it only writes
		// when the view is not already at the top.
		if (mScrollView.getScrollY() != 0) {
			mScrollView.setScrollY(0);
		}
	}

	// Used to track taping on the logo image
	class TapCounter extends CountDownTimer {
		public TapCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Runs only when the countdown from the latest resetCounter expires without another
		 * restart.
		 */
		@Override
		public void onFinish() {
			// Finished, reset the tap count
			mLastTapCount = 0;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		public void resetCounter() {
			// Calling start() on a running CountDownTimer sets a new deadline a full 500 ms ahead.
			this.start();
		}
	}

	// Create and launch dialog that allows user to select server
	private void serverSelectionDialog() {
		// Create dialog
		CharSequence servers[] = new CharSequence[] {
				getResources().getString(R.string.dev_mode_switch_production),
				getResources().getString(R.string.dev_mode_switch_staging),
				getResources().getString(R.string.dev_mode_switch_demo) };

		AlertDialog.Builder srvAlertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		// The title is the heading text with the app's version code appended directly, with no
		// separator.
		srvAlertDialogBuilder.setTitle(getResources().getString(
				R.string.dev_mode_heading_switch_srv)
				+ CommonUtils.getVersionCode(getActivity()
						.getApplicationContext()));

		// which is the tapped row index (0, 1 or 2 in the order of servers). It must be stored
		// before changeServer runs, because changeServer reads mServerSelection instead of taking
		// a parameter.
		srvAlertDialogBuilder.setItems(servers,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mServerSelection = which;
						dialog.cancel();
						changeServer();
					}
				});

		AlertDialog srvAlertDialog = srvAlertDialogBuilder.create();
		srvAlertDialog.setCancelable(true);
		srvAlertDialog.show();
	}

	// Change the server, if needed
	private void changeServer() {
		Log.d(TAG, "changeServer old value: "
				+ PreferenceHelper.getPreferenceDevelopmentServer(getActivity()));
		Log.d(TAG, "changeServer new selection: " + getServerInt());

		// Picking the server that is already saved does nothing. Otherwise the preference is
		// written first, and then the same choice is sent as the DEV_OPT extra.
		if (PreferenceHelper.getPreferenceDevelopmentServer(getActivity()) != getServerInt()) {
			PreferenceHelper.setPreferenceDevelopmentServer(getActivity(), getServerInt());
			Intent i = new Intent(getActivity(), MainActivity.class);
			// Mirrors getServerInt, so the extra always carries the same code that was just saved.
			switch (mServerSelection) {
			case 1:
				i.putExtra(MainActivity.DEV_OPT, MainActivity.DEV_ON_STAGING);
				break;
			case 2:
				i.putExtra(MainActivity.DEV_OPT, MainActivity.DEV_ON_DEMO);
				break;
			case 0:
			default:
				i.putExtra(MainActivity.DEV_OPT, MainActivity.DEV_OFF);
				break;
			}
			startActivity(i);
		}
	}

	// Get selected server
	private int getServerInt() {
		// Any index outside 1 and 2 falls back to DEV_OFF, the production code.
		int ret;
		switch (mServerSelection) {
		case 1:
			ret = MainActivity.DEV_ON_STAGING;
			break;
		case 2:
			ret = MainActivity.DEV_ON_DEMO;
			break;
		case 0:
		default:
			ret = MainActivity.DEV_OFF;
			break;
		}
		return ret;
	}
}
