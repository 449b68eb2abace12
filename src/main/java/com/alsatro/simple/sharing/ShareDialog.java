/*
 * Shows a full-screen, dimmed dialog with a grid of ways to share an article, then carries out the
 * one the user taps. onCreateView builds the list from installed plain-text send targets (email
 * apps and the first Facebook package), followed by fixed Twitter, clipboard and browser entries.
 * A tap passes that entry's package name to setSharingProvider and dismisses the dialog.
 * setSharingArticle must run before any tap, because every branch reads the article from a static
 * field. For Twitter, a stored access token leads to DownloadTwitterUser, which fetches the
 * profile in the background and then opens TwitterShareDialog; without a token,
 * TwitterAuthActivity is started instead.
 */
package com.alsatro.simple.sharing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alsatro.simple.Article;
import com.alsatro.simple.MainActivity;
import com.alsatro.simple.R;
import com.alsatro.simple.activities.TwitterAuthActivity;
import com.alsatro.simple.twitter.TwitterConf;
import com.alsatro.simple.twitter.TwitterFunctions;
import com.alsatro.simple.twitter.TwitterShareDialog;
import com.alsatro.simple.twitter.TwitterUser;
import com.alsatro.simple.utils.GATrackerUtils;
import com.alsatro.simple.utils.ProgressDialogCustom;
import com.alsatro.simple.utils.SharedPref;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class ShareDialog extends DialogFragment {

	/**
	 * The Twitter, clipboard and browser constants also serve as the package names of the fixed
	 * entries, so setSharingProvider can match every entry by substring.
	 */
	private static final String EMAIL = "email";
	private static final String TWITTER = "twitter";
	private static final String FACEBOOK = "facebook";
	private static final String EMAIL_PKG = "android.email";
	private static final String CLIPBOARD = "clipboard";
	private static final String WEB_BROWSER = "browser";
	
	private static final String TAG = "Share dialog";

	private GridView mMainGrid;
	private SharingGridAdapter mAdapter;

	/**
	 * Static, so all instances share it and DownloadTwitterUser can still read it after this
	 * fragment is dismissed.
	 */
	private static Article sSharingArticle;

	/**
	 * Keeps a second package whose name contains facebook out of the grid.
	 */
	private boolean mIsFacebookAdded = false;
	/**
	 * Set in each onCreateView. DownloadTwitterUser shows its progress dialog on it and takes its
	 * fragment manager to add the Twitter dialog.
	 */
	private static Activity sActivity;
	private boolean mCanPresentShareDialog;
	/**
	 * Category for the email tracking event; it stays empty unless setSharingArticle sees one of
	 * the two article screens.
	 */
	private String mShareFromScreen = "";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		RelativeLayout root = new RelativeLayout(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
		// Alpha 100 of 255 makes the black backdrop about 39 percent opaque, so the screen beneath
		// shows through dimmed.
		dialogColor.setAlpha(100);
		dialog.getWindow().setBackgroundDrawable(dialogColor);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.share_dialog, container, false);
		// Grid positions index straight into shareApps, which the click handler relies on.
		final List<ShareApp> shareApps = loadSharingApp();
		sActivity = getActivity();

		mMainGrid = (GridView) view
				.findViewById(R.id.gridView_share_dialog_main);

		mAdapter = new SharingGridAdapter(getActivity(), R.layout.gi_share,
				shareApps);
		mMainGrid.setAdapter(mAdapter);

		// An empty StateListDrawable replaces the default pressed highlight on grid cells.
		mMainGrid.setSelector(new StateListDrawable());
		mMainGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter,
							View view, int pos, long id) {

						// share the article through the chosen provider
						setSharingProvider(shareApps.get(pos).getAppPackageName());

						ShareDialog.this.dismiss();

					}
				});
		return view;
	}

	// Load available social app
	private List<ShareApp> loadSharingApp() {
		PackageManager pm = getActivity().getPackageManager();

		List<ShareApp> shareApp = new ArrayList<ShareApp>();

		final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent,
				0);

		// Only packages whose names contain android.email or facebook are kept. Every other send
		// target, including an installed Twitter app, is left out, so Twitter always comes from
		// the fixed entry below. Installed matches come first, in resolver order.
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.contains(EMAIL_PKG)) {   // android.email
				shareApp.add(new ShareApp(packageName, EMAIL, getResources()
						.getDrawable(R.drawable.icon_email)));
			} else if (packageName.contains(FACEBOOK) && !mIsFacebookAdded) {
				shareApp.add(new ShareApp(packageName, FACEBOOK, getResources()
						.getDrawable(R.drawable.icon_facebook)));
				mIsFacebookAdded = true;
			}
		}
		shareApp.add(new ShareApp(TWITTER, TWITTER, getResources()
				.getDrawable(R.drawable.icon_twitter)));
		
		shareApp.add(new ShareApp(CLIPBOARD, CLIPBOARD, getResources()
				.getDrawable(R.drawable.icon_clipboard)));

		shareApp.add(new ShareApp(WEB_BROWSER, WEB_BROWSER, getResources()
				.getDrawable(R.drawable.icon_safari)));
		
		return shareApp;
	}

	/**
	 * Picks the action by testing the package name against the constants in order, so a name
	 * containing both facebook and twitter takes the Facebook branch. launchIntent is only sent in
	 * the email branch.
	 */
	private void setSharingProvider(String shareItemPackage) {
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_SEND);
		launchIntent.setType("text/plain");

		if (shareItemPackage.contains(FACEBOOK)) {
			// Facebook sharing is not handled here
		}else if (shareItemPackage.contains(TWITTER)) {//twitter
			
			Log.d(TAG, "access token available:" + (TwitterFunctions.getAccessToken(getActivity()) != null));
			
			// A non-null token skips login and fetches the user profile. Otherwise the short URL
			// is passed to TwitterAuthActivity under the articleToShare extra.
			if(TwitterFunctions.getAccessToken(getActivity()) != null)
			{
				new DownloadTwitterUser().execute();
			}
			else
			{
				Intent twitterLoginIntent = new Intent(getActivity(), TwitterAuthActivity.class);
				twitterLoginIntent.putExtra("articleToShare", sSharingArticle.getShortUrl());
				startActivity(twitterLoginIntent);
			}
		} else if (shareItemPackage.contains(TWITTER)||shareItemPackage.contains(EMAIL_PKG)){
			// Example: headline H and short URL U give the text "H U", followed directly by the
			// share_text string.
			launchIntent.putExtra(
					Intent.EXTRA_TEXT,
					sSharingArticle.getHeadline()
							+ " "
							+ sSharingArticle.getShortUrl()
							+ getString(R.string.share_text));
			launchIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Al Jazeera America: " + sSharingArticle.getHeadline());
			// Setting the package sends the intent straight to the chosen email app instead of
			// showing a chooser.
			launchIntent.setPackage(shareItemPackage);
			startActivity(launchIntent);
			// Recorded when the email app is launched, not when the mail is sent; the category is
			// mShareFromScreen.
			GATrackerUtils.trackEvent(getActivity(), mShareFromScreen, sSharingArticle.getHeadline(), "send", "Email");
		} else if (shareItemPackage.contains(CLIPBOARD)){
			//Save to clipboard
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The short URL is both the clip label and its text.
			ClipData clip = ClipData.newPlainText(sSharingArticle.getShortUrl(),sSharingArticle.getShortUrl());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), "Saved to clipboard", Toast.LENGTH_SHORT).show();
		}else if(shareItemPackage.contains(WEB_BROWSER)){
			//open web browser
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sSharingArticle.getShortUrl()));
			// ACTION_VIEW on the short URL lets the system pick the handler.
			startActivity(browserIntent);
		}
		
	}

	/**
	 * Stores the article for every instance and sets the tracking category for this one.
	 * ArticleCard gives Article Snapshot and ArticleDetail gives Full Article; any other state
	 * keeps the previous value.
	 */
	public void setSharingArticle(Article article, MainActivity.States currentScreen) {
		sSharingArticle = article;

		if (MainActivity.States.ArticleCard.equals(currentScreen)) {
			mShareFromScreen = "Article Snapshot";
		}

		if (MainActivity.States.ArticleDetail.equals(currentScreen)) {
			mShareFromScreen = "Full Article";
		}
		
	}

	/**
	 * Static, so it holds no reference to the fragment, which is dismissed right after execute().
	 * It reads sActivity and sSharingArticle instead.
	 */
	public static class DownloadTwitterUser extends AsyncTask<String, Void, TwitterUser>
	{
		@Override
		protected void onPreExecute() {
			// The cancel listener is empty, so cancelling the progress dialog leaves the task
			// running, and its result still opens the Twitter dialog.
			ProgressDialogCustom.show(sActivity, "", "Please wait...", false,
					true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}
		
		@Override
		protected TwitterUser doInBackground(String... params) {

			// Reads the token and secret from shared preferences; the caller only checked that
			// TwitterFunctions returns a token.
			String token = SharedPref.getStringPref("oauth_token");
			String secret = SharedPref.getStringPref("oauth_token_secret");

			AccessToken accessToken = new AccessToken(token, secret);
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(TwitterConf.TWITTER_CONSUMER_KEY, TwitterConf.TWITTER_CONSUMER_SECRET);
			twitter.setOAuthAccessToken(accessToken);

			TwitterUser twitterUser = new TwitterUser();
			try {
				// Makes two network calls: account settings give the screen name, then showUser
				// loads the profile for that name.
				User user = twitter.showUser(twitter.getAccountSettings().getScreenName());
				twitterUser.setName(user.getName());
				twitterUser.setScreenName(user.getScreenName());
				twitterUser.setProfileImageUrl(user.getBiggerProfileImageURL());
			} catch (TwitterException e) {
				// On failure the error is logged and the empty TwitterUser is still returned, so
				// onPostExecute opens the dialog with no name or image.
				Log.d(TAG, e.getMessage());
			}

			return twitterUser;
		}
		
		@Override
		protected void onPostExecute(TwitterUser result) {
			// Runs on the main thread and needs sActivity to be a FragmentActivity, since its
			// fragment manager hosts the Twitter dialog.
			super.onPostExecute(result);
			
			// An activity destroyed meanwhile (closed or rotated) can show neither dialog. One that
			// is stopped has saved its state, so the dialog is added anyway and shows on its return.
			FragmentManager fragmentManager = ((FragmentActivity)sActivity).getSupportFragmentManager();
			if (fragmentManager.isDestroyed()) {
				return;
			}
			TwitterShareDialog dialog = new TwitterShareDialog();
			// Committing only schedules the transaction, so the setters below reach the dialog
			// before its views are built.
			fragmentManager.beginTransaction().add(dialog, "SharingTwitterDialog").commitAllowingStateLoss();
			// The screen comes from MainActivity.currentState, not from the value passed to
			// setSharingArticle.
			dialog.setSharingArticle(sSharingArticle, MainActivity.currentState);
			
			Log.d(TAG, "user name: "+ result.getName());
			dialog.setTwitterUser(result);
			
			ProgressDialogCustom.dismissMyDialog();
		}
	}
}
