/*
 * Shows a swipeable image slideshow built from a JSON array passed in the intent, with a header
 * counter and a bottom caption panel that can collapse and expand. onCreate parses the slides,
 * hands them to SlideShowAdapter for the ViewPager, starts the caption collapsed and fills the
 * caption, credit and counter for the current page. Each page change collapses the caption again,
 * refreshes its text and, 100 ms later, asks the fragment of the page just left to reset its
 * image. Page fragments report taps, zooms and pinches through SlideShowItemFragmentListener,
 * which show or hide the header and caption panel.
 */
package com.alsatro.simple;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alsatro.simple.utils.GATrackerUtils;

import java.util.List;

public class SlideShowActivity extends FragmentActivity implements SlideShowItemFragmentListener {

    /**
     * Intent extra key for the JSON array string that SlideShowItem.from turns into the slides.
     */
    public static final String PARAM = "PARAM";

    /**
     * article headline. For tracking purpose
     */
    public static final String PARAM_ART_HEADLINE = "article_headline";

    private static final String TAG = "SlideShowActivity";
    private ExtendedViewPager mViewPager;
    private SlideShowAdapter mAdapter;
    private TextView mCaption;
    private TextView mCredit;
    private TextView mHeading;
    private ImageButton mCollapseIcon;
    private View mHeader;
    private View mBottomLayout;

    /**
     * True while the caption panel is expanded; toggleCollapse reads it and then flips it.
     */
    private boolean mIsOpen = true;
    /**
     * True while the header and caption panel are visible; toggleFullScreen hides them when it is
     * true and then flips it.
     */
    private boolean mIsFullScreen = true;
    /**
     * Index of the page selected before the current one, kept so the next page change knows which
     * page to reset.
     */
    private int mPreviousPosition = 0;
    private final Handler mHandler = new Handler();
    /**
     * Delayed task that resets the image of the page at mPostPosition; it does nothing if the
     * adapter no longer holds that page's fragment.
     */
    private final Runnable mResetImage = new Runnable() {
        @Override
        public void run() {
            SlideShowItemFragment fragment = mAdapter.getFragment(mPostPosition);
            if (fragment != null){
                fragment.resetImage();
            }
        }
    };

    /** position of image page view which need reset */
    private int mPostPosition = 0;

    /** list of image urls and captions and credits */
    private List<SlideShowItem> mItems;

    /** Article headline. For tracking purpose */
    private String mArticleHeadline;

    @Override
    protected void onDestroy() {
        // Drops a pending reset so it cannot run against the adapter after the activity is gone.
        mHandler.removeCallbacks(mResetImage);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_show);
        String json = getIntent().getStringExtra(PARAM);
        mItems = SlideShowItem.from(json);
        mArticleHeadline = getIntent().getStringExtra(PARAM_ART_HEADLINE);
        mAdapter = new SlideShowAdapter(getSupportFragmentManager(), mItems);

