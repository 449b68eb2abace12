/*
 * Opens the system chooser with one plain-text share intent per installed send target, each worded
 * for its service. setSharingArticle must be called first, because setSharingProviders reads the
 * article title and short URL that it stores.
 */
package com.alsatro.simple.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.alsatro.simple.MainActivity;
import com.alsatro.simple.R;
import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.utils.GATrackerUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareNativeDialog {

	private ArticleV2 mSharingArticle;
	private String mShareFromScreen = "";
	private String mShortUrl = "";
	
	private static final String EMAIL_PKG = "android.email";
	private static final String FACEBOOK = "facebook";
	private static final String TWITTER = "twitter";
	/**
	 * Any package containing this name is left out of the chooser.
	 */
	private static final String BIBLE = "com.sirma.mobile.bible.android";
	
	/**
	 * Example: resolvers for two activities of one mail package and one Facebook package give two
	 * targeted intents, with the mail intent built from the first activity found.
	 */
	public void setSharingProviders(Context context) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		List<ResolveInfo> resInfo;
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent launchIntent = new Intent(android.content.Intent.ACTION_SEND);
				launchIntent.setType("text/plain");
				launchIntent.putExtra( Intent.EXTRA_TEXT, 
						mSharingArticle.getTitle()
						+ ": " + mShortUrl + " "
						+ context.getString(R.string.share_text));
				
				boolean skipPackage = false;
				
				if (packageName.contains(FACEBOOK)) {
					// Replaces the default text, so Facebook receives only the short URL.
					launchIntent.putExtra( Intent.EXTRA_TEXT, 
							mShortUrl);
				} else if (packageName.contains(EMAIL_PKG)) {
					launchIntent.putExtra(Intent.EXTRA_SUBJECT,
							"Al Jazeera America: " + mSharingArticle.getTitle());
					// The tracking event fires while the list is built, once per matching email
					// activity, whether or not the user picks it.
					GATrackerUtils.trackEvent(context, mShareFromScreen, mSharingArticle.getTitle(), "send", "Email");
				} else if (packageName.contains(TWITTER)) {
					launchIntent.putExtra(Intent.EXTRA_TEXT, 
							mSharingArticle.getTitle()
							+ ": " + mShortUrl + ", via "
							+ context.getString(R.string.atajam));
				} else if (packageName.contains(BIBLE)) {
					skipPackage = true;
				}
				
				boolean packageExists = false;
				launchIntent.setPackage(packageName);
				// A linear search by package keeps only the first intent for each package; later
				// activities of that package are dropped.
				for (int i = 0 ; i < targetedShareIntents.size() ; i++) {
					if (targetedShareIntents.get(i).getPackage().equals(packageName)) {
						packageExists = true;
						break;
					}
				}

				if (!packageExists && !skipPackage) {
					targetedShareIntents.add(launchIntent);
				}
			}

			// then choose chained intent
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
					context.getString(R.string.shareDialogTitle));
			// The first intent becomes the chooser's main target and the rest go in
			// EXTRA_INITIAL_INTENTS, so each package appears once.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			context.startActivity(chooserIntent);
		}

	}
	
	/**
	 * ArticleCard gives Article Snapshot and ArticleDetail gives Full Article. Any other screen
	 * keeps the earlier label, which starts empty.
	 */
	public void setSharingArticle(ArticleV2 article, String shortUrl, MainActivity.States currentScreen) {
		mSharingArticle = article;
		mShortUrl = shortUrl;

		if (MainActivity.States.ArticleCard.equals(currentScreen)) {
			mShareFromScreen = "Article Snapshot";
		}

		if (MainActivity.States.ArticleDetail.equals(currentScreen)) {
			mShareFromScreen = "Full Article";
		}
		
	}
}
