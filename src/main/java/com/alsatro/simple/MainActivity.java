/*
 * Runs the app's main screen: a scrolling list of article cards read from local databases, a
 * topics menu that slides in from the left, an article detail fragment layered over the list, and
 * spoken playback through a bound audio service. Article data comes from ArticleUtils service
 * requests started with mReceiver. Their results arrive in onReceiveResult, which reloads
 * mArticles from the database, hands it to ArticleListViewAdapter and tracks running detail
 * requests in mBackgroundProcesses. The static currentState and prevState record which screen is
 * in front, and every open or close path writes both. Fragment transactions are gated on
 * isVisible, isFinishing or hasCalledSave, because results and delayed runnables can arrive after
 * onPause or onStop. Image prefetching runs as two chains of Handler runnables that start when
 * list scrolling goes idle and are cancelled while it moves.
 */
package com.alsatro.simple;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alsatro.simple.cache.ArticleAuthorsDataSource;
import com.alsatro.simple.cache.ArticleBaseDataSource;
import com.alsatro.simple.cache.ArticleCategoryDataSource;
import com.alsatro.simple.cache.ArticleDetailsDataSource;
import com.alsatro.simple.cache.ArticleReadHistoryDataSource;
import com.alsatro.simple.cache.ArticleRelatedDataSource;
import com.alsatro.simple.cache.ArticleUtils;
import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.cache.Category;
import com.alsatro.simple.cache.ImageV2;
import com.alsatro.simple.cache.StoryData;
import com.alsatro.simple.jsonV2.SimpleArticleV2;
import com.alsatro.simple.sharing.ShareNativeDialog;
import com.alsatro.simple.utils.CommonUtils;
import com.alsatro.simple.utils.GATrackerUtils;
import com.comscore.analytics.comScore;
import com.comscore.instrumentation.InstrumentedFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is its own callback target for service results (onReceiveResult), header buttons,
 * the detail and new-article fragments, the related-article offline notice, the progress dialog's
 * cancel action and ad events, so all of these funnel into the shared fields below.
 */
