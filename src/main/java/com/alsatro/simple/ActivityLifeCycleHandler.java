package com.alsatro.simple;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

//This is a callback that gets intitiated when an activity's state changes.
//We do some checks here to be able to determine if the app has become visible again
public class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = "LifeCycleHandler";

	/**
	 * Both counters only ever grow. The app counts as visible while started > stopped. Example: A
	 * starts (1), B starts (2), A stops (1), so it is still visible.
	 */
	private int started = 0;
	private int stopped = 0;
	/**
	 * Static so it can be read without the registered instance.
	 */
	private static boolean sAppWasInvisible = false;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// On App start
		started++;
		Log.d(TAG,
				"Application is visible: " + (started > stopped));
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stopped++;
		Log.d(TAG,
				"Application is visible: " + (started > stopped));
		// Set to true once the last visible activity stops. A later start does not clear it; only
		// clearApplicationWasInvisible does.
		sAppWasInvisible = (started <= stopped);
	}

	public static boolean getApplicationWasInvisible() {
		Log.d(TAG, "getApplicationWasInvisible: " + sAppWasInvisible);
		return sAppWasInvisible;
	}

	public static void clearApplicationWasInvisible() {
		sAppWasInvisible = false;
	}
}
