/*
 * Runs a drop-down panel that shows one screen at a time in a single fragment container: settings,
 * the channel finder as input or result, or an about screen. The launching intent gives the first
 * screen and the panel and button sizes. After that, toolbar buttons and fragment listener
 * callbacks swap screens. Every close goes through closeActivity, whether it comes from a button,
 * Back, a callback or a "CLOSE_ACTIVITY" broadcast caught by the receiver. onResume and onPause
 * keep mIsVisible current, and callback-driven swaps are committed only while it is true.
 */
package com.alsatro.simple;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alsatro.simple.utils.CommonUtils;

public class DropDownActivity extends FragmentActivity implements ChannelFinderInputFragmentListener,
        ChannelFinderResultFragmentListener, SettingsFragmentListener {
    private static final String TAG = "DropDownActivity";
    /**
     * Intent extra keys read in onCreate. The three sizes are ints, with -1 meaning absent. The
     * type is a DropDownTypes parcelable that chooses the first screen.
     */
    public static final String PARAMETER_DROPDOWN_BUTTON_WIDTH = "PARAMETER_DROPDOWN_BUTTON_WIDTH";
    public static final String PARAMETER_DROPDOWN_HEIGHT = "PARAMETER_DROPDOWN_HEIGHT";
    public static final String PARAMETER_DROPDOWN_WIDTH = "PARAMETER_DROPDOWN_WIDTH";
    public static final String PARAMETER_DROPDOWN_TYPE = "PARAMETER_DROPDOWN_TYPE";
    /**
     * Local broadcast sent when an animated close starts, carrying extra ACTION set to CLOSED.
     */
    public static final String BROADCAST_ACTION = "com.alsatro.simple.DROPDOWN";
    public static final String BROADCAST_ACTION_NAME = "ACTION";
    public static final String BROADCAST_ACTION_CLOSED = "CLOSED";

    /**
     * Length in milliseconds of the open and close animator sets, also used as the input
     * fragment's location delay while opening.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Tracks whether the activity is resumed; showResult and showInput skip the fragment commit
     * while it is false.
     */
    private boolean mIsVisible = true;
    /**
     * Non-null only while the about screen is on the back stack; onBackPressed uses it to choose
     * between popping and closing.
     */
    private Fragment mAboutFragment;
    private ChannelFinderInputFragment mChannelFinderInputFragment;
    private ChannelFinderResultFragment mChannelFinderResultFragment;
    private Fragment mSettingsFragment;
    private Button mCloseButton;
    private Button mChannelButton;
    private Button mChannelButtonFilled;
    private Button mSettingButton;
    private LinearLayout mParentLayout;
    /**
     * Whether the channel finder tab is the selected one; updateChannelNumber copies it onto the
     * channel buttons' selected state when asked.
     */
    private boolean mChannelFinderActive = false;
    /**
     * Both stay -1 unless the intent supplies them, and both must be set for the animated open and
     * close paths.
     */
    private int mLayoutHeight = -1;
    private int mButtonWidth = -1;
    private View mShadowView;

    @Override
    protected void onStart() {
        super.onStart();
        // The status bar color call exists only from Lollipop, and it takes effect only with the
        // system-bar-background flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // add flag to draw background color:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.status_bar));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver at the end of onCreate, which runs on every onCreate
        // path.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SimpleApplication) getApplication()).setActivityVisible(true);
        // Refreshes the channel button from preferences on each resume but leaves its selected
        // state as it is.
        mIsVisible = true;
        updateChannelNumber(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SimpleApplication) getApplication()).setActivityVisible(false);
        mIsVisible = false;
    }

    /**
     * Shows the filled channel button labelled with the saved channel when a provider is selected
     * and a channel number exists, and otherwise the empty button. The HD number wins when
     * non-empty, and any label over three characters becomes "TV". For example, SD "45" with HD
     * "545" shows "545", while "1045" shows "TV". With updateSelection false, the buttons keep
     * their current selected state.
     */
    private void updateChannelNumber(boolean updateSelection) {
        if (PreferenceHelper.hasSelectedProvider(getApplicationContext()) && PreferenceHelper.getChannelNumber(getApplicationContext()) != null) {
            String channelNumber = PreferenceHelper.getChannelNumber(getApplicationContext());
            String channelNumberHD = PreferenceHelper.getHDChannelNumber(getApplicationContext());
            if (channelNumberHD != null && channelNumberHD.length() > 0)
                channelNumber = channelNumberHD;
            final int maxChannelNumberLength = 3;
            if (channelNumber.length() > maxChannelNumberLength)
                channelNumber = "TV";
            mChannelButton.setVisibility(View.GONE);
            mChannelButtonFilled.setVisibility(View.VISIBLE);
            if (updateSelection)
                mChannelButtonFilled.setSelected(mChannelFinderActive);
            mChannelButtonFilled.setText(channelNumber);
        } else {
            mChannelButtonFilled.setText("");
            mChannelButtonFilled.setVisibility(View.GONE);
            mChannelButton.setVisibility(View.VISIBLE);
            if (updateSelection)
                mChannelButton.setSelected(mChannelFinderActive);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown);
        // Hide the Action Bar to prevent it from occupying space at the top
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Looked up before the intent check, so closeActivity can test it on the no-intent path
        // too; it is the panel resized below.
        mParentLayout = (LinearLayout) findViewById(R.id.fragment_parent);
        // Read the dropdown parameters from the intent.
        Intent passedIntent = getIntent();
        if (passedIntent != null) {
            int layoutWidth = passedIntent.getIntExtra(PARAMETER_DROPDOWN_WIDTH, -1);
            mLayoutHeight = passedIntent.getIntExtra(PARAMETER_DROPDOWN_HEIGHT, -1);
            mButtonWidth = passedIntent.getIntExtra(PARAMETER_DROPDOWN_BUTTON_WIDTH, -1);
            mCloseButton = (Button) findViewById(R.id.closeButtonSettings);
            mChannelButton = (Button) findViewById(R.id.channelButton);
            mChannelButtonFilled = (Button) findViewById(R.id.channelButtonFilled);
            mChannelButtonFilled.setTypeface(FontHelper.Helvetica_Bold(this));
            mSettingButton = (Button) findViewById(R.id.settingButton);
            // CHANNEL_FINDER opens the finder and SETTING opens settings. Any other value, or
            // none, loads no fragment and leaves the button listeners unset.
            DropDownTypes type = passedIntent.getParcelableExtra(PARAMETER_DROPDOWN_TYPE);
            if (type == DropDownTypes.CHANNEL_FINDER) {
                mChannelFinderActive = true;
                loadChannelFinder();
            } else if (type == DropDownTypes.SETTING) {
                mChannelFinderActive = false;
                loadSettings();
            }
            // In this class, back stack entries come only from loadAbout, so an empty stack means
            // the about screen was popped. mAboutFragment must then be cleared so that Back closes
            // the drop-down again.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    int backCount = getSupportFragmentManager().getBackStackEntryCount();
                    if (backCount == 0)
                        mAboutFragment = null;
                }
            });
            View transparentView = findViewById(R.id.transparent_view);
            mShadowView = findViewById(R.id.shadow_view);
            // Without both widths the panel keeps its layout size, and the transparent strip and
            // shadow are hidden.
            if (layoutWidth == -1 || mButtonWidth == -1) {
                transparentView.setVisibility(View.GONE);
                mShadowView.setVisibility(View.GONE);
            } else {
                // The panel takes the full width minus one button width, and the transparent strip
                // fills that last button width to its right. With width 1080 and button width 120,
                // the panel is 960 px wide and the 120 px strip starts at left margin 960.
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(layoutWidth - mButtonWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                mParentLayout.setLayoutParams(p);
                FrameLayout.LayoutParams pTrans = new FrameLayout.LayoutParams(mButtonWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                pTrans.leftMargin = layoutWidth - mButtonWidth;
                transparentView.setLayoutParams(pTrans);
                transparentView.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams pShad = (FrameLayout.LayoutParams) mShadowView.getLayoutParams();
                // A right margin of one button width keeps the shadow clear of the strip. It
                // starts invisible, and closeActivity sets it GONE when the close animation ends.
                pShad.rightMargin = mButtonWidth;
                mShadowView.setLayoutParams(pShad);
                mShadowView.setVisibility(View.INVISIBLE);
            }
            // The animated path needs the layout, the height and the button width; otherwise the
            // window transition anim_in over hold is used.
            if (mParentLayout != null && mLayoutHeight != -1 && mButtonWidth != -1) {
                AnimatorSet animationSet = new AnimatorSet();
                animationSet.setDuration(ANIMATION_DURATION);
                animationSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        // While opening, the input fragment delays its new location by the
                        // animation length, and the delay goes back to 0 when the animation ends.
                        // A result fragment gets a progress note delay of 0 at both points.
                        if (mChannelFinderInputFragment != null)
                            mChannelFinderInputFragment.setNewLocationDelay(ANIMATION_DURATION);

                        else if (mChannelFinderResultFragment != null)
                            mChannelFinderResultFragment.setProgressNoteDelay(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (mChannelFinderInputFragment != null)
                            mChannelFinderInputFragment.setNewLocationDelay(0);
                        else if (mChannelFinderResultFragment != null)
                            mChannelFinderResultFragment.setProgressNoteDelay(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                animationSet.start();

            } else {
                overridePendingTransition(R.anim.anim_in, R.anim.hold);
            }
        } else {

            // With no intent the sizes stay -1, so this takes the non-animated close and finishes
            // at once.
            closeActivity();
        }
        // Registered on every path, even after an immediate close, so the unregisterReceiver in
        // onDestroy always has a registration to remove.
        registerReceiver(mBroadcastReceiver, new IntentFilter("CLOSE_ACTIVITY"));

    }

    /**
     * Switches to the settings screen. It clears all fragment references and makes the close and
     * settings buttons close the drop-down. Whichever channel button is visible opens the channel
     * finder, and a new SettingsFragment replaces the container.
     */
    private void loadSettings() {
        mAboutFragment = null;
        mChannelFinderResultFragment = null;
        mChannelFinderInputFragment = null;
        mSettingsFragment = null;
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeActivity();
            }
        });
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeActivity();
            }
        });
        mSettingButton.setSelected(true);
        // Same condition as updateChannelNumber uses, so the visible channel button here matches
        // the one onResume would show.
        if (PreferenceHelper.hasSelectedProvider(getApplicationContext()) && PreferenceHelper.getChannelNumber(getApplicationContext()) != null) {
            mChannelButton.setVisibility(View.GONE);
            mChannelButton.setSelected(false);
            mChannelButtonFilled.setVisibility(View.VISIBLE);
            mChannelButtonFilled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadChannelFinder();
                }
            });
            mChannelButtonFilled.setSelected(false);
        } else {
            mChannelButtonFilled.setVisibility(View.GONE);
            mChannelButtonFilled.setSelected(false);
            mChannelButton.setVisibility(View.VISIBLE);
            mChannelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadChannelFinder();
                }
            });
            mChannelButton.setSelected(false);
        }
        mSettingsFragment = SettingsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mSettingsFragment).commit();
    }

    /**
     * Switches to the channel finder. The settings button now opens settings, and the close and
     * channel buttons close the drop-down. With a provider already selected the result screen is
     * shown; without one, the input screen is shown.
     */
    private void loadChannelFinder() {
        mChannelFinderActive = true;
        mAboutFragment = null;
        mChannelFinderResultFragment = null;
        mChannelFinderInputFragment = null;
        mSettingsFragment = null;
        mChannelButtonFilled.setVisibility(View.GONE);
        mChannelButton.setVisibility(View.VISIBLE);
        mChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeActivity();
            }
        });
        mChannelButton.setSelected(true);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeActivity();
            }
        });
        mSettingButton.setSelected(false);
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadSettings();
            }
        });
        if (PreferenceHelper.hasSelectedProvider(getApplicationContext())) {
            mChannelButton.setVisibility(View.GONE);
            mChannelButtonFilled.setVisibility(View.VISIBLE);
            mChannelButtonFilled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeActivity();
                }
            });
            mChannelButtonFilled.setSelected(true);
            mChannelFinderResultFragment = new ChannelFinderResultFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mChannelFinderResultFragment).commit();
        } else {
            mChannelButtonFilled.setVisibility(View.GONE);
            mChannelButton.setVisibility(View.VISIBLE);
            mChannelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeActivity();
                }
            });
            mChannelButton.setSelected(true);
            mChannelFinderInputFragment = ChannelFinderInputFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mChannelFinderInputFragment).commit();
        }
    }

    /**
     * Tells an open input fragment first, then uses the same animation choice as onCreate. On the
     * animated path it broadcasts CLOSED when the animation starts, then hides the shadow and
     * finishes only when the animation ends. The other path finishes at once with the
     * hold-over-anim_out transition.
     */
    private void closeActivity() {
        if (mChannelFinderInputFragment != null)
            mChannelFinderInputFragment.closingActivity();
        if (mParentLayout != null && mLayoutHeight != -1 && mButtonWidth != -1) {

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.setDuration(ANIMATION_DURATION);
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Intent closedIntent = new Intent(BROADCAST_ACTION);
                    closedIntent.putExtra(BROADCAST_ACTION_NAME, BROADCAST_ACTION_CLOSED);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(closedIntent);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    mShadowView.setVisibility(View.GONE);
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            animationSet.start();
        } else {

            finish();
            // Called right after finish so this close uses the hold and anim_out pair.
            overridePendingTransition(R.anim.hold, R.anim.anim_out);
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the drop-down unless the about screen is showing. In that case the default
        // handling pops it off the back stack and returns to the previous screen.
        if (mAboutFragment == null) {
            closeActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showResult() {
        // The new fragment is always kept in the field but is committed only while resumed, since
        // commit throws once the state has been saved. The channel button is then refreshed,
        // including its selected state.
        mChannelFinderResultFragment = new ChannelFinderResultFragment();
        if (mIsVisible) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mChannelFinderResultFragment).commit();
        }
        updateChannelNumber(true);
    }

    @Override
    public void cancelProgress() {
        closeActivity();
    }

    @Override
    public void showInput() {
        // Mirrors showResult with a new input fragment in place of the result fragment.
        mChannelFinderInputFragment = ChannelFinderInputFragment.newInstance(true);
        if (mIsVisible) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mChannelFinderInputFragment).commit();
        }
        updateChannelNumber(true);
    }

    @Override
    public void loadAbout() {
        // Added to the back stack so Back returns to the previous screen. The finder references
        // are dropped so closeActivity and the opening animation listener no longer reach those
        // fragments.
        mAboutFragment = AboutFragment.newInstance();
        mChannelFinderResultFragment = null;
        mChannelFinderInputFragment = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mAboutFragment).addToBackStack(null).commit();
    }

    @Override
    public void loadFAQ() {

        // Opens the FAQ page in the in-app browser with a slide-up transition; the drop-down
        // itself is not finished here.
        CommonUtils.openInAppBrowser(this, getString(R.string.ajam_faq), getString(R.string.ajam_faq_text), "FAQ", "Settings");
        // Add animation
        overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
    }

    @Override
    public void loadReplayTutorial() {

        // update the SimpleApplication before closing out.
        ((SimpleApplication) getApplication()).setPlayFirstTime(true);
        // The flag is set on the application before the close starts, so it is in place by the
        // time the drop-down finishes.
        closeActivity();
    }

    @Override
    public void settingChange() {

        ((SimpleApplication) getApplication()).setSettingChanged(true);
    }

    @Override
    public void closeSettings() {

        closeActivity();
    }

    /**
     * Created with the activity, so it already exists when onCreate registers it. The action check
     * repeats the filter, which admits only "CLOSE_ACTIVITY".
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Close the dropdown
            Log.d(TAG, "Closing DropDownActivity in receiver");
            if (intent.getAction().equals("CLOSE_ACTIVITY")) {
                closeActivity();
            }
        }
    };
}