public class MainActivity extends InstrumentedFragmentActivity implements ServiceIntentResultReceiver.Receiver,
        FragmentListener, HeaderFragmentListener, ArticleAudioFragmentListener, NewArticleFragmentListener,
        RelatedArticleOfflineModeListener, BorderLessProgressCancelListener, AdsListener {

    /**
     * Compared with ArticleV2.getType() in openGalleryOrVideoCard and with the type argument of
     * FragmentListener_onGalleryOrVideoClick to send the card to VideoActivity instead of the
     * detail view.
     */
    public static final String VIDEO_TYPE = "video";

    /**
     * Matched the same way as VIDEO_TYPE; a gallery card opens SlideShowActivity with the images
     * JSON from the cached StoryData.
     */
    public static final String GALLERY_TYPE = "gallery";

    public static final int NEXT_DETAILS_COUNT = 3;

    /**
     * Used both as the boolean extra on a DETAILS request and as the key read back from the result
     * bundle in onReceiveResult, so the service has to echo it for the high-priority branch to
     * run.
     */
    public static final String HIGH_PRIORITY = "HIGH_PRIORITY";

    /**
     * onNewIntent compares the DEV_OPT int extra with this and the two DEV_ON codes only to pick
     * the message shown; any non-zero extra triggers the topic reset and a new startup fetch.
     */
    public static final int DEV_OFF = 123;

    protected static final String DEV_OPT = "dev_opt";

    public static final int DEV_ON_DEMO = 322;

    public static final int DEV_ON_STAGING = 321;

    /**
     * In updateArticlesFromDatabase an ad placeholder is inserted before each database article
     * whose index is a positive multiple of this value; with 12 articles, ads go before indexes 5
     * and 10, giving 14 list entries.
     */
    private static final int ADS_SLOT_MEDIUM = 5;

    /**
     * onClickEvent tries a full-screen ad when the opened-detail counter is a multiple of this
     * value, so on the 2nd, 4th, 6th opening, provided the ad is ready and has not failed.
     */
    private static final int ADS_FULLSCREEN = 2;

    private static final boolean SHOW_ADS = false;

    /**
     * Static, so it outlives an activity instance; onDestroy puts it back to ArticleCard, and
     * onCreate overwrites it from the saved bundle only when the saved ON_PAUSE_CALLED flag is
     * false.
     */
    public static States currentState = States.ArticleCard;

    /**
     * Holds the state in front before the last transition; closeTopicsMenuAnimation reads it to
     * decide whether to return to the card list or to the detail view.
     */
    private static States prevState = null;

    /**
     * True between onStart and onStop. Error messages, progress and the tutorial are shown only
     * while it holds, so results arriving in the background do not commit fragment changes.
     */
    public static boolean isVisible = false;

    // BG => Background Process

    private static final String BACKGROUND_PROCESS_ID = "BGP_ID";

    /**
     * Incremented for every detail request and stored under BACKGROUND_PROCESS_ID, so
     * onReceiveResult can match a result to the intent in mBackgroundProcesses. Being static,
     * numbering continues across activity instances.
     */
    private static int mBackgroundProcessId = 0;

    /**
     * Value of mTopicType meaning no topic filter; with it the database is queried with getLatest
     * and getNext instead of the topic-specific queries.
     */
    public static final String ALL_TOPICS = "TOP NEWS";

    /**
     * Sent as a broadcast from updateDataAfterSleep before the list is rebuilt after a long
     * absence.
     */
    public static final String BROADCAST_ACTION_CLOSE_ACTIVITY = "CLOSE_ACTIVITY";

    private static final String STATE_CURRENT = "STATE_CURRENT";

    private static final String STATE_PREV = "STATE_PREV";

    private static final String STATE_INDEX = "STATE_INDEX";

    private static final String TAG = "MainActivity";

    /**
     * Threshold in inches that setTabletDevice compares with the computed screen diagonal.
     */
    private static final double MINIMUM_TABLET_SIZE = 6.0;

    /**
     * Tag given to the header fragment when loadHeaderFragment replaces it, so it can be looked up
     * later by tag.
     */
    private static final String FRAGMENT_HEADER = "FRAGMENT_HEADER";

    /**
     * Index into mArticles of the next article whose list image cacheArticleImages will prefetch;
     * reset to 0 when a topic's articles are loaded.
     */
    private int mArticleImagesCacheCount;

    /**
     * Same kind of cursor for cacheArticleDetailsImages, which prefetches the images inside each
     * article's cached HTML body.
     */
    private int mDetailImagesCacheCount;

    /**
     * Bundle key for hasCalledSave; onCreate restores currentState and prevState only when the
     * saved value is false.
     */
    private static final String ON_PAUSE_CALLED = "ON_PAUSE_CALLED";

    /**
     * Static open flag of the topics menu, also exposed through isTopicsMenuOpen(); set by
     * openTopicsMenuAnimation and cleared by closeTopicsMenuAnimation and the menu's left swipe.
     */
    private static boolean sIsTopicsMenuOpen;

    private LinearLayout mFrontLayout;

    private FrameLayout mTopicsMenuLayout;

    private ListView mTopicMenuListView;

    private ArticleDetailFragment mDetailFragment;

    private FrameLayout mTopBarFrame;

    private ImageView mTopBarCollapseIcon;

    private ImageView mTopBarShareIcon;

    /**
     * Index into mArticles of the last tapped card. getCurrentArticle, setArticleRead, queueTts
     * and the editors-pick lookup all read it, so it must be set before onClickEvent runs.
     */
    private int mClickedListPosition;

    private float mHeaderButtonWidth;

    /**
     * Subtracted from the front layout height in animateDividerAndUnRead to get the height
     * available to list items.
     */
    private float mHeaderHeight;

    /**
     * Width of the strip kept visible beside the open topics menu; replaced by a third of the
     * screen width on tablets.
     */
    private float mTopicsButtonWidth;

    private TopicMenuListAdapter mTopicMenuListAdapter;

    /**
     * Item count at which the last "load more" from the database ran. onScroll loads the next page
     * only when the bottom is reached at a different count, so one page is not appended twice;
     * reset to 0 on topic change.
     */
    private int mListOldLastItem = 0;

    private View mListLayout;

    private ServiceIntentResultReceiver mReceiver;

    /**
     * Gate for both image prefetch chains: true only while the list is idle, and cleared on onStop
     * and onDestroy. Each chain step checks it, so clearing it ends the chain at its next step.
     */
    private boolean mCachingAllowed = true;

    /**
     * Scroll listener that pages more articles from the database when the bottom is reached and
     * schedules image prefetching after scrolling stops.
     */
    private AbsListView.OnScrollListener mListListener = new AbsListView.OnScrollListener() {
        private final long WAITFORSCROLLDONE = 0;

        private final int CACHE_AFTER_IDLE = 1000;

        private final int CACHE_DETAILS_AFTER_IDLE = 2000;

        // Set when a page was appended while scrolling down; the next idle state then schedules
        // both prefetch chains once and clears it.
        private boolean cacheImages = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any non-idle state closes the prefetch gate immediately, so chain steps already
            // posted stop at their next check.
            mCachingAllowed = (SCROLL_STATE_IDLE == scrollState);
            if (scrollState == SCROLL_STATE_IDLE) {
                // Post cache jobs after small delay from last scroll action
                if (cacheImages) {
                    // The list-image chain starts after 1 s of idleness and the detail-image chain
                    // after 2 s, so the two do not start together.
                    mHandler.postDelayed(mCacheArticleBackgroundImages, CACHE_AFTER_IDLE);
                    mHandler.postDelayed(mCacheArticleDetailImages, CACHE_DETAILS_AFTER_IDLE);
                    cacheImages = false;
                }
            } else {
                // Cancel cache jobs while scrolling
                mHandler.removeCallbacks(mCacheArticleBackgroundImages);
                mHandler.removeCallbacks(mCacheArticleDetailImages);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            // Example: first visible 8 and 4 visible gives lastItem 12; with totalItemCount 12 and
            // mListOldLastItem different, the next page is read from the database starting at 12.
            final int lastItem = firstVisibleItem + visibleItemCount;

            // No paging is done while the whole list has five or fewer positions reached.
            if (lastItem > 5) {
                if (lastItem == totalItemCount) {
                    if (mListOldLastItem != lastItem) {
                        mListOldLastItem = lastItem;
                        // Taken before appending so loadNextArticleDetailsFromApi asks for details
                        // of the newly appended articles only, up to 10 of them.
                        final int oldArticlesCount = mArticles.size();
                        ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());
                        if (mTopicType.equals(ALL_TOPICS)) {
                                addArticlesFromDatabase(db.getNext(lastItem));
                            } else {
                                addArticlesFromDatabase(db.getNextTopicArticles(mTopicType, lastItem));
                            }
                        loadNextArticleDetailsFromApi(oldArticlesCount, 10);
                        if (mScrollingDown) {
                            cacheImages = true;
                        }
                    }
                }
            }
            // The adapter's image cache is cleared without the true flag each time the first
            // visible position is a multiple of 10, such as 0, 10 or 20; onScroll fires
            // repeatedly, so this can run several times at one position.
            int cachedArticlesCount = 10;
            if (firstVisibleItem % cachedArticlesCount == 0) {
                mListViewAdapter.clearImagesCache(false);
            }
        }
    };

    /**
     * Direction callbacks from BaseListView record the scroll direction and update divider fading
     * and seen marks, except in the adapter's header list mode.
     */
    private OnDetectScrollListener mOnDetectScrollListener = new OnDetectScrollListener() {

        Matrix imageMatrix;

        @SuppressLint("NewApi")
        @Override
        public void onUpScrolling() {
            mScrollingDown = false;
            if (mListViewAdapter != null && !mListViewAdapter.getHeaderListViewEnabled())
                animateDividerAndUnRead(mScrollingDown);
        }

        @SuppressLint("NewApi")
        @Override
        public void onDownScrolling() {
            mScrollingDown = true;
            if (mListViewAdapter != null && !mListViewAdapter.getHeaderListViewEnabled())
                animateDividerAndUnRead(mScrollingDown);
        }
    };

    /**
     * Direction of the latest scroll; onScroll uses it to decide whether to prefetch after a page
     * is appended.
     */
    private boolean mScrollingDown;

    /**
     * True from the start of a pull-to-refresh until onReceiveResult runs. While set, card taps,
     * audio, share, the topics menu and the collapse toggle are ignored, and list touch scrolling
     * is reported as consumed.
     */
    private boolean mBusyLoadingMore = false;

    private boolean mBottomLoadMoreDisabled = false;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Makes the offline notice in onStart appear only on the first start of this instance.
     */
    private boolean mCheckConnection = true;

    /**
     * Pull-to-refresh action: online it marks loading, shows the loading fragment and starts a
     * startup fetch; offline it only shows the offline message, and mBusyLoadingMore stays false.
     */
    private final Runnable mRunLoadMoreTop = new Runnable() {
        @Override
        public void run() {
            if (CommonUtils.isOnline(getApplicationContext())) {
                mBusyLoadingMore = true;
                Log.d(TAG, "runLoadMoreTop");
                showLoadingMore(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                checkNewArticlesFromAPI();
                GATrackerUtils.trackEvent(getApplicationContext(), "Article Snapshot", "Refresh", "pull_down");
            } else {
                if (MainActivity.isVisible && !MainActivity.this.isFinishing()) {
                    mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .show(mErrorMessage)
                            .commitAllowingStateLoss();
                }
            }
        }
    };

    @SuppressWarnings("unused")
    private final Runnable mNoMoreStories = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "runNoMoreStories");
        }
    };

    /**
     * Posted and removed by the scroll listener; wrapping the call in a field lets removeCallbacks
     * cancel a pending start.
     */
    private final Runnable mCacheArticleBackgroundImages = new Runnable() {
        @Override
        public void run() {
            cacheArticleImages();
        }
    };

    private final Runnable mCacheArticleDetailImages = new Runnable() {
        @Override
        public void run() {
            cacheArticleDetailsImages();
        }
    };

    /**
     * The single open progress dialog, or null; showProgress reuses it and closeProgress dismisses
     * it and clears the field.
     */
    private BorderLessProgress mProgressDialog;

    /**
     * Holds a reference to mArticles; after each change to the list, refreshData or
     * refreshUnReadData is called so the adapter sees it.
     */
    private ArticleListViewAdapter mListViewAdapter;

    private BaseListView mListView;

    private ErrorMessageFragment mErrorMessage;

    private LoadMoreBottomFragment mLoadMoreBottom;

    private FirstTimeUseFragment mFtu = null;

    private final Point mSize = new Point();

    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    /**
     * The list shown on screen, including ad placeholders inserted by updateArticlesFromDatabase,
     * so positions in it may not match database offsets.
     */
    private final ArrayList<ArticleV2> mArticles = new ArrayList<ArticleV2>();

    /**
     * Cancelled in onPause, onSaveInstanceState and onDestroy when set.
     */
    private AsyncTask<UpdateRequest, Void, List<ArticleV2>> mAsyncTask = null;

    /**
     * The running topics load, or null; onPostExecute clears it, and it is cancelled before a new
     * one starts in most paths.
     */
    private AsyncTask<Void, Void, List<TopicData>> mTopicsAsyncTask = null;

    /**
     * Currently selected topic title, or ALL_TOPICS; decides which database queries feed the list.
     */
    private String mTopicType = ALL_TOPICS;

    /**
     * Time in milliseconds when the current topic was selected; the next selection reports the
     * elapsed time through convertTime.
     */
    private long mTopicVisibleTime = 0;

    /**
     * Written by UpdateTopicsAsyncTask on its background thread; when topics were read offline,
     * opening the menu while online reloads them.
     */
    private boolean mOfflineTopics = false;

    private boolean mIsPlaying; // this is play or pause, not resume or stop

    /**
     * Passed as replyTo in every message to the audio service, so status messages come back to
     * AudioIncomingHandler on the main thread.
     */
    private final Messenger audioIncomingMessenger = new Messenger(new AudioIncomingHandler());

    private HamburgerButton mTopicsButton;

    /**
     * Messenger to the bound audio service; set in onServiceConnected and cleared in
     * onServiceDisconnected, and sendToService uses it.
     */
    private Messenger mAudioServiceMessanger;

    /**
     * Non-null only while audio mode is enabled; onResume and updateViewMode bind to it, and
     * onDestroy stops the service.
     */
    private Intent mAudioServiceIntent;

    private SplashScreenFragment mSplash;

    /**
     * Id of the article requested from the widget; shown again when the DETAILS_RESULT_OK result
     * follows a widget request whose details were missing.
     */
    private String mWidgetArticleId = "";

    /**
     * Counts detail openings; every second one may show a full-screen ad instead.
     */
    private int mDetailViewOpenedCount = 0;

    /**
     * Set when a widget article is not in the list, so the next DETAILS_RESULT_OK opens
     * mWidgetArticleId; firstLoad also skips the tutorial while it is set.
     */
    private boolean mWidgetDetailNotFound = false;

    /**
     * Flag for the two-pass missing-details path in showArticleDetailFragment.
     */
    private boolean mShowHighPriorityArticle = false;

    private FrameLayout mHamburgerButtonLayout;

    /**
     * Whether bindService has been called without a matching unbindAudioService; keeps bind and
     * unbind paired across onPause and onResume.
     */
    private boolean mAudioBind;

    /**
     * Intents of running detail requests, each tagged with a BACKGROUND_PROCESS_ID; used to stop,
     * restart or drop them as results come in, and set to null in onDestroy.
     */
    private List<Intent> mBackgroundProcesses;

    private Ads mAds;

    /**
     * True from onPause or onSaveInstanceState until onResume; loadHeaderFragment and the posted
     * splash hide skip their commits while it is set.
     */
    private boolean hasCalledSave = false;

    /**
     * Fades each visible card's divider by its position and, when scrolling down, marks cards
     * reaching the upper half of the list as seen, storing them in the read history.
     */
    private void animateDividerAndUnRead(boolean scrollingDown) {
        float scrollY;
        float scrollUnReadY;
        float listItemWindowHeight;
        float alpha;
        int i;
        int first = mListView.getFirstVisiblePosition();
        int count = mListView.getChildCount();
        final int last = first + count;
        // Height of the area below the header; both the alpha ratio and the half-height seen
        // threshold are measured against it.
        listItemWindowHeight = mFrontLayout.getHeight() - mHeaderHeight;
        for (i = 0; i < last - first; i++) {
            View listItem = mListView.getChildAt(i);
            // Every visible child's tag must be an ArticleListViewAdapter.ViewHolder, or this cast
            // fails.
            View listDivider = ((ArticleListViewAdapter.ViewHolder) listItem.getTag()).mListDivider;
            scrollY = -listItem.getTop() + mListView.getFirstVisiblePosition();
            // Example: a card 400 px high, top at -100 and first position 0 gives scrollY 100;
            // with a window height of 1000, alpha is 1.15 - 300/1000 = 0.85.
            alpha = (float) (1.15) - (float) (listItem.getHeight() - scrollY) / (listItemWindowHeight);
            listDivider.setAlpha(alpha);
        }

        if (scrollingDown) {
            for (i = 0; i < last - first; i++) {
                View listItem = mListView.getChildAt(i);
                // top is based on the ListView's coordinate system
                scrollUnReadY = listItem.getTop() + mListView.getFirstVisiblePosition();
                // The index check keeps first + i inside mArticles while the list view still shows
                // children for entries just removed.
                if (scrollUnReadY < listItemWindowHeight / 2.0f && first + i < mArticles.size()) {
                    if (mArticles.get(first + i).isArticleSeen() == 0) {
                        mArticles.get(first + i).setArticleSeen(true);
                        // Refreshed before the database write, so the on-screen seen state changes
                        // even if storing it is slow.
                        mListViewAdapter.refreshUnReadData(mArticles);
                        // Mark articles as seen once their card has scrolled
                        // into the upper half while scrolling down
                        ArticleReadHistoryDataSource db = new ArticleReadHistoryDataSource(this);
                        db.addUpdateArticleTransaction(mArticles.get(first + i));
                    }
                }
            }
        }
    }

    /**
     * called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The memory classes are only logged.
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        Log.d(TAG, "onCreate memoryClass:" + Integer.toString(memoryClass));
        int lgMemoryClass = am.getLargeMemoryClass();
        Log.d(TAG, "onCreate lgMemoryClass:" + Integer.toString(lgMemoryClass));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Coloring the status bar needs the draws-system-bar-backgrounds flag and API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(mSize);
        display.getMetrics(mDisplayMetrics);
        // Must run before the tablet check below, because it is what stores the tablet flag that
        // isTabletDevice reads.
        setTabletDevice(mDisplayMetrics);
        // When the stored API version is lower than the one in resources, all caches are cleared
        // and the new number stored, so this happens once after each increase.
        int currentApiVersion = Integer.parseInt(getString(R.string.api_version_number));
        if (PreferenceHelper.getApiVersion(this) < currentApiVersion) {
            PreferenceHelper.setApiVersion(this, currentApiVersion);
            CommonUtils.clearAllCaches(this);
        }

        mHeaderButtonWidth = getResources().getDimension(R.dimen.header_button_width);
        mHeaderHeight = getResources().getDimension(R.dimen.header_height);
        mTopicsButtonWidth = getResources().getDimension(R.dimen.hamburger_button_width);
        if (CommonUtils.isKindleDevice(getApplicationContext())
                || PreferenceHelper.isTabletDevice(getApplicationContext())) {
            // On tablets the strip beside the open menu is a third of the screen width, for
            // example 400 px on a 1200 px wide screen.
            mTopicsButtonWidth = mSize.x / 3;
        }
        // Stores screen width minus button width, so it must follow the tablet adjustment above.
        setTopicMenuWidth();

        mLoadMoreBottom = (LoadMoreBottomFragment) getSupportFragmentManager().findFragmentById(R.id.loadMoreBottom);

        mFtu = (FirstTimeUseFragment) getSupportFragmentManager().findFragmentById(R.id.ftu);
        mErrorMessage = (ErrorMessageFragment) getSupportFragmentManager().findFragmentById(R.id.errorMessage);
        mSplash = (SplashScreenFragment) getSupportFragmentManager().findFragmentById(R.id.splash);
        mDetailFragment = (ArticleDetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        mDetailFragment.setOfflineListener(this);

        // All overlay fragments start hidden except the splash, which stays until firstLoad or
        // onReceiveResult hides it.
        getSupportFragmentManager()
                .beginTransaction()
                .hide(mLoadMoreBottom)
                .hide(mErrorMessage)
                .hide(mFtu)
                .hide(mDetailFragment)
                .commit();

        mTopicsMenuLayout = (FrameLayout) findViewById(R.id.topicsMenuLayout);
        // Places the menu off screen: with a 1080 px screen and a 150 px button, x is -930, and
        // the layout listener narrows it to 930 px so its right edge sits at 0.
        mTopicsMenuLayout.setX(mTopicsButtonWidth - mSize.x);
        // One-shot listener: the width can only be corrected after the first measure, and the
        // listener removes itself so later layouts do not shrink the menu again.
        mTopicsMenuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mTopicsMenuLayout.getLayoutParams();
                params.width = (int) (mTopicsMenuLayout.getMeasuredWidth() - mTopicsButtonWidth);
                mTopicsMenuLayout.requestLayout();
                // Before API 16 only the older, differently named removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mTopicsMenuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mTopicsMenuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        /* Topic menu START */
        mTopicMenuListAdapter = new TopicMenuListAdapter(this);
        mTopicMenuListView = (ListView) findViewById(R.id.topicMenuListView);
        mTopicMenuListView.setAdapter(mTopicMenuListAdapter);
        mTopicMenuListView.setOnItemClickListener (new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
              onTopicItemClickEvent(position);
            }
        });

        // A left swipe on the menu closes it without reloading and makes the detail view
        // scrollable again when the menu was opened over it.
        mTopicMenuListView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public boolean onSwipeLeft() {
                closeTopicsMenuAnimation(false);
                sIsTopicsMenuOpen = false;
                if (currentState == States.ArticleDetail) {
                    mDetailFragment.setScrollable(true);
                }
                return true;
            }
        });
        /* Topic menu END */

        mFrontLayout = (LinearLayout) findViewById(R.id.infrontLayout);

        mTopBarFrame = (FrameLayout) findViewById(R.id.topBarFrame);

        mTopBarCollapseIcon = (ImageView) findViewById(R.id.topBarCollapseIcon);
        // Toggles the adapter between its two list modes and records the choice, then scrolls back
        // to the item that was first visible.
        mTopBarCollapseIcon.setOnClickListener (new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBusyLoadingMore) {
                    // -1 means there was no list to read a position from, and then no scroll back
                    // is attempted.
                    int firstVisiblePosition = -1;
                    if (mListView != null)
                        firstVisiblePosition = mListView.getFirstVisiblePosition();

                    if (mListViewAdapter != null) {
                        if (mListViewAdapter.getHeaderListViewEnabled()) {
                            mTopBarCollapseIcon.setSelected(false);
                            GATrackerUtils.trackEvent(getApplicationContext(), "Settings", "Display mode",
                                    "click", "mode various");
                            Log.d(TAG, "Changed Display Mode to Various");
                        } else {
                            mTopBarCollapseIcon.setSelected(true);
                            GATrackerUtils.trackEvent(getApplicationContext(), "Settings", "Display mode",
                                    "click", "mode compact");
                            Log.d(TAG, "Changed Display Mode to Compact");
                        }
                        mListViewAdapter.switchViewMode();
                    }

                    if (mListView != null && firstVisiblePosition != -1)
                        mListView.smoothScrollToPosition(firstVisiblePosition);
                }
            }
        });

        mTopBarShareIcon = (ImageView) findViewById(R.id.topBarShareIcon);
        mTopBarShareIcon.setOnClickListener (new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDetailFragment.shareArticle();
            }
        });

        // The adapter and this activity share the same mArticles list object.
        mListViewAdapter = new ArticleListViewAdapter(this, mArticles);
        mListView = (BaseListView) findViewById(R.id.articleListView);
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnScrollListener(mListListener);
        mListView.setOnDetectScrollListener(mOnDetectScrollListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on positions outside mArticles, such as list header or footer rows, are
                // ignored.
                if (mArticles.size() > 0 && position < mArticles.size()) {
                    mClickedListPosition = position;
                    if (mListViewAdapter != null) {
                        // Back-image updates stay disabled for 100 ms around opening the card and
                        // are re-enabled by the posted runnable.
                        mListViewAdapter.disableBackImageUpdate(true);
                    }
                    onClickEvent(mArticles.get(position));
                    if (mListViewAdapter != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListViewAdapter.disableBackImageUpdate(false);
                            }
                        }, 100);
                    }
                }
            }
        });

        // Horizontal swipes on the list toggle the topics menu: right opens it, left closes it.
        mListView.setOnTouchListener(new OnSwipeTouchListener(this) {
            /**
             * @return true if the event is consumed, else false
             */
            @Override
            public boolean onSwipeLeft() {
                // ---if topics menu is opened---
                if (isTopicsMenuOpen()) {
                    FragmentListener_onClickTopics();
                }
                return true;
            }

            /**
             * @return true if the event is consumed, else false
             */
            @Override
            public boolean onSwipeRight() {
                // ---if topics menu is closed---
                if (!isTopicsMenuOpen()) {
                    FragmentListener_onClickTopics();
                }
                return true;
            }

            @Override
            public boolean onScrolling() {
                // Returning true here blocks list scrolling while the menu is open or a refresh is
                // running.
                return isTopicsMenuOpen() || mBusyLoadingMore;
            }
        });

        // Stops the running detail services, then debounces: any pending refresh is removed and a
        // new one posted 200 ms later, unless a refresh is already running.
        mListView.setPullToRefreshListener(new BaseListView.PullToRefreshListener() {
            @Override
            public void onListViewPulledDown() {
                clearBackgroundProcesses();
                if (!mBusyLoadingMore) {
                    mHandler.removeCallbacks(mRunLoadMoreTop);
                    mHandler.postDelayed(mRunLoadMoreTop, 200);
                }
            }
        });

        // Must exist before the first loadArticleDetailsFromAPI, or requests would go untracked.
        mBackgroundProcesses = new ArrayList<Intent>();
        mListView.setVisibility(View.VISIBLE);
        mListLayout = findViewById(R.id.compactListViewLayout);

        // A Handler created here ties result delivery to the main thread, so onReceiveResult may
        // touch views directly.
        mReceiver = new ServiceIntentResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        // At this point mArticles is empty, so the header is built with a null article.
        loadHeaderFragment(null);

        // The static states are overwritten from the bundle only when the saved ON_PAUSE_CALLED
        // flag is false; otherwise they keep the values they already hold.
        if (null != savedInstanceState) {
            boolean applicationPaused = savedInstanceState.getBoolean(ON_PAUSE_CALLED);
            if (!applicationPaused) {
                currentState = (States) savedInstanceState.getSerializable(STATE_CURRENT);
                prevState = (States) savedInstanceState.getSerializable(STATE_PREV);
            }
        }

        if (mTopicsAsyncTask != null) {
            mTopicsAsyncTask.cancel(true);
            mTopicsAsyncTask = null;
        }
        // Starts the startup fetch; its outcome arrives in onReceiveResult, which loads the list
        // and hides the splash.
        checkNewArticlesFromAPI();

        // The audio service is only started here; binding happens in onResume or updateViewMode.
        if (PreferenceHelper.getAudioModeEnabled(getApplicationContext())) {
            mAudioServiceIntent = new Intent(this, StreamAudio.class);
            startService(mAudioServiceIntent);
        }

        mHamburgerButtonLayout = (FrameLayout) findViewById(R.id.hamburgerButtonLayout);
        mTopicsButton = (HamburgerButton) findViewById(R.id.topicsButton);
        mTopicsButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentListener_onClickTopics();
            }
        });

        // Install the HTTP response cache
        File cacheDir = new File(getApplicationContext().getCacheDir(), "topics");
        // 10 × 1024 × 1024 = 10,485,760 bytes of HTTP response cache in a "topics" folder under
        // the app cache directory; onDestroy flushes it.
        long cacheSize = 10 * 1024 * 1024;
        try {
            HttpResponseCache.install(cacheDir, cacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Runs before isVisible is set, so after a long absence the list is rebuilt before the
        // screen counts as visible.
        updateDataAfterSleep();
        isVisible = true;
        if (mCheckConnection) {
            mCheckConnection = false;
            if (!CommonUtils.isOnline(getApplicationContext())) {
                mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .show(mErrorMessage)
                        .commitAllowingStateLoss();
            }
        }
        if (mAds != null)
            mAds.setApplicationVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        isVisible = false;
        if (mAds != null)
            mAds.setApplicationVisible(false);
        // Records when the activity left the screen; updateDataAfterSleep compares it with the
        // time of the next start.
        PreferenceHelper.setSleepStateStarted(getApplicationContext(), System.currentTimeMillis());
        // Stops both prefetch chains at their next step while the activity is not visible.
        mCachingAllowed = false;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        comScore.onExitForeground();
        ((SimpleApplication) getApplication()).setActivityVisible(false);
        // Unbinds only when bound and audio mode is still on; if the setting was turned off,
        // updateViewMode has already unbound.
        if (mAudioBind && mOnAudioService != null && PreferenceHelper.getAudioModeEnabled(getApplicationContext())) {
            unbindAudioService();
        }
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        if (mTopicsAsyncTask != null) {
            mTopicsAsyncTask.cancel(true);
        }
        // Set before onSaveInstanceState, so delayed work that arrives after this point skips
        // normal commit() calls.
        hasCalledSave = true;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        comScore.onEnterForeground();
        ((SimpleApplication) getApplication()).setActivityVisible(true);
        // Fragment transactions may be committed again once resumed.
        hasCalledSave = false;
        // A change made in Settings (DropDownActivity) takes effect on the way back.
        if (((SimpleApplication) getApplication()).isSettingChanged()) {
            ((SimpleApplication) getApplication()).setSettingChanged(false);
            updateViewMode();
        }
        // Rebinds only when no binding is open; the connection callback then registers this
        // activity's messenger.
        if (!mAudioBind && mAudioServiceIntent != null && mOnAudioService != null) {
            if (PreferenceHelper.getAudioModeEnabled(getApplicationContext())) {
                bindService(mAudioServiceIntent, mOnAudioService, Context.BIND_AUTO_CREATE);
                mAudioBind = true;
            }
        }
    }

    @Override
    protected void onPostResume() {
        Log.d(TAG, "onPostResume");
        super.onPostResume();


        // When the application flags the first play, the topics menu is closed and the tutorial
        // shown, reset to the current article's topic.
        if (((SimpleApplication) getApplication()).isPlayFirstTime()) {
            ((SimpleApplication) getApplication()).setPlayFirstTime(false);

            if (sIsTopicsMenuOpen) {
                closeTopicsMenuAnimation(false);
            }
            if (getCurrentArticle() != null) {
                mFtu.reset(getCurrentArticle().getTopic());
            }
            final FragmentTransaction loadingTransaction = getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(mFtu);
            loadingTransaction.commit();

            GATrackerUtils.trackScreen(getApplicationContext(), "Tutorial");
        }
        // After the app has been invisible, the adapter's header list mode is switched back, and
        // the flag is cleared only when that switch happened.
        if (ActivityLifeCycleHandler.getApplicationWasInvisible()) {
            if (mListViewAdapter != null && mListViewAdapter.getHeaderListViewEnabled()) {
                mListViewAdapter.switchViewMode();
                ActivityLifeCycleHandler.clearApplicationWasInvisible();
            }
        }
        // Keeps the topics menu at the top of the screen if it was left moved down.
        if (mTopicsMenuLayout.getY() > 0) {
            mTopicsMenuLayout.setY(0);
        }
        if(mHamburgerButtonLayout != null) {
            // Brings the hamburger button back to full opacity after channelClick or settingsClick
            // faded it to half.
            if(mHamburgerButtonLayout.getAlpha() != 1.0f) {

                AnimatorSet animationSet = new AnimatorSet();
                animationSet.play(ObjectAnimator.ofFloat(mHamburgerButtonLayout, "alpha", 1.0f));
                animationSet.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        if (mTopicsAsyncTask != null) {
            mTopicsAsyncTask.cancel(true);
        }

        if (mArticles != null) {
            // Clears the shared list; the adapter holds the same object, so it is emptied too.
            mArticles.clear();
        }

        if (mAds != null) {
            mAds.destroy();
            mAds = null;
        }

        if (mAudioServiceIntent != null) {
            stopService(mAudioServiceIntent);
        }

        // The static states would otherwise carry this instance's screen into the next one
        // created.
        currentState = States.ArticleCard;
        prevState = null;

        closeProgress();

        // A deferred cache clear requested through PreferenceHelper is carried out here once and
        // the request reset.
        if (PreferenceHelper.isCacheToBeCleared(getApplicationContext())) {
            PreferenceHelper.setCacheToBeCleared(getApplicationContext(), false);
            CommonUtils.clearCache(this);
        }

        if (mReceiver != null) {
            mReceiver.removeReceiver();
            mReceiver = null;
        }

        // Detaches drawable callbacks and removes child views so the view tree stops referencing
        // this activity.
        unbindDrawables(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();

        // A zero sleep mark means the next onStart does not count as returning from a long
        // absence.
        PreferenceHelper.setSleepStateStarted(getApplicationContext(), 0L);

        if (mListViewAdapter != null) {
            mListViewAdapter.clearImagesCache(true);
        }

        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }

        // Stops every tracked detail service, then drops the list so later requests are not
        // tracked.
        clearBackgroundProcesses();
        mBackgroundProcesses = null;
        mCachingAllowed = false;
    }

    /**
     * Recursively clears each background's callback. AdapterView is skipped because it throws
     * UnsupportedOperationException from removeAllViews.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }

    }

    /**
     * Stops every tracked detail service and empties the list; does nothing after onDestroy has
     * set it to null.
     */
    private void clearBackgroundProcesses() {
        if (mBackgroundProcesses != null) {
            for (Intent backgroundIntent : mBackgroundProcesses) {
                stopService(backgroundIntent);
            }
            mBackgroundProcesses.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // STATE_INDEX holds the current article's index in mArticles, or -1 when there is no
        // current article or audio mode is active.
        outState.putSerializable(STATE_CURRENT, currentState);
        outState.putSerializable(STATE_PREV, prevState);
        outState.putBoolean(ON_PAUSE_CALLED, hasCalledSave);
        final ArticleV2 article = getCurrentArticle();
        int position = -1;
        if (article != null && currentState != States.AudioMode) {
            position = getViewPagerPosition(article.getArticleId());
        }
        outState.putInt(STATE_INDEX, position);
        hasCalledSave = true;
        // Running tasks are cancelled here as well, because onSaveInstanceState can arrive while
        // they are still running.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        if (mTopicsAsyncTask != null) {
            mTopicsAsyncTask.cancel(true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG
                , " requestCode : " + requestCode +  "\n" +
              " resultCode: " + resultCode);
    }

    @Override
    public void FragmentListener_onClickTopics() {
        Log.d(TAG, "FragmentListener_onClickTopics");

        // Opening the menu from audio playback first stops the audio and treats the screen as the
        // detail view, so the branch below handles it.
        if (MainActivity.currentState == States.AudioMode || MainActivity.currentState == States.AudioResumed) {
            sendAudioStop();
            prevState = currentState;
            currentState = States.ArticleDetail;
            PreferenceHelper.setHasplayedJingle(getApplicationContext(), false);
        }

        if (currentState == States.ArticleCard) {
            if (sIsTopicsMenuOpen) {
                closeTopicsMenuAnimation(false);
            } else {
                openTopicsMenuAnimation();
            }
        } else if (currentState == States.ArticleDetail || currentState == States.TopicsMenu) {
            if (sIsTopicsMenuOpen) {
                closeTopicsMenuAnimation(false);
                mDetailFragment.setScrollable(true);
            } else {
                mDetailFragment.setScrollable(false);
                openTopicsMenuAnimation();
            }
        }
    }

    /**
     * Marks the tapped topic, then loads its articles after 300 ms. When the menu had been opened
     * over the detail view, the detail is hidden and the state returns to the card list.
     */
    public void onTopicItemClickEvent(int position) {
        if (mTopicMenuListAdapter != null) {
            mTopicMenuListAdapter.updateData(position);
            loadArticlesByTopicWithDelay(mTopicMenuListAdapter.getTitle(position));
        }
        if (prevState == States.ArticleDetail) {
            final FragmentTransaction loadingTransaction = getSupportFragmentManager()
                    .beginTransaction()
                    .hide(mDetailFragment);
            loadingTransaction.commitAllowingStateLoss();

            mTopBarCollapseIcon.setVisibility(View.VISIBLE);
            mTopBarShareIcon.setVisibility(View.GONE);

            prevState = currentState;
            currentState = States.ArticleCard;
        }
    }

    /***
     * Called when a card is clicked; opens gallery, video, promotion or article details
     */
    public void onClickEvent(ArticleV2 article) {
        // Order of checks: gallery or video cards go to their own activities first; otherwise,
        // unless a refresh is running, a full-screen ad, a promotion link or the detail view
        // opens.
        Log.d(TAG, "onClickEvent");
        if (!openGalleryOrVideoCard(article)) {
            if (!mBusyLoadingMore) {
                String articleId = "";
                if (article != null) {
                    articleId = article.getArticleId();
                }

                // Example: with an ad ready, the 2nd, 4th and 6th openings show the ad instead of
                // the article.
                ++mDetailViewOpenedCount;
                if (mAds != null && mDetailViewOpenedCount % ADS_FULLSCREEN == 0
                        && !mAds.fullScreenAdsLoadFailed() && mAds.fullScreenAdsReady()) {
                    mAds.showFullScreenAd();
                } else if (article != null && article.isPromotionArticle()) {
                    CommonUtils.openInAppBrowser(this, article.getUrl(), article.getTitle(), "web_link", "Article Snapshot");
                    overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
                    setArticleRead();
                } else {
                    showArticleDetailFragment(articleId);
                }
            }
        }
    }

    @Override
    public void FragmentListener_onClick() {
        // A null article makes openGalleryOrVideoCard and the detail path fall back to
        // getCurrentArticle.
        onClickEvent(null);
    }

    /**
     * Returns true when the card was handled here, including offline gallery or video cards, which
     * only get the offline message. It returns false while the menu is open, for other types, or
     * when there is no usable media, so the caller opens the detail view.
     */
    public boolean openGalleryOrVideoCard(ArticleV2 article) {
        Log.d(TAG, "openGalleryOrVideoCard");
        boolean found = false;

        if (isTopicsMenuOpen()) {
            found = false;
        } else {
            if (article == null) {
                article = getCurrentArticle();
            }

            if (article != null) {
                String type = article.getType();
                // getType() must not return null here.
                if (type.equals(GALLERY_TYPE) || type.equals(VIDEO_TYPE)) {
                    if (CommonUtils.isOnline(this)) {
                        if (type.equals(GALLERY_TYPE)) {

                            ArticleDetailsDataSource db = new ArticleDetailsDataSource(getApplicationContext());
                            StoryData sd = db.get(article.getArticleId());

                            if (sd != null) {
                                String imagesJson = sd.getImagesJSON();

                                if (imagesJson != null && !imagesJson.isEmpty()) {
                                    Crashlytics.getInstance().core.setString("Last gallery card: ", article.getArticleId());
                                    Intent intent = new Intent(this, SlideShowActivity.class);
                                    intent.putExtra("PARAM", imagesJson);
                                    intent.putExtra("article_headline", article.getTitle());
                                    startActivity(intent);
                                    found = true;
                                    setArticleRead();
                                }
                            }
                        } else if (type.equals(VIDEO_TYPE)) {
                            String videoId = article.getVideoId();
                            Log.d(TAG, "openGalleryOrVideoCard video id:" + videoId);

                            if (videoId != null && !videoId.isEmpty()) {
                                // The video id is appended to a fixed streaming playlist address,
                                // which VideoActivity receives as data-src.
                                String url = "http://c.brightcove.com/services/mobile/streaming/index/master.m3u8?videoId="
                                        + videoId;
                                String caption_url = article.getVideoCaptionUrl();
                                Crashlytics.getInstance().core.setString("Last video card: ", article.getArticleId());
                                Intent intent = new Intent(this, VideoActivity.class);
                                intent.putExtra("data-src", url);
                                intent.putExtra("data-caption-url", caption_url);
                                intent.putExtra("article_headline", article.getTitle());
                                startActivity(intent);
                                found = true;
                                setArticleRead();
                            }
                        }
                    } else {
                        // Offline gallery and video cards count as handled, so no detail view
                        // opens for content that needs the network.
                        found = true;
                        if (isVisible) {
                            mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                            getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                    .show(mErrorMessage)
                                    .commit();
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Loads the cached details with related articles and authors, shows the detail fragment and
     * switches the top bar to share mode. When details are missing, it runs the two-pass path
     * described below.
     */
    private void showArticleDetailFragment(String articleId) {
        Log.d(TAG, "showArticleDetailFragment");
        closeProgress();

        // An empty id stands for the current article, and a promotion opens in the in-app browser
        // instead of the detail view.
        if (articleId.isEmpty() && getCurrentArticle() != null && getCurrentArticle().isPromotionArticle()) {
            CommonUtils.openInAppBrowser(this, getCurrentArticle().getUrl(), getCurrentArticle().getTitle(), "web_link", "Article Snapshot");
            overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
        } else {

            ArticleDetailsDataSource db = new ArticleDetailsDataSource(getApplicationContext());

            if (articleId.isEmpty()) {
                ArticleV2 article = getCurrentArticle();
                if (article != null) {
                    articleId = article.getArticleId();
                }
            }

            Crashlytics.getInstance().core.setString("Last article opened: ", articleId);
            StoryData sd = db.getAll(articleId);

            if (sd != null) {
                Log.d(TAG, "showArticleDetailFragment sd ok");
                mShowHighPriorityArticle = false;
                prevState = currentState;
                currentState = States.ArticleDetail;
                ArticleRelatedDataSource relatedDb = new ArticleRelatedDataSource(getApplicationContext());
                Log.d(TAG, "showArticleDetailFragment relatedDb count " + relatedDb.getCount());
                Log.d(TAG, "showArticleDetailFragment sd getId " + sd.getId());
                // Related articles and authors are looked up by the StoryData id, not by the
                // article id.
                sd.setRelated(relatedDb.get(sd.getId()));
                ArticleAuthorsDataSource authorDb = new ArticleAuthorsDataSource(getApplicationContext());
                sd.setAuthor(authorDb.get(sd.getId()));
                // Editors-pick comes from the tapped list entry, and is skipped when the index is
                // beyond the list.
                if (mClickedListPosition < mArticles.size()) {
                    sd.setEditorsPick(mArticles.get(mClickedListPosition).isEditorsPick());
                }
                mDetailFragment.setStoryData(sd);
                mDetailFragment.setScrollToTop();
                final FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .show(mDetailFragment);
                transaction.commitAllowingStateLoss();
                // The transaction is committed before the animation starts, so the fragment is
                // shown when it animates.
                mDetailFragment.startAnimation();

                if (!articleId.isEmpty() && (findArticle(articleId) != null) && (findArticle(articleId).getTitle() != null)) {
                    GATrackerUtils.trackEvent(getApplicationContext(), "Full Article", findArticle(articleId).getTitle());
                }

                mTopBarCollapseIcon.setVisibility(View.GONE);
                mTopBarFrame.setVisibility(View.VISIBLE);
                mHamburgerButtonLayout.setVisibility(View.VISIBLE);
                mTopBarShareIcon.setVisibility(View.VISIBLE);

                setArticleRead();

            } else {
                Log.d(TAG, "showArticleDetailFragment sd null!");

                // The missing-details path runs in two passes. The first miss requests the article
                // at high priority and shows progress. The DETAILS_RESULT_OK result then calls this method
                // again, and a second miss shows the error and resets the flag for the next
                // article.
                if (!mShowHighPriorityArticle) {
                    mShowHighPriorityArticle = true;

                    if (isVisible) {
                        showProgress(getString(R.string.loading));
                    }

                    // Load highest priority, wait and call again
                    loadArticleDetailsFromAPI(articleId, true);
                } else {

                    mShowHighPriorityArticle = false;

                    if (isVisible) {
                        mErrorMessage.setMessage(getString(R.string.no_article_details));
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .show(mErrorMessage)
                                .commitAllowingStateLoss();
                    }

                }
            }
        }
    }

    /**
     * Marks the tapped article read in memory and in the read history; nothing is recorded when
     * the adapter is null or the index is past the end of the list.
     */
    private void setArticleRead() {
        if (mArticles != null && mClickedListPosition < mArticles.size()) {
            if (mListViewAdapter != null) {
                mArticles.get(mClickedListPosition).setArticleRead(true);
                final ArticleReadHistoryDataSource historyDb = new ArticleReadHistoryDataSource(this);
                historyDb.addUpdateArticleTransaction(mArticles.get(mClickedListPosition));
            }
        }
    }

    @Override
    public void FragmentListener_onClickAudio(String articleId) {
        // An article not in the list only produces the offline message when offline; online,
        // nothing happens.
        if (!mBusyLoadingMore) {
            ArticleV2 selectedArticle = findArticle(articleId);
            if (selectedArticle != null) {
                internalClickAudio(selectedArticle);
            } else {

                if (!CommonUtils.isOnline(getApplicationContext())) {
                    mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .show(mErrorMessage)
                            .commit();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void FragmentListener_onClickShare(String articleId) {
        Log.d(TAG, "FragmentListener_onClickShare");
        if (!mBusyLoadingMore) {
            // The offline message appears only when both online checks fail.
            if(!CommonUtils.isOnline(getApplicationContext()) && !CommonUtils.isOnlineWifi(getApplicationContext())) {
                if(isVisible) {
                    mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .show(mErrorMessage)
                            .commit();
                }
            } else {
                final ArticleV2 selectedArticle = findArticle(articleId);
                if (selectedArticle != null) {
                    final ArticleDetailsDataSource db = new ArticleDetailsDataSource(getApplicationContext());
                    final StoryData sd = db.get(selectedArticle.getArticleId());
                    // Sharing needs the cached details, because the short URL comes from
                    // StoryData; without them nothing is shown.
                    if (sd != null) {
                        final ShareNativeDialog dialog = new ShareNativeDialog();
                        dialog.setSharingArticle(selectedArticle, sd.getShortUrl(), currentState);
                        dialog.setSharingProviders(this);
                    }
                }

            }
        }
    }

    @Override
    public void FragmentListener_onClose() {
        Log.d(TAG, "FragmentListener_onClose");
        // Closing from a fragment follows the same order as the back button, without finishing the
        // activity.
        clickBack();
    }

    /**
     * Builds the detail HTML from the web/main.html asset with the body placed at its BODY marker,
     * then uses jsoup to find the first media block and opens SlideShowActivity or VideoActivity
     * for it.
     */
    @Override
    public void FragmentListener_onGalleryOrVideoClick(String type) {

        ArticleDetailsDataSource db = new ArticleDetailsDataSource(getApplicationContext());
        if (getCurrentArticle() != null) {
            StoryData sd = db.get(getCurrentArticle().getArticleId());

            if (sd != null && sd.getHtmlBody() != null) {
                String html = CommonUtils.stringFromAssest(getApplicationContext(), "web/main.html");
                String body = sd.getHtmlBody();
                // Non-breaking space entities become plain spaces before parsing.
                if (body != null && body.contains("&nbsp;")) {
                    body = body.replace("&nbsp;", " ");
                }

                if (body != null) {
                    html = html.replace("<!--BODY-->", body);
                }
                if (type.equals(GALLERY_TYPE)) {
                    Crashlytics.getInstance().core.setString("Last gallery multicard: " , getCurrentArticle().getArticleId());

                    List<ImageV2> images = new ArrayList<ImageV2>();
                    Document doc = Jsoup.parse(html);
                    Elements elements = doc.select("ul.image-collection");

                    if (elements != null && elements.size() > 0) {
                        //Content has more than one image collection set, try to load first one with more than one image
                        int galleryPosition = findFirstGalleryWithMultipleImages(elements);
                        Element content = elements.get(galleryPosition);
                        if (content != null) {
                            Elements imageElements = content.getElementsByTag("img");
                            // Each img becomes an ImageV2 from its src, data-caption and
                            // data-credit attributes; an image without a caption gets an empty
                            // string, as jsoup's attr returns "" for a missing attribute.
                            for (Element src : imageElements) {
                                ImageV2 image = new ImageV2();
                                image.setImgUrl(src.attr("src"));
                                image.setCaption(src.attr("data-caption"));
                                image.setCopyright(src.attr("data-credit"));
                                images.add(image);
                            }

                            sd.setImages(images);
                            String imagesJson = sd.getImagesJSON();

                            if (imagesJson != null && !imagesJson.isEmpty()) {
                                Intent intent = new Intent(this, SlideShowActivity.class);
                                intent.putExtra("PARAM", imagesJson);
                                intent.putExtra("article_headline", getCurrentArticle().getTitle());
                                startActivity(intent);
                            }
                        }
                    }
                } else if (type.equals(VIDEO_TYPE)) {
                    Crashlytics.getInstance().core.setString("Last video multicard: " , getCurrentArticle().getArticleId());
                    Document doc = Jsoup.parse(html);
                    // Only the first video player block and its first img are used; the stream
                    // address is that image's data-src.
                    Elements elements = doc.select("div.videoplayer");
                    if (elements != null && elements.size() > 0) {
                        Element content = elements.get(0);

                        if (content != null) {
                            Element videoElement = content.getElementsByTag("img").first();
                            if (videoElement != null) {
                                String videoUrl = videoElement.attr("data-src");
                                if (videoUrl != null && !videoUrl.isEmpty()) {
                                    Intent intent = new Intent(this, VideoActivity.class);
                                    intent.putExtra("data-src", videoUrl);
                                    intent.putExtra("article_headline", getCurrentArticle().getTitle());
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: collections with 1, 3 and 5 images return 1; collections with one image each return
     * 0.
     */
    private int findFirstGalleryWithMultipleImages(Elements elements) {
        for (int i = 0; i < elements.size(); i++) {
            Element content = elements.get(i);

            if (content != null) {
                Elements imageElements = content.getElementsByTag("img");
                if (imageElements.size() > 1) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void closeClick() {
        Log.d(TAG, "closeClick");
        clickBack();
    }

    @Override
    public void channelClick() {
        // Opens DropDownActivity sized to the screen and fades the hamburger button to half
        // opacity; onPostResume restores it.
        Log.d(TAG, "channelClick");
        hideErrorMessage(true);
        loadHeaderFragment(null);

        Intent intent = new Intent(this, DropDownActivity.class);
        intent.putExtra("PARAMETER_DROPDOWN_TYPE", (Parcelable) DropDownTypes.CHANNEL_FINDER);
        intent.putExtra("PARAMETER_DROPDOWN_WIDTH", mSize.x);
        intent.putExtra("PARAMETER_DROPDOWN_BUTTON_WIDTH", (int) mTopicsButtonWidth);
        intent.putExtra("PARAMETER_DROPDOWN_HEIGHT", mDisplayMetrics.heightPixels);
        startActivity(intent);

        //Fade out hamburgerButton
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(ObjectAnimator.ofFloat(mHamburgerButtonLayout, "alpha", 0.5f));
        animationSet.start();

    }

    @Override
    public void settingsClick() {
        Log.d(TAG, "settingsClick");
        hideErrorMessage(true);
        loadHeaderFragment(null);

        Intent intent = new Intent(this, DropDownActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("PARAMETER_DROPDOWN_TYPE", (Parcelable) DropDownTypes.SETTING);
        intent.putExtra("PARAMETER_DROPDOWN_WIDTH", mSize.x);
        // Leave the top header uncovered
        intent.putExtra("PARAMETER_DROPDOWN_HEIGHT", (int) (mDisplayMetrics.heightPixels - mHeaderButtonWidth));
        intent.putExtra("PARAMETER_DROPDOWN_BUTTON_WIDTH", (int) mTopicsButtonWidth);
        startActivity(intent);

        //Fade out hamburgerButton
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(ObjectAnimator.ofFloat(mHamburgerButtonLayout, "alpha", 0.5f));
        animationSet.start();

    }

    @Override
    public void onHeaderClick() {
        // A header tap scrolls the detail view to the top, but only while the detail view is in
        // front.
        if (MainActivity.currentState == States.ArticleDetail) {
            Fragment articleDetailFragment = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
            ((ArticleDetailFragment) articleDetailFragment).setScrollToTop();
        }
    }

    /**
     * Queues the article in the audio service and records AudioMode, so back and the topics button
     * later stop playback.
     */
    private void internalClickAudio(ArticleV2 selectedArticle) {
        Log.d(TAG, "internalClickAudio");
        if (selectedArticle != null) {
            queueTts(selectedArticle.getArticleId());
            prevState = currentState;
            currentState = States.AudioMode;
        }
    }

    private void sendAudioStop() {
        Log.d(TAG, "sendAudioStop");
        // The detail's audio button is unselected right away, without waiting for the service to
        // confirm.
        Message msg = AudioMessageBuilder.stop(audioIncomingMessenger);
        sendToService(msg);
        mDetailFragment.unSelectAudioButton();
    }

    private void queueTts(String selectedAudioId) {
        Log.d(TAG, "queueTts");
        mIsPlaying = false;
        Message msg;

        if (selectedAudioId != null && selectedAudioId.length() > 0) {
            msg = AudioMessageBuilder.playTtsQueue(audioIncomingMessenger, selectedAudioId);
        } else {
            // An empty or null id falls back to the tapped list entry.
            msg = AudioMessageBuilder.playTtsQueue(audioIncomingMessenger, mArticles.get(mClickedListPosition).getArticleId());
        }
        sendToService(msg);
    }

    /**
     * Tells the service whether playback was in AudioMode when unregistering, then unbinds and
     * marks the binding closed.
     */
    void unbindAudioService() {
        Log.d(TAG, "unbindAudioService");
        if (mAudioServiceMessanger != null) {
            Message msg = AudioMessageBuilder.unregister(audioIncomingMessenger, currentState == MainActivity.States.AudioMode);
            sendToService(msg);
        }
        unbindService(mOnAudioService);
        mAudioBind = false;
    }

    @SuppressWarnings("unused")
    private void playJingle(MediaPlayer.OnCompletionListener onCompletionListener) {
        Log.d(TAG, "playJingle");
        MediaPlayer m;
        try {
            m = new MediaPlayer();
            if (m.isPlaying()) {
                m.stop();
                m.release();
                m = new MediaPlayer();
            }
            // openFd returns a descriptor into the packaged asset file, so the start offset and
            // length select the asset's bytes within it.
            AssetFileDescriptor descriptor = getAssets().openFd("audio/ajam_jingle.mp3");
            m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            m.prepare();
            m.setVolume(1f, 1f);
            m.setLooping(false);
            m.start();
            m.setOnCompletionListener(onCompletionListener);
        } catch (Exception e) {
            Log.e(e.getLocalizedMessage(), "Exception in playJingle");
        }
    }

    @Override
    public void tts_onPause(boolean pause) {
        Log.d(TAG, "tts_onPause");
        Message msg;
        // true sends pause and false sends resume; the reply updates buttons through
        // AudioIncomingHandler.
        if (pause) {
            msg = AudioMessageBuilder.pause(audioIncomingMessenger);
        } else {
            msg = AudioMessageBuilder.resume(audioIncomingMessenger);
        }
        sendToService(msg);
    }

    private void sendToService(Message msg) {
        Log.d(TAG, "sendToService");
        try {
            // A RemoteException is only logged.
            mAudioServiceMessanger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public static boolean isTopicsMenuOpen() {
        return sIsTopicsMenuOpen;
    }

    private void loadArticlesByTopicWithDelay(final String topic) {

        // The topic's articles load 300 ms after the tap.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadArticlesByTopic(topic);
            }
        }, 300);

    }

    /**
     * If the menu is open, the articles are loaded after its close animation; otherwise they are
     * read now and the first 10 articles' details requested. Online only, it then reports timing
     * and the choice, stores the topic and resets the paging marker.
     */
    private void loadArticlesByTopic(String topic) {
        cancelAllBackgroundProcesses();
        mTopicType = topic;

        if (sIsTopicsMenuOpen) {
            closeTopicsMenuAnimation(true);
        } else {
            ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());
            List<ArticleV2> newArticles;
            // ALL_TOPICS reads the newest articles, any other topic only that topic's, both from
            // offset 0.
            if (mTopicType.equals(ALL_TOPICS)) {
                newArticles = db.getLatest(0);
            } else {
                newArticles = db.getTopicArticles(mTopicType, 0);
            }
            if (newArticles != null && newArticles.size() > 0) {
                updateArticlesFromDatabase(newArticles);
                loadArticleDetailsFromAPI("", false);
                // Both prefetch cursors restart at the first article of the new list.
                mArticleImagesCacheCount = 0;
                mDetailImagesCacheCount = 0;
            } else {
                if (!CommonUtils.isOnline(getApplicationContext())) {
                    mErrorMessage.setMessage(getString(R.string.no_topic_articles));
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .show(mErrorMessage)
                            .commitAllowingStateLoss();
                }
            }
        }

        if (CommonUtils.isOnline(getApplicationContext()) || CommonUtils.isOnlineWifi(getApplicationContext())) {
            if (mTopicVisibleTime > 0) {
                GATrackerUtils.trackEvent(getApplicationContext(), "Topic menu", mTopicType, "timing",
                        convertTime(System.currentTimeMillis() - mTopicVisibleTime));
            }
            mTopicVisibleTime = System.currentTimeMillis();
            GATrackerUtils.trackEvent(getApplicationContext(), "Topic menu", "topics", "click", mTopicType);

            PreferenceHelper.setTopicType(getApplicationContext(), mTopicType);

            mListOldLastItem = 0;
        }
    }

    private void cancelAllBackgroundProcesses() {
        // Stops pending image loads and the topics task before the list is replaced.
        ImageLoader.getInstance().stop();
        if (mTopicsAsyncTask != null) {
            mTopicsAsyncTask.cancel(true);
        }
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, shown as "1h 02m 05s"; hours wrap at 24.
     */
    private static String convertTime(long milliSeconds) {

        long seconds = milliSeconds / 1000;
        long remain_secs = seconds % 60;
        long remain_mins = (seconds / 60) % 60;
        long remain_hours = (seconds / 3600) % 24;

        return String.format("%dh %02dm %02ds", remain_hours, remain_mins, remain_secs);
    }

    /**
     * Fixed topic titles used when the topics task finds itself cancelled before reading the
     * database.
     */
    private List<TopicData> getDefaultTopics() {
        List<TopicData> topics = new ArrayList<TopicData>();
        String[] titles = new String[]{"U.S.", "International", "Economy", "Technology", "Science", "Environment", "Sports", "Culture", "Human Rights"};
        for (String title : titles) {
            TopicData data = new TopicData();
            data.setTitle(title);
            topics.add(data);
        }

        return topics;
    }

    /**
     * Slides the front layout and hamburger right to screen width minus button width (930 px for
     * 1080 and 150) while the menu slides from -width to 0, then dims the front to half opacity
     * and records TopicsMenu with the previous screen in prevState.
     */
    private void openTopicsMenuAnimation() {
        if (!mBusyLoadingMore) {
            Log.d(TAG, "openTopicsMenuAnimation");

            mTopicsButton.showArrowAnimation();

            sIsTopicsMenuOpen = true;
            mTopicMenuListView.setSelection(0);

            closeProgress();

            GATrackerUtils.trackEvent(getApplicationContext(), "Topic menu", "topics", "open");

            AnimatorSet animationSet = new AnimatorSet();

            animationSet.playTogether(ObjectAnimator.ofFloat(mFrontLayout, "x", mSize.x - mTopicsButtonWidth),
                    ObjectAnimator.ofFloat(mTopicsMenuLayout, "x", -mSize.x, 0),
                    ObjectAnimator.ofFloat(mHamburgerButtonLayout, "x", mSize.x - mTopicsButtonWidth));
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFrontLayout.setAlpha(0.5f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animationSet.start();

            // Taps on the list layout are switched off while the menu covers it.
            mListLayout.setClickable(false);

            prevState = currentState;
            currentState = States.TopicsMenu;
            Log.d(TAG, "openTopicsMenuAnimation mOfflineTopics: " + mOfflineTopics);
            // Topics read while offline are reloaded when the menu opens online.
            if (mOfflineTopics && CommonUtils.isOnline(getApplicationContext())) {
                if (mTopicsAsyncTask != null) {
                    mTopicsAsyncTask.cancel(true);
                }
                mTopicsAsyncTask = new UpdateTopicsAsyncTask().execute();
            }
        }
    }

    /**
     * Closes the topic menu
     *
     * @param reload if true reloads the articles of the selected topic after the animation
     */
    private void closeTopicsMenuAnimation(final boolean reload) {
        Log.d(TAG, "closeTopicsMenuAnimation");

        GATrackerUtils.trackEvent(getApplicationContext(), "Topic menu", "topics", "close");
        mTopicsButton.showHamburgerAnimation();

        // Cleared at once rather than at the end of the animation, so checks during the slide
        // already see the menu closed.
        sIsTopicsMenuOpen = false;
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(ObjectAnimator.ofFloat(mFrontLayout, "x", 0),
                ObjectAnimator.ofFloat(mTopicsMenuLayout, "x", mTopicsButtonWidth - mSize.x),
                ObjectAnimator.ofFloat(mHamburgerButtonLayout, "x", 0),
                ObjectAnimator.ofFloat(mFrontLayout, "alpha", 1));
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With reload, the topic's articles are read 120 ms after the slide ends.
                if (reload) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());
                            List<ArticleV2> newArticles;
                            if (mTopicType.equals(ALL_TOPICS)) {
                                newArticles = db.getLatest(0);
                            } else {
                                newArticles = db.getTopicArticles(mTopicType, 0);
                            }

                            if (newArticles != null && newArticles.size() > 0) {
                                updateArticlesFromDatabase(newArticles);
                                loadArticleDetailsFromAPI("", false);
                            } else {
                                if (!CommonUtils.isOnline(getApplicationContext())) {
                                    mErrorMessage.setMessage(getString(R.string.no_topic_articles));
                                    getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                            .show(mErrorMessage)
                                            .commitAllowingStateLoss();
                                }
                            }
                        }
                    }, 120);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animSet.start();
        Fragment headerFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_HEADER);

        // The list becomes clickable again only when the menu was opened from the card list.
        mListLayout.setClickable(prevState == States.ArticleCard);
        // Returns currentState to whichever of ArticleDetail or ArticleCard was in prevState when
        // the menu opened. After the first branch runs, prevState holds TopicsMenu, so the second
        // does not also run.
        if (prevState == States.ArticleDetail) {
            prevState = currentState;
            currentState = States.ArticleDetail;
        }
        if (prevState == States.ArticleCard) {
            prevState = currentState;
            currentState = States.ArticleCard;
        }

        // A setting changed while the menu was open is applied when it closes.
        if (((SimpleApplication) getApplication()).isSettingChanged()) {
            Log.d(TAG, "Setting changed!");
            ((SimpleApplication) getApplication()).setSettingChanged(false);
            updateViewMode();
        }
    }

    /**
     * Applies a changed setting: resets list tracking and scroll, starts and binds or unbinds and
     * stops the audio service to match the audio setting, and closes the detail view back to the
     * card list.
     */
    private void updateViewMode() {
        Log.d(TAG, "Compact or Large list");
        mBackgroundProcesses = new ArrayList<Intent>();
        mListOldLastItem = 0;

        mListView.setVisibility(View.VISIBLE);
        mListLayout.setClickable(false);
        mListLayout = findViewById(R.id.compactListViewLayout);

        mListView.setSelection(0);

        if (PreferenceHelper.getAudioModeEnabled(getApplicationContext())) {
            if (mAudioServiceIntent == null) {
                mAudioServiceIntent = new Intent(this, StreamAudio.class);
                startService(mAudioServiceIntent);
            }
            if (mAudioServiceIntent != null && mOnAudioService != null) {
                bindService(mAudioServiceIntent, mOnAudioService, Context.BIND_AUTO_CREATE);
                mAudioBind = true;
            }
        } else {
            if (mOnAudioService != null && mAudioBind) {
                unbindAudioService();
            }

            if (mAudioServiceIntent != null) {
                stopService(mAudioServiceIntent);
                mAudioServiceIntent = null;
            }
        }

        if (currentState == States.ArticleDetail) {
            final FragmentTransaction backToCardTransaction = getSupportFragmentManager()
                    .beginTransaction()
                    .hide(mDetailFragment);
            backToCardTransaction.commitAllowingStateLoss();

            mTopBarCollapseIcon.setVisibility(View.VISIBLE);
            mTopBarShareIcon.setVisibility(View.GONE);

            prevState = currentState;
            currentState = States.ArticleCard;
        }
    }

    /**
     * On first use shows the tutorial, otherwise hides the splash screen.
     */
    private void firstLoad() {
        Log.d(TAG, "firstLoad, currentState: " + currentState);
        if (PreferenceHelper.isFTU(getApplicationContext())) {
            Log.d(TAG, "firstLoad isFTU: true");
            Log.d(TAG, "firstLoad mWidgetDetailNotFound: " + mWidgetDetailNotFound);
            Log.d(TAG, "firstLoad mWidgetArticleId: " + mWidgetArticleId);
            // The tutorial is deferred while the detail view is open or a widget launch is in
            // progress, and the first-use flag is cleared only when it is shown.
            if(currentState != States.ArticleDetail && !mWidgetDetailNotFound && mWidgetArticleId.isEmpty()) {
                PreferenceHelper.setFTU(this, false);
                if(isVisible) {
                    ArticleV2 article = getCurrentArticle();
                    if(article != null) {
                        mFtu.reset(article.getTopic());
                    }
                    final FragmentTransaction loadingTransaction = getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.hold, R.anim.anim_out)
                            .show(mFtu);
                    loadingTransaction.commitAllowingStateLoss();
                    GATrackerUtils.trackScreen(getApplicationContext(), "Tutorial");
                }
            } else {
                Log.d(TAG, "firstLoad, launched from widget, do not show Tutorial at this phase.");
            }
        } else {
            Log.d(TAG, "firstLoad: no");

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The hide is posted to run after the current message, and it is skipped while
                    // hasCalledSave is set (from onPause or onSaveInstanceState until onResume).
                    if (!hasCalledSave) {
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.hold, R.anim.anim_out)
                                .hide(mSplash)
                                .commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    private void showLoadingMore(int gravity) {
        Log.d(TAG, "showLoadingMore");

        if(isVisible && !isFinishing()) {
            getSupportFragmentManager().
                    beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(mLoadMoreBottom)
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Caches the list image of one article at a time, continuing with the next one afterwards.
     */
    private void cacheArticleImages() {
        try {
            if(mCachingAllowed && CommonUtils.isOnline(getApplicationContext())) {
                if (mArticles != null && mArticles.size() > 0) {
                    // The chain ends when the cursor reaches the end of the list; each step
                    // handles one article and schedules the next through
                    // continueCachingArticleImages.
                    if (mArticleImagesCacheCount < mArticles.size()) {
                        String imageUri = "";
                        ArticleV2 article = mArticles.get(mArticleImagesCacheCount);
                        // The medium image URL is preferred, then small, then the generic image
                        // URL.
                        if (article.getMediumImgUrl() != null && article.getMediumImgUrl().length() > 0) {
                            imageUri = article.getMediumImgUrl();
                        } else if (article.getSmallImgUrl() != null && article.getSmallImgUrl().length() > 0) {
                            imageUri = article.getSmallImgUrl();
                        } else if (article.getImageUrl() != null && article.getImageUrl().length() > 0) {
                            imageUri = article.getImageUrl();
                        }
                        if (!imageUri.isEmpty()) {
                            // An image already in the disk cache skips the download and moves on
                            // to the next article.
                            File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                            if (imageFile != null && imageFile.exists()) {
                                continueCachingArticleImages();
                            } else {
                                ImageLoader.getInstance().loadImage(imageUri,
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                                Log.d(TAG, "Background image caching failed for image: " + s + " : " + failReason.toString());
                                                continueCachingArticleImages();
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                                Log.d(TAG, "Background image cached to disk: " + s);
                                                continueCachingArticleImages();
                                            }
                                        });
                            }
                        } else {
                            continueCachingArticleImages();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot cache article images: " + e.toString());
        }

    }

    /**
     * Prefetches every image referenced by src in the cached HTML body of the article at
     * mDetailImagesCacheCount, then moves to the next article through continueCachingDetailImages.
     */
    private void cacheArticleDetailsImages() {
        try {
            if(mCachingAllowed && CommonUtils.isOnline(getApplicationContext())) {
                if (mArticles != null && mArticles.size() > 0) {
                    if (mDetailImagesCacheCount < mArticles.size()) {
                        ArticleDetailsDataSource db = new ArticleDetailsDataSource(getApplicationContext());
                        StoryData sd = db.get(mArticles.get(mDetailImagesCacheCount).getArticleId());
                        if (sd != null && sd.getHtmlBody() != null) {
                            Document doc = Jsoup.parse(sd.getHtmlBody());
                            Elements media = doc.select("[src]");
                            // The chain moves on to the next article once, when the last of this
                            // article's images is done.
                            final AtomicInteger pending = new AtomicInteger(media.size());
                            for (Element src : media) {
                                // jsoup's abs: prefix reads the src attribute as an absolute URL.
                                File imageFile = ImageLoader.getInstance().getDiskCache().get(src.attr("abs:src"));
                                if (imageFile != null && imageFile.exists()) {
                                    if (pending.decrementAndGet() == 0) continueCachingDetailImages();
                                } else {
                                    ImageLoader.getInstance().loadImage(src.attr("abs:src"), new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                                            Log.d(TAG, "Detail image caching failed for image: " + s + " : " + failReason.toString());
                                            if (pending.decrementAndGet() == 0) continueCachingDetailImages();
                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                            Log.d(TAG, "Detail image cached to disk: " + s);
                                            if (pending.decrementAndGet() == 0) continueCachingDetailImages();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot cache detail images: " + e.toString());
        }
    }

    /**
     * Waits 500 ms, then advances the cursor and runs the next step, so the gap is the same
     * whether the image came from disk or the network.
     */
    private void continueCachingArticleImages() {
        int delay = 500;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                ++mArticleImagesCacheCount;
                cacheArticleImages();
            }
        }, delay);

    }

    private void continueCachingDetailImages() {
        int delay = 500;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                ++mDetailImagesCacheCount;
                cacheArticleDetailsImages();
            }
        }, delay);
    }

    /**
     * Handles intents launched by the widget or carrying developer options
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        // If there are no articles, open as normal activity start
        if (mArticles.size() > 0) {
            // The widget article is opened here only when the list is already loaded.
            String articleId = intent.getStringExtra("WIDGET_ARTICLE_ID");
            if (articleId != null && !articleId.equals("")) {
                openArticleDetailFromWidget(articleId, intent);
            }
        }

        int devOpt = intent.getIntExtra(DEV_OPT, 0);
        // Any non-zero developer option closes the menu, reloads topics, resets the topic to
        // ALL_TOPICS, shows a message and starts a new startup fetch.
        if (devOpt != 0) {
            closeTopicsMenuAnimation(false);
            if (mTopicsAsyncTask != null) {
                mTopicsAsyncTask.cancel(true);
            }
            mTopicType = ALL_TOPICS;
            mTopicsAsyncTask = new UpdateTopicsAsyncTask().execute();
            if (devOpt == DEV_ON_STAGING) {
                Log.d(TAG, "DEV ON Staging");
                mErrorMessage.setMessage(getResources().getString(R.string.dev_mode_on_staging));
            } else if (devOpt == DEV_ON_DEMO) {
                mErrorMessage.setMessage(getResources().getString(R.string.dev_mode_on_demo));
                Log.d(TAG, "DEV ON Demo");
            } else if (devOpt == DEV_OFF) {
                mErrorMessage.setMessage(getResources().getString(R.string.dev_mode_off));
                Log.d(TAG, "DEV OFF");
            }
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(mErrorMessage)
                    .commitAllowingStateLoss();
            checkNewArticlesFromAPI();
        }
    }

    /**
     * Returns the tapped list entry, or null when the list is shorter than the stored position.
     */
    private ArticleV2 getCurrentArticle() {
        Log.i(TAG, "getCurrentArticle");
        ArticleV2 result = null;
        if (mArticles != null) {
            if (mArticles.size() > mClickedListPosition) {
                result = mArticles.get(mClickedListPosition);
            }
        }
        return result;
    }

    /**
     * Linear search returning the first entry with an equal id, or null.
     */
    private ArticleV2 findArticle(String articleId) {
        Log.i(TAG, "findArticle");
        if (mArticles != null) {
        for (ArticleV2 article : mArticles) {
            if (article.getArticleId().equals(articleId))
                return article;
            }
        }
        return null;
    }

    private void checkNewArticlesFromAPI() {
        Log.i(TAG, "checkNewArticlesFromAPI");
        // On first use with no connection, OfflineActivity replaces this activity, because there
        // is nothing cached to show.
        if (!CommonUtils.isOnline(getApplicationContext()) && (PreferenceHelper.isFTU(getApplicationContext()))) {
            Log.d(TAG, "checkNewArticlesFromAPI first startup in offline");

            Intent intent = new Intent(this, OfflineActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(R.anim.hold, R.anim.hold);
            finish();
        } else {
            // The startup request carries mReceiver, so its result comes back through
            // onReceiveResult.
            final Intent updateIntent = new Intent(this, ArticleUtils.class);
            updateIntent.putExtra("PARAM_RECEIVER_TAG", mReceiver);
            updateIntent.putExtra("PARAM_STATE", "STARTUP");
            startService(updateIntent);
        }
    }

    /**
     * Starts the article details update service; the result arrives in onReceiveResult().
     *
     * @param highPriority stops the running background detail requests before starting this one
     */
    private void loadArticleDetailsFromAPI(String articleId, boolean highPriority) {
        Log.i(TAG, "loadArticleDetailsFromAPI");
        if(highPriority) {
            if (mBackgroundProcesses != null) {
                for (Intent backgroundIntent : mBackgroundProcesses) {
                    stopService(backgroundIntent);
                }
            }
        }
            final Intent intent = new Intent(this, ArticleUtils.class);
            intent.putExtra("PARAM_RECEIVER_TAG", mReceiver);
            intent.putExtra("PARAM_STATE", "DETAILS");
            intent.putExtra(HIGH_PRIORITY, highPriority);
            // A non-empty id sends just that id; otherwise the first 10 list ids are sent in an
            // array always sized 10, so with 4 articles the last 6 slots are null.
            if (!articleId.isEmpty()) {
                String[] articleIdArray = {articleId};
                intent.putExtra("PARAM_ARTICLE_ID", articleIdArray);
            } else {
                String[] articleIdArray = new String[10];
                final int size = Math.min(10, mArticles.size());
                for (int j = 0; j < size; j++) {
                    articleIdArray[j] = mArticles.get(j).getArticleId();
                }
                intent.putExtra("PARAM_ARTICLE_ID", articleIdArray);
            }
        // The id tag lets onReceiveResult find and stop this intent when its result arrives.
        if (mBackgroundProcesses != null) {
                intent.putExtra(BACKGROUND_PROCESS_ID, mBackgroundProcessId++);
                mBackgroundProcesses.add(intent);
        }
            startService(intent);
    }

    /**
     * Requests details for list entries from start to start + count. Example: start 20, count 10
     * and 27 articles sends ids 20 to 26 in slots 0 to 6, leaving slots 7 to 9 null.
     */
    private void loadNextArticleDetailsFromApi(int start, int nextArticlesCount) {
        Log.i(TAG, "loadNextArticleDetailsFromApi");
        final Intent intent = new Intent(this, ArticleUtils.class);
        intent.putExtra("PARAM_RECEIVER_TAG", mReceiver);
        intent.putExtra("PARAM_STATE", "NEXT_DETAILS");
        String[] articleIdArray = new String[nextArticlesCount];

        final int size = Math.min(start + nextArticlesCount, mArticles.size());
        for (int j = start, nextIndex = 0; j < size; j++, nextIndex++) {
                articleIdArray[nextIndex] = mArticles.get(j).getArticleId();
            }
            intent.putExtra("PARAM_ARTICLE_ID", articleIdArray);
        if (mBackgroundProcesses != null) {
            intent.putExtra(BACKGROUND_PROCESS_ID, mBackgroundProcessId++);
            mBackgroundProcesses.add(intent);
        }
            startService(intent);
    }

    private ArticleV2 getArticleAt(int position) {
        Log.d(TAG, "getArticleAt");
        return mArticles.get(position);
    }

    // ---------------------------------------------------------
    // PROGRESS BAR
    // ---------------------------------------------------------
    private void showProgress(String message) {
        Log.d(TAG, "showProgress");

        // Creates a dialog when none is open; otherwise only the open dialog's message changes.
        if (mProgressDialog != null) {
            mProgressDialog.updateMessage(message);
        } else {
            mProgressDialog = BorderLessProgress.show(this, null, this);
        }
    }

    private void closeProgress() {
        Log.d(TAG, "closeProgress");

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // ---------------------------------------------------------
    // BUTTON
    // ---------------------------------------------------------
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // The activity finishes only when clickBack had nothing to close.
        final boolean keepOpen = clickBack();
        if (!keepOpen)
            finish();
    }

    /**
     * Closes the topmost layer in this order: topics menu, tutorial, audio playback (which also
     * closes the detail view), then the detail view. It returns false only on the card list with
     * none of these open.
     */
    private boolean clickBack() {
        Log.d(TAG, "clickBack");
        if (sIsTopicsMenuOpen) {
            closeTopicsMenuAnimation(false);
        } else if (mFtu.isVisible()) {
            mFtu.hidefragment();
        } else if ((MainActivity.currentState == States.AudioMode || MainActivity.currentState == States.AudioResumed)) {
            sendAudioStop();
            prevState = currentState;
            currentState = MainActivity.States.ArticleDetail;
            mTopBarFrame.setVisibility(View.VISIBLE);
            PreferenceHelper.setHasplayedJingle(getApplicationContext(), false);
            mHamburgerButtonLayout.setVisibility(View.VISIBLE);
            closeDetailFragmentWithAnimation();
        } else {
            if (currentState == States.ArticleDetail) {
                closeDetailFragmentWithAnimation();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * After the detail fragment's close animation, hides it when the activity is still alive and
     * visible, then always returns the state to the card list and restores the top bar and list.
     */
    private void closeDetailFragmentWithAnimation() {
        mDetailFragment.closeAnimation(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onAnimationEnd(Animator animation) {
                //Check if activity is offline when attempting to commit
                boolean isDestroyed = false;

                // isDestroyed() needs API 17; on older devices only isFinishing and isVisible are
                // checked.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    isDestroyed = isDestroyed();
                }

                if(!isDestroyed && !isFinishing() && isVisible
                        && getSupportFragmentManager() != null && mDetailFragment != null) {
                    final FragmentTransaction backToCardTransaction = getSupportFragmentManager()
                            .beginTransaction()
                            .hide(mDetailFragment);
                    backToCardTransaction.commitAllowingStateLoss();
                }

                prevState = currentState;
                currentState = States.ArticleCard;
                if (mListLayout != null) {
                    mListLayout.setClickable(true);
                }

                if (mHamburgerButtonLayout != null) {
                    mHamburgerButtonLayout.setVisibility(View.VISIBLE);
                }

                if (mTopBarCollapseIcon != null) {
                    mTopBarCollapseIcon.setVisibility(View.VISIBLE);
                }
                if (mTopBarShareIcon != null) {
                    mTopBarShareIcon.setVisibility(View.GONE);
                }

                if (mListViewAdapter != null) {
                    // Play the read animation on the list item after returning from the detail view
                    mListViewAdapter.setReadAnimation(mClickedListPosition);
                    mListViewAdapter.disableBackImageUpdate(true);
                    mListViewAdapter.refreshData(mArticles);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListViewAdapter.disableBackImageUpdate(false);
                        }
                    }, 100);

                }
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Returns the index of the first entry with the given id, or -1; entries with a null id are
     * skipped.
     */
    private int getViewPagerPosition(String articleId) {
        Log.d(TAG, "getViewPagerPosition");
        int stateIndex = -1;
        for (int i = 0; i < mArticles.size(); i++) {
            final ArticleV2 article = mArticles.get(i);
            if (article.getArticleId() != null) {
                if (article.getArticleId().equals(articleId)) {
                    stateIndex = i;
                    break;
                }
            }
        }
        return stateIndex;
    }

    // ---------------------------------------------------------
    // INTENT
    // ---------------------------------------------------------
    @Override
    public void onReceiveResult(int resultCode, final Bundle resultData) {
        Log.d(TAG, "onReceiveResult");

        Intent intent = null;

        switch (resultCode) {
            // No new articles: topics are still reloaded, which leads to firstLoad, and the detail
            // services are stopped.
            case ArticleUtils.STARTUP_RESULT_FAILED:
                // no new articles
                mTopicsAsyncTask = new UpdateTopicsAsyncTask().execute();
                clearBackgroundProcesses();
                break;

            // The list is rebuilt for the current topic, and a pending widget article from the
            // launch intent is opened.
            case ArticleUtils.STARTUP_RESULT_OK:
                // articles updated
                mTopicsAsyncTask = new UpdateTopicsAsyncTask().execute();
                ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());
                if (mTopicType.equals(ALL_TOPICS)) {
                    updateArticlesFromDatabase(db.getLatest(0));
                } else {
                    updateArticlesFromDatabase(db.getTopicArticles(mTopicType, 0));
                }
                if (mArticles.size() > 0) {
                    intent = this.getIntent();
                    String articleId = intent.getStringExtra("WIDGET_ARTICLE_ID");
                    if (articleId != null && !articleId.equals("")) {
                        openArticleDetailFromWidget(articleId, intent);
                    }
                }
                break;

            // Offline, only ALL_TOPICS reloads, using the newest articles that have details; an
            // empty list replaces this activity with OfflineActivity.
            case ArticleUtils.STARTUP_RESULT_OFFLINE:
                // offline, show cached articles with details
                mTopicsAsyncTask = new UpdateTopicsAsyncTask().execute();
                db = new ArticleBaseDataSource(getApplicationContext());
                // We want offline state instead of normal error message
                if (mTopicType.equals(ALL_TOPICS)) {
                    updateArticlesFromDatabase(db.getLatestWithDetails());
                }

                if (mArticles.size() > 0) {
                    intent = this.getIntent();
                    String articleId = intent.getStringExtra("WIDGET_ARTICLE_ID");
                    if (articleId != null && !articleId.equals("")) {
                        openArticleDetailFromWidget(articleId, intent);
                    }
                } else {

                    intent = new Intent(this, OfflineActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(R.anim.hold, R.anim.hold);
                    finish();
                }
                clearBackgroundProcesses();

                break;

            case ArticleUtils.DETAILS_RESULT_OK:
                // article details loaded
                if (mWidgetDetailNotFound) {
                    mWidgetDetailNotFound = false;
                    showArticleDetailFragment(mWidgetArticleId);
                } else {
                    // A DETAILS result without the high-priority flag changes nothing here beyond
                    // the common steps after the switch.
                    boolean highPriority = resultData.getBoolean(HIGH_PRIORITY, false);
                    if (highPriority && (mBackgroundProcesses != null)) {
                        Intent foundProcess = null;
                        // The finished request is stopped and removed. The others, stopped when
                        // the high-priority request began, are started again.
                        for (Intent i : mBackgroundProcesses) {
                            int processId = i.getIntExtra(BACKGROUND_PROCESS_ID, 0);
                            if (resultData.getInt(BACKGROUND_PROCESS_ID) == processId) {
                                stopService(i);
                                foundProcess = i;
                            } else {
                                startService(i);
                            }
                        }

                        if (foundProcess != null) {
                            mBackgroundProcesses.remove(foundProcess);
                            foundProcess = null;
                        }

                        final String articleId[] = resultData.getStringArray("PARAM_ARTICLE_ID");
                        if (articleId != null && articleId.length > 0) {
                            // Calls showArticleDetailFragment a second time, where the cached
                            // details are now found or the missing-details error is shown.
                            showArticleDetailFragment(articleId[0]);
                        }

                    }

                }
                break;

            case ArticleUtils.NEXT_DETAILS_RESULT_OK:
                // next article details loaded
                if (mBackgroundProcesses != null) {
                    for (Intent i : mBackgroundProcesses) {
                        int processId = i.getIntExtra(BACKGROUND_PROCESS_ID, 0);
                        if (resultData.getInt(BACKGROUND_PROCESS_ID) == processId) {
                            stopService(i);
                            // The break right after remove ends the loop, so the list is not
                            // iterated after it changed.
                            mBackgroundProcesses.remove(i);
                            break;
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Any result ends the splash screen.
        if (mSplash.isVisible()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.hold, R.anim.anim_out)
                    .hide(mSplash)
                    .commitAllowingStateLoss();
        }

        // Any result also ends a running pull-to-refresh.
        if (mBusyLoadingMore) {
            mBusyLoadingMore = false;
            closeProgress();
            if (mLoadMoreBottom.isVisible()) {
                final FragmentTransaction hideLoadingTransaction = getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(mLoadMoreBottom);
                hideLoadingTransaction.commitAllowingStateLoss();
            }
        }

    }

    private void loadNewArticleFragment(int articleCount) {
        Log.d(TAG, "loadNewArticleFragment");
        Context context = getApplicationContext();
        // The toast is built for any count but shown only for a positive one.
        Toast toast = NewArticlesToast.articleNumber(context, articleCount);
        if (articleCount > 0) {
            toast.show();// Toast for number of articles
        }

    }

    @Override
    public void newArticleFragmentListener_Click() {
        Log.d(TAG, "newArticleFragmentListener_Click");
        loadHeaderFragment(null);
    }

    @Override
    public void newArticleFragmentListener_Close() {
        Log.d(TAG, "newArticleFragmentListener_Close");
        loadHeaderFragment(null);
    }

    @Override
    public void relatedArticleOfflineModeListener_Click() {
        Log.d(TAG, "relatedArticleOfflineModeListener_Click");
        mErrorMessage.setMessage(getString(R.string.currentlyoffline));
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .show(mErrorMessage)
                .commitAllowingStateLoss();
    }

    private void loadHeaderFragment(ArticleV2 article) {
        Log.d(TAG, "loadHeaderFragment");
        if (article == null) {
            article = getCurrentArticle();
        }
        // Once state has been saved, commit() would throw IllegalStateException, so the header is
        // not replaced until onResume.
        if (!hasCalledSave) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.topicsHeaderPlaceholder, HeaderFragment.init(article), FRAGMENT_HEADER)
                    .commit();
        }
    }

    /**
     * Returns true when at least one id in newArticles is missing from mArticles. Example: list
     * ids A, B and new ids B, C return true because of C; entries with a null id never match.
     */
    private boolean checkForUpdate(List<ArticleV2> newArticles) {
        boolean anyUpdatedAtAll = false;
        for (ArticleV2 b : newArticles) {
            boolean newArticleInArray = false;
            for (ArticleV2 a : mArticles) {
                if (a.getArticleId() != null) {
                    if (b.getArticleId() != null) {
                        if (a.getArticleId().equals(b.getArticleId())) {
                            newArticleInArray = true;
                        }
                    }
                }
            }
            if (newArticleInArray == false) {
                anyUpdatedAtAll = true;
            }
        }
        return anyUpdatedAtAll;
    }

    /**
     * Hides the error fragment only when it is visible; fadeOut picks whether the fade animation
     * is used.
     */
    public void hideErrorMessage(boolean fadeOut) {
        if (mErrorMessage.isVisible()) {
            final FragmentTransaction hideErrorTransaction = getSupportFragmentManager()
                    .beginTransaction();
            if (!fadeOut) {
                hideErrorTransaction.hide(mErrorMessage)
                        .commit();
            } else {
                hideErrorTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(mErrorMessage)
                        .commit();
            }
        }
    }

    /**
     * Runs on the main thread and reacts to audio service status: errors show a message and reset
     * the audio button, status updates set the play state, and a finished queue leaves audio mode
     * through clickBack.
     */
    private class AudioIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            boolean noDetails;
            switch (msg.what) {
                case StreamAudio.MSG_STATUS_ERROR:
                    Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_ERROR");
                    closeProgress();
                    if (isVisible) {
                        // Missing details get their own message; other errors show the offline
                        // message when both network checks fail, otherwise the audio error.
                        noDetails = msg.getData().getBoolean("PARAM_NO_DETAILS");
                        if (noDetails) {
                            mErrorMessage.setMessage(getString(R.string.no_article_details));
                            getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                    .show(mErrorMessage)
                                    .commit();
                        } else {
                            if (!CommonUtils.isOnline(getApplicationContext()) && !CommonUtils.isOnlineWifi(getApplicationContext())) {
                                mErrorMessage.setMessage(getString(R.string.currentlyoffline));
                            } else {
                                mErrorMessage.setMessage(getString(R.string.erroraudio));
                            }
                            if (isVisible) {
                                getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                        .show(mErrorMessage)
                                        .commitAllowingStateLoss();
                            }
                        }
                    }
                    mDetailFragment.unSelectAudioButton();
                    break;

                case StreamAudio.MSG_STATUS_CURRENT:
                    Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_CURRENT");
                    // Status is applied only in the two audio states; in other states it is only
                    // logged.
                    if (currentState == States.AudioMode || currentState == States.AudioResumed) {
                        Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_CURRENT currentState == States.AudioMode");
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            closeProgress();
                        }

                        String articleId = msg.getData().getString("PARAM_ARTICLEID");
                        if (articleId != null) {
                            Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_CURRENT currentState == States.AudioMode articleId != null");
                            // PARAM_STATUS true means playing, so the buttons are updated with the
                            // inverse.
                            mIsPlaying = msg.getData().getBoolean("PARAM_STATUS");
                            mDetailFragment.updateButtonsState(!mIsPlaying);
                        } else {
                            Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_CURRENT currentState == States.AudioMode articleId == null");
                        }
                    } else {
                        Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_CURRENT currentState=" + currentState);
                    }
                    break;

                case StreamAudio.MSG_STOP:
                    Log.d(TAG, "StreamAudio.MSG_STOP");
                    break;

                case StreamAudio.MSG_STATUS_QUEUE_DONE:
                    Log.d(TAG, "AudioIncomingHandler handleMessage StreamAudio.MSG_STATUS_QUEUE_DONE");
                    mIsPlaying = false;
                    // clickBack stops playback and closes the detail view, as the back button
                    // would in audio mode.
                    clickBack();

                    break;

                case StreamAudio.MSG_TTS_COMPLETE:
                    Log.d(TAG, "StreamAudio.MSG_TTS_COMPLETE");
                    mDetailFragment.unSelectAudioButton();
                    break;

                default:
                    Log.d(TAG, "AudioIncomingHandler handleMessage default");
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * On connection the service's messenger is stored and this activity registers for status;
     * after a disconnect sendToService has no messenger to use.
     */
    private final ServiceConnection mOnAudioService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            mAudioServiceMessanger = new Messenger(service);
            Message msg = AudioMessageBuilder.register(audioIncomingMessenger);
            sendToService(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mAudioServiceMessanger = null;
        }
    };

    @Override
    public void AdsListener_adsOpened() {
        // The empty id makes showArticleDetailFragment open the current article.
        showArticleDetailFragment("");
    }

    /**
     * Computes the physical screen diagonal and stores the tablet flag when it exceeds 6 inches;
     * it only ever stores true. Example: 1200 × 1920 pixels at 240 dpi on both axes gives 5 and 8
     * inches, sqrt(89) ≈ 9.4, so tablet.
     */
    private void setTabletDevice(DisplayMetrics dm) {
        int width = 0;
        int height = 0;
        Display display = this.getWindowManager().getDefaultDisplay();
        try {
            // includes window decorations (statusbar bar/menu bar), not user usable space
            if ((dm != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                // getRealMetrics includes system bars, so the diagonal reflects the whole panel.
                display.getRealMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;
            } else {
                // Fall back to the hidden raw size methods via reflection
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                try {
                    width = (Integer) mGetRawW.invoke(display);
                    height = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                }
            }

            // The density is stored only when both sizes were found.
            if (dm != null && width > 0 && height > 0) {
                //Setting density
                Log.d(TAG, "Save Density Dpi: " + dm.densityDpi);
                PreferenceHelper.setDensityDpi(getApplicationContext(), dm.densityDpi);

                float x = width / dm.xdpi * (width / dm.xdpi);
                float y = height / dm.ydpi * (height / dm.ydpi);

                DecimalFormat df = new DecimalFormat("#.#");
                String dp3 = df.format(Math.sqrt(x + y));

                //Getting screen inches
                if (dp3 != null && !dp3.isEmpty()) {
                    // Locales that format decimals with a comma give "9,4", so the comma becomes a
                    // dot before parsing.
                    double inches = Double.valueOf(dp3.replace(",", "."));
                    if (inches > MINIMUM_TABLET_SIZE) {
                        PreferenceHelper.setTabletDevice(getApplicationContext(), true);
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing if dimensions cannot be resolved
            Log.v(TAG, "Cannot determine screen dimension: " + ex);
        }
    }

    private void setTopicMenuWidth() {
        // Stores the visible menu width, for example 1080 - 150 = 930 px.
        PreferenceHelper.setTopicMenuWidth(getApplicationContext(), mSize.x - (int) mTopicsButtonWidth);
    }

    private void updateDataAfterSleep() {
        long currentTime = System.currentTimeMillis();
        // for long sleep time set at 3 hours.
        long shortSleepTimeOut = 3 * 60 * 60 * 1000;
        long sleepStarted = PreferenceHelper.getSleepStateStarted(getApplicationContext());
        // After more than three hours away while online, open screens are told to close, the
        // splash shows, the topic returns to ALL_TOPICS and a new startup fetch begins; the sleep
        // mark is then cleared so this runs once per absence.
        if (sleepStarted > 0 && (currentTime - sleepStarted > shortSleepTimeOut) && CommonUtils.isOnline(getApplicationContext())) {
            Log.d(TAG, "Update data after long sleep");
            Intent broadcastIntent = new Intent(BROADCAST_ACTION_CLOSE_ACTIVITY);
            sendBroadcast(broadcastIntent);
            clickBack();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.hold, R.anim.anim_out)
                        .show(mSplash)
                        .commitAllowingStateLoss();
            clearBackgroundProcesses();

            mTopicType = ALL_TOPICS;
            if (mTopicMenuListAdapter != null) {
                mTopicMenuListAdapter.setDefaultPosition();
            }

            checkNewArticlesFromAPI();

            PreferenceHelper.setSleepStateStarted(getApplicationContext(), 0l);
        }
    }

    public enum UpdateProcessTypes {
        UNKNOWN, Bottom, Top, NewArticle, BreakingNews, First
    }

    public enum ViewModes {
        ArticleCard, CompactList, LargeList
    }

    /**
     * currentState and prevState take these values; only Unknown and BehindStory are never
     * assigned in this class.
     */
    public enum States {
        Unknown, ArticleCard, ArticleDetail, AudioMode, BehindStory, AudioResumed, TopicsMenu
    }

    /**
     * Appends articles and refreshes the list adapter
     */
    private void addArticlesFromDatabase(List<ArticleV2> dbArticles) {
        if (dbArticles != null && dbArticles.size() > 0) {
            for (ArticleV2 a : dbArticles) {
                mArticles.add(a);
            }
            if (mListViewAdapter != null) {
                mListViewAdapter.refreshData(mArticles);
            }
        }
    }

    /**
     * Replaces the shown list with dbArticles, inserting ad placeholders, resets the adapter and
     * starts detail image prefetching. An empty or null result keeps the old list and shows the
     * no-articles message while visible.
     */
    private void updateArticlesFromDatabase(List<ArticleV2> dbArticles) {
        if (dbArticles != null && dbArticles.size() > 0) {
            mArticles.clear();

            for (ArticleV2 a : dbArticles) {
                // indexOf gives the first position of an equal entry, so a repeated article gets
                // the index of its first occurrence.
                int index = dbArticles.indexOf(a);
                // do not show ads in article list in case of errors
                if (mAds != null && !mAds.adsLoadFailed() && index % ADS_SLOT_MEDIUM == 0 && index > 0) {
                    SimpleArticleV2 sa = new SimpleArticleV2();
                    ArticleV2 adArticle = sa.getArticle();
                    mArticles.add(adArticle);
                }
                mArticles.add(a);
            }
            if (mListViewAdapter != null) {
                mListViewAdapter.clearImagesCache(false);
                mListViewAdapter.refreshData(mArticles);
                // Setting the adapter again returns the list to its top after the replacement.
                mListView.setAdapter(mListViewAdapter);
            }

            // Prefetching starts from the current detail cursor, which this method does not reset.
            cacheArticleDetailsImages();

        } else if (isVisible) {
            mErrorMessage.setMessage(getString(R.string.no_topic_articles));
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(mErrorMessage)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Opens the widget's article: switches to ALL_TOPICS if needed, finds the article's index in
     * the list, leaves menu, audio or tutorial, and shows its details or requests them when the
     * article is not listed. Callers only invoke it with a non-empty list, so index 0 always
     * exists.
     */
    private void openArticleDetailFromWidget(String articleId, Intent intent) {
        final ArticleBaseDataSource db = new ArticleBaseDataSource(getApplicationContext());
        int position = 0;
        boolean found = false;
        mWidgetArticleId = "";

        if (mTopicMenuListAdapter != null) {
            mTopicMenuListAdapter.setDefaultPosition();
        }

        if (!mTopicType.equals(ALL_TOPICS)) {
            loadArticlesByTopic(ALL_TOPICS);
            mWidgetArticleId = articleId;
        } else {
            List<ArticleV2> latest = db.getLatest(0);
            if (latest != null && latest.size() > 0 && mArticles.size() > 0) {
                // The list is reloaded only when the newest database article differs from the
                // first listed one.
                if (!latest.get(0).getArticleId().equals(mArticles.get(0).getArticleId())) {
                    updateArticlesFromDatabase(latest);
                }
            }
        }

        for (ArticleV2 a : mArticles) {
            if (articleId.equals(a.getArticleId())) {
                position = mArticles.indexOf(a);
                found = true;
                mWidgetArticleId = articleId;
                break;
            }
        }

        if (sIsTopicsMenuOpen) {
            closeTopicsMenuAnimation(false);
        } else if (MainActivity.currentState == States.AudioMode || MainActivity.currentState == States.AudioResumed) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                closeProgress();
            }
            sendAudioStop();
            mListLayout.setVisibility(View.VISIBLE);
            PreferenceHelper.setHasplayedJingle(getApplicationContext(), false);
        } else if (mFtu.isVisible()) {
            mFtu.hidefragment();
        }

        prevState = currentState;
        currentState = States.ArticleCard;

        // position 0 together with found false means the widget article is not in the list. Its
        // details are then requested, and the DETAILS_RESULT_OK case of onReceiveResult opens it through
        // mWidgetDetailNotFound.
        if (position == 0 && !found && !mWidgetDetailNotFound) {
            mWidgetDetailNotFound = true;
            mWidgetArticleId = articleId;

            if(CommonUtils.isOnline(getApplicationContext())) {
                PreferenceHelper.setSleepStateStarted(getApplicationContext(), 0l);
            }

            loadArticleDetailsFromAPI(mWidgetArticleId, false);
        }

        mListView.smoothScrollToPosition(0);

        if (!mArticles.get(position).isPromotionArticle() && !mWidgetDetailNotFound) {
            mClickedListPosition = position;
            showArticleDetailFragment(mWidgetArticleId);
        }

        if(intent == null) {
            intent = this.getIntent();
        }

        // The widget id is cleared in the stored intent. Later results read getIntent() in the STARTUP_RESULT_OK
        // and STARTUP_RESULT_OFFLINE cases and would otherwise open the same article again.
        intent.putExtra("WIDGET_ARTICLE_ID", "");
        setIntent(intent);
    }

    /**
     * Pairs an update type with a date; used only as the parameter type of mAsyncTask.
     */
    public class UpdateRequest {
        UpdateProcessTypes processType = UpdateProcessTypes.UNKNOWN;

        Date date;

        public UpdateRequest(UpdateProcessTypes type, Date _date) {
            processType = type;
            date = _date;
        }
    }

    /**
     * Reads topic titles off the main thread. onPostExecute clears the task field, fills the menu
     * adapter when topics were found and then runs firstLoad, which ends the splash or shows the
     * tutorial.
     */
    public class UpdateTopicsAsyncTask extends AsyncTask<Void, Void, List<TopicData>> {

        @Override
        protected void onPostExecute(List<TopicData> topics) {
            Log.d(TAG, "UpdateTopicsAsyncTask onPostExecute");
            mTopicsAsyncTask = null;
            if (!isCancelled()) {
                if (topics != null && topics.size() > 0) {
                    if (mTopicMenuListAdapter != null) {
                        mTopicMenuListAdapter.setTopics(topics);
                        // Reapplies the selected position so the marked topic stays selected after
                        // the list is replaced.
                        mTopicMenuListAdapter.updateData(mTopicMenuListAdapter.getSelectedPosition());
                    }
                }
                firstLoad();
            }
        }

        @Override
        protected List<TopicData> doInBackground(Void... params) {
            Log.d(TAG, "UpdateTopicsAsyncTask doInBackground");

            List<TopicData> topics = null;
            if (!isCancelled()) {

                if (!CommonUtils.isOnline(MainActivity.this)) {
                    mOfflineTopics = true;
                } else {
                    mOfflineTopics = false;
                }
                topics = getTopicsFromCache();
            } else {
                Log.d(TAG, "UpdateTopicsAsyncTask isCancelled for Topics, change to Default Topics.");
                topics = getDefaultTopics();
            }

            return topics;
        }
    }

    /**
     * Builds the topic list from the categories table with the top-news title first, and assigns
     * card colors by title. On an exception, the titles added so far are returned and any progress
     * dialog is closed.
     */
    private List<TopicData> getTopicsFromCache() {

        ArrayList<TopicData> td = new ArrayList<TopicData>();

        try {

            ArticleCategoryDataSource db = new ArticleCategoryDataSource(getApplicationContext());
            ArrayList<Category> categories = db.getAllCategories();

            List<String> titles = new ArrayList<String>();
            TopicData data = new TopicData();
            data.setTitle(getString(R.string.top_news_text));

            td.add(data);
            titles.add(data.getTitle());

            for (Category category : categories) {
                TopicData topicData = new TopicData();
                topicData.setTitle(category.getTitle());
                td.add(topicData);

                titles.add(topicData.getTitle());
            }

            CommonUtils.setCardColors(this, titles);

        } catch (Exception ex) {
            ex.printStackTrace();
            closeProgress();
        }

        return td;
    }

    /**
     * Callback from the BorderLessProgress dialog when the user cancels the operation
     */
    @Override
    public void progressCancelledByUser() {
        this.closeProgress();
        clickBack();
    }

}