        mCaption = (TextView) findViewById(R.id.caption);
        mCaption.setTypeface(FontHelper.Helvetica_Roman(this));
        // Runs on layout passes, after onCreate has assigned mCollapseIcon; the collapse icon only
        // appears once the caption has a text layout.
        mCaption.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = mCaption.getLayout();
                if (layout != null) {
                    layout.getLineCount();
                    mCollapseIcon.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "addOnGlobalLayoutListener caption.getHeight()=" + mCaption.getHeight());
            }
        });

        mCredit = (TextView) findViewById(R.id.credit);
        mCredit.setTypeface(FontHelper.Helvetica_Roman(this));
        mCredit.setAlpha(0.0f);

        mHeader = findViewById(R.id.header);
        mHeading = (TextView) findViewById(R.id.heading);
        mHeading.setTypeface(FontHelper.Helvetica_Black(this));

        mCollapseIcon = (ImageButton) findViewById(R.id.collapseIconImageButton);
        mCollapseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCollapse();
            }
        });

        mBottomLayout = findViewById(R.id.bottomLayout);
        // Tapping the panel toggles the caption only once the icon is visible, that is, after the
        // caption has been laid out.
        mBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCollapseIcon.getVisibility() == View.VISIBLE) {
                    toggleCollapse();
                }
            }
        });

        mViewPager = (ExtendedViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAdapter);
        // mIsOpen starts true, so this first call collapses the caption to two lines with the
        // credit hidden.
        toggleCollapse();
        populateCaption();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The reset target is the page being left; removing any earlier pending reset
                // means only the latest change triggers one. Example: selecting 1 from 0 targets
                // page 0, but if page 2 is selected within 100 ms that task is dropped and only
                // page 1 is reset.
                mPostPosition = mPreviousPosition;
                mHandler.removeCallbacks(mResetImage);
                mHandler.postDelayed(mResetImage, 100);
                // Marks the caption as open and toggles it, so each new page starts collapsed, as
                // the first one does.
                mIsOpen = true;
                toggleCollapse();
                populateCaption();
                // Saved after the reset target is taken, so mPostPosition names the page left
                // rather than the new one.
                mPreviousPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shows or hides the header and caption panel together depending on mIsFullScreen, then flips
     * the flag.
     */
    private void toggleFullScreen () {

        if (mIsFullScreen){
            mHeader.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mHeader.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
        }
        mIsFullScreen = !mIsFullScreen;
    }

    /**
     * Switches between the collapsed height with two caption lines and a transparent credit, and
     * the full height with up to 14 lines and an opaque credit, then flips mIsOpen and marks the
     * icon selected while expanded.
     */
    private void toggleCollapse() {
        ViewGroup.LayoutParams parms = mBottomLayout.getLayoutParams();
        ViewGroup.LayoutParams iconParms = mCollapseIcon.getLayoutParams();
        if (mIsOpen) {
            parms.height = getResources().getDimensionPixelSize(R.dimen.caption_collapse_height);
            mCaption.setMaxLines(2);
            mCredit.setAlpha(0.0f);
        } else {
            parms.height = getResources().getDimensionPixelSize(R.dimen.caption_height);
            mCaption.setMaxLines(14);
            mCredit.setAlpha(1.0f);
        }
        mBottomLayout.requestLayout();
        mIsOpen = !mIsOpen;

        mCollapseIcon.setLayoutParams(iconParms);
        mCollapseIcon.setSelected(mIsOpen);
        mCollapseIcon.requestLayout();
    }

    /**
     * Fills the caption, credit and a one-based counter for the pager's current page; for index 2
     * of 10 slides the heading reads "3/10".
     */
    private void populateCaption() {
        SlideShowItem item = getCurrentItem();
        mCaption.setText(item.getCaption());
        mCredit.setText("Image Credit: " + item.getCredit());
        mHeading.setText(mViewPager.getCurrentItem() + 1 + "/" + mAdapter.getCount());
    }

    private SlideShowItem getCurrentItem() {
        return mAdapter.getSlideShowItem(mViewPager.getCurrentItem());
    }

    /**
     * A tap on a page toggles the header and caption panel.
     */
    @Override
    public void click() {
        toggleFullScreen();
    }

    /**
     * Zoom hides the header and caption panel if they are shown.
     */
    @Override
    public void zoom() {
        if (mIsFullScreen) {
            toggleFullScreen();
        }
    }

    /**
     * Pinch shows them again only if they are hidden.
     */
    @Override
    public void pinch() {
        if (!mIsFullScreen) {
            toggleFullScreen();
        }
    }

    /**
     * With a single slide, logs a photo-view event with the headline and that slide's URL before
     * leaving; this includes the placeholder slide SlideShowItem.from makes for empty or
     * unreadable JSON.
     */
    @Override
    public void onBackPressed() {
        if (mItems.size() == 1) {
            GATrackerUtils.trackEvent(getApplicationContext(), "Full Article",
                    mArticleHeadline, "photo_view",
                    mItems.get(0).getUrl());
        }
        super.onBackPressed();
    }
}
