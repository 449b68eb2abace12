/*
 * Sets up process-wide services when the app starts: crash reporting, a stored install identifier,
 * an uncaught-exception hook, the shared image loader, analytics and shared preferences, and then
 * registers activity lifecycle callbacks. It also holds in-memory flags that other code reads and
 * writes through plain getters and setters. When the system asks the app to trim memory, it frees
 * the image memory cache. The analytics tracker is reached through the static getTracker, which
 * casts the application context to this class.
 */
package com.alsatro.simple;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;

import com.alsatro.simple.utils.CommonUtils;
import com.alsatro.simple.utils.SharedPref;
import com.comscore.analytics.comScore;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

public class SimpleApplication extends Application {
    // key constants
    private static final String TAG = "SimpleApplication";

    //variables
    private boolean mActivityVisible;
    private boolean mPlayFirstTime = false;
    private boolean mSettingChanged = false;
    private ImageLoader mImageLoader;

    // Google Analytics tracker
    private Tracker mTracker;

    //debugging
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    /**
     * Adds the free-memory figure to the crash report, then hands the crash to the previously
     * installed handler so the platform's normal crash handling still runs. This relies on
     * onCreate storing mDefaultUEH before it installs this handler.
     */
    private Thread.UncaughtExceptionHandler mCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {

           int freeMemory = CommonUtils.getFreeMemory();
           Crashlytics.getInstance().core.setInt("Free memory: ",freeMemory);

            mDefaultUEH.uncaughtException(t, e);
        }
    };


    public SimpleApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // crash reporting
        Fabric.with(this, new Crashlytics());
        // Ends any method trace started earlier in the process.
        Debug.stopMethodTracing();

        // create uuid if one does not exist in app preferences
        if (PreferenceHelper.getPreferenceUuid(getApplicationContext()).isEmpty())
        {
            // A random UUID is written only when the stored value is empty, so an existing id is
            // never replaced.
            PreferenceHelper.setPreferenceUuid(getApplicationContext(), UUID.randomUUID().toString());
        }

        // debugging
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);

        // Images are cached in memory and on disk, scaled to the exact target size, and the view
        // is cleared before each load starts. RGB_565 uses two bytes per pixel instead of the four
        // used by ARGB_8888.
        DisplayImageOptions defOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // 75M cache size for on the disk
        int cacheSize = 75 * 1024 * 1024;

        // The disk cache is 75 * 1024 * 1024 = 78,643,200 bytes. The memory cache holds weak
        // references, so bitmaps can be reclaimed by the garbage collector, and two threads load
        // images.
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .diskCacheSize(cacheSize)
                .defaultDisplayImageOptions(defOptions)
                .threadPoolSize(2)
                .build();

        mImageLoader = ImageLoader.getInstance();
        // init has to run before any displayImage call, such as the one in the related-article
        // adaptor.
        mImageLoader.init(imageConfig);

        mImageLoader.clearMemoryCache();

        // Setup comscore
        comScore.setAppContext(this.getApplicationContext());

        //google analytics
        // Get tracker.
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);

        SharedPref.init(getApplicationContext());

        // register for activity life cycle callbacks 
        registerActivityLifecycleCallbacks(new ActivityLifeCycleHandler());
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e(TAG, "onTrimMemory value:" + level);
        super.onTrimMemory(level);

        // Every trim level clears the image memory cache; the disk cache is kept.
        if (mImageLoader != null )
        {
            Log.e(TAG, "onTrimMemory Clear mem and disc caches");
            mImageLoader.clearMemoryCache();
        }
    }

    /**
     * These flags live only in memory and return to their initial values when the process
     * restarts.
     */
    public boolean isActivityVisible() {
        return mActivityVisible;
    }

    public void setActivityVisible(boolean visible) {
        mActivityVisible = visible;
    }

    public boolean isPlayFirstTime() {
        return mPlayFirstTime;
    }

    public void setPlayFirstTime(boolean playFirst) {
        mPlayFirstTime = playFirst;
    }

    public boolean isSettingChanged() {
        return mSettingChanged;
    }

    public void setSettingChanged(boolean changed) {
        mSettingChanged = changed;
    }

    /**
     * Package-private accessor used by the static getTracker below.
     */
    Tracker getTracker() {
        return mTracker;
    }

    /**
     * Returns the application's analytics tracker.
     *
     * @param c Context used to get the App instance.
     * @return Tracker used to track screens.
     */
    public static Tracker getTracker(Context c) {
        // Works only when the context's application is this class; otherwise the cast fails.
        return ((SimpleApplication) c.getApplicationContext()).getTracker();
    }

}
