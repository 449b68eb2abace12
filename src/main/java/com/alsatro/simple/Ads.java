package com.alsatro.simple;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.alsatro.simple.utils.CommonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

/**
 * Owns the banner and full-screen ads. The interstitial reloads 60 s after it closes or after the
 * app becomes visible.
 */
public class Ads implements AdsListener{

	private static final int ADS_TIMEOUT = 60000; /* 1 min */
	
	private Context mContext;
	/**
	 * Static so AdsCardFragment can attach it through getAdView. It is null before initAdBanner
	 * and after destroy.
	 */
	private static AdView sAdView;
	private AdsListener mListener;
	private InterstitialAd mInterstitial;
	private AdRequest mAdRequest;
	private boolean mAdsLoadFailed;
	private boolean mAdsFullScreenLoadFailed;
	private boolean mVisible;

	public Ads(Context context)
	{
		mContext = context;
        if (context instanceof AdsListener){
        	mListener = (AdsListener) context;
        }
    }

	public void initAdBanner()
	{
		/* Create an ad request. The hashed device ID is registered as a test
		 * device. */
		String androidId = Settings.Secure.getString(mContext.getContentResolver(),
		                                      Settings.Secure.ANDROID_ID);
		// The ANDROID_ID is MD5-hashed and upper-cased with Locale.US, so the result does not
		// depend on the device locale.
		String deviceId = CommonUtils.md5(androidId).toUpperCase(Locale.US);
		
		mAdRequest = new AdRequest.Builder()
					.addTestDevice(deviceId)
					.build();
	
		/* Create the ad */
		sAdView = new AdView(mContext);
		sAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		sAdView.setAdUnitId(mContext.getString(R.string.banner_ad_unit_id));
		
		/* Load the AdView */
		sAdView.loadAd(mAdRequest);
		
		sAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) 
			{
				// This flag is only ever set to true, never cleared.
				mAdsLoadFailed = true;
			}
		});
		
		/* Create the full screen ad */
		mInterstitial = new InterstitialAd(mContext);
		mInterstitial.setAdUnitId(mContext.getString(R.string.interstitial_ad_unit_id));
		
		/* Load the ad request and add listener */
		mInterstitial.loadAd(mAdRequest);
		// Closing the interstitial schedules the next load. Opening it is forwarded to the host
		// listener.
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadFullScreenAd();
			}

			@Override
			public void onAdOpened() {
				AdsListener_adsOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				mAdsFullScreenLoadFailed = true;
			}
		});
		
	}

	//Load full screen ad on timer, checks for empty ad or visible activity. 
	//Ad will only load if the app is in the foreground and the previous ad has closed. 
	private void loadFullScreenAd()
	{
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		Handler timerHandler = new Handler();
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked when the timer fires, not when it is scheduled. If the app went
				// invisible or destroy ran during the minute, nothing loads.
				if (mVisible && mInterstitial != null){
					//Load full screen ad
					if(!mInterstitial.isLoaded())
					{
						mInterstitial.loadAd(mAdRequest);
					}
				}
			}
		}, ADS_TIMEOUT);
	}
	
	//Set visibility state, will start ad timer when visible
	public void setApplicationVisible(boolean visible) 
	{
		// Only a false-to-true change schedules a load, so repeated true calls do not stack
		// timers.
		if(!mVisible && visible){
			loadFullScreenAd();
		}
		mVisible = visible;
		
	}

	public void showFullScreenAd()
	{
		if(mInterstitial != null){
			if (mInterstitial.isLoaded()) {
				mInterstitial.show();
			}
		}
	}
	
	public static AdView getAdView()
	{
		return sAdView;
	}
	
	public boolean adsLoadFailed()
	{
		return mAdsLoadFailed;
	}
	
	public boolean fullScreenAdsLoadFailed()
	{
		return mAdsFullScreenLoadFailed;
	}
	
	public boolean fullScreenAdsReady()
	{
		return mInterstitial != null ? mInterstitial.isLoaded() : false;
	}
	
	public void destroy()
	{
		if(sAdView != null){
			sAdView.destroy();
			sAdView = null;
		}
		
		// Nulling this makes any pending timer runnable skip its load.
		mInterstitial = null;
	}

	@Override
	public void AdsListener_adsOpened() {
		if(mListener != null){
			mListener.AdsListener_adsOpened();
		}
	}
}
