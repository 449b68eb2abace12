/*
 * Runs a six-page swipe tutorial in a ViewPager and plays overlay animations on top of it. Each
 * page selection updates the pager indicator, hides every overlay with hideAll, then
 * triggerAnimation lets a handle method pick mSelectedView and fades or slides it in; the topic
 * page chains two animations that share the mTopicMenuPage and mShowTopicMenuPagePartTwo flags.
 * Dragging past the last page fades the overlays out, clears the first-time preference and hides
 * the fragment 400 ms later. onHiddenChanged rewinds to the first page whenever the fragment is
 * shown again, and reset loads the tutorial background images.
 */
package com.alsatro.simple;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.alsatro.simple.utils.CommonUtils;

import java.util.ArrayList;

public class FirstTimeUseFragment extends Fragment {
	private static final String TAG = "FirstTimeUseFragment";

	/**
	 * Shared timing in milliseconds: the duration of every animation here and the default start
	 * delay; the first topic slide starts after half of it, 200 ms.
	 */
	private static int sAnimationValue = 400;

	private View mChannelButton, mCollapseButton, mTopicsButton;
	private ImageView mInternationalTopicImage;
	private ImageView mTopicMenuBaseImage;

	// viewpager stuff
	private ViewPager mViewPager;

	// adapter for swiping
	private FirstTimeUseItemAdapter mAdapter;
	private ArrayList<FirstTimeUseItem> mItems;

	private VerticalPagerIndicator mPagerIndicator;

	/**
	 * mSelectedView is the overlay the current page animates in, set by the handle methods;
	 * mAdditionalView is the last view given a fade-out by triggerAdditionalAlphaAnimation.
	 */
	private View mSelectedView = null, mAdditionalView = null;
	/**
	 * mLoading starts true and is only cleared in onHiddenChanged, so triggerAnimation does
	 * nothing until the fragment has been shown through that callback; the two topic flags carry
	 * the topic page across its two chained animations.
	 */
	private boolean mLoading = true, mTopicMenuPage = false, mShowTopicMenuPagePartTwo = false;
	/**
	 * currentViewPagerState keeps the last scroll state so onPageScrolled can tell a drag;
	 * mPreviousPage is the position selected before the current one, read by the handle methods
	 * before onPageSelected updates it.
	 */
	private int currentViewPagerState, mOffScreenForTopicMenuImage = 0, mPreviousPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView(inflater, container);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Jumping to 1 and then to 0 without smooth scroll makes sure the position changes, so
			// onPageSelected runs for page 0 even if the pager already sat there; with mLoading
			// set, that pass only resets the indicator, hides the overlays and sets mPreviousPage
			// to 0, with no animation.
			mLoading = true;
			mViewPager.setCurrentItem(1, false);
			mViewPager.setCurrentItem(0, false);
			mLoading = false;

			// While the tutorial shows, the status bar is drawn black; hidefragment puts the app's
			// status bar color back.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				if (getActivity() != null) {
					Window window = getActivity().getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(Color.BLACK);
				}
			}
		}
	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_first_time, container, false);

		// The list order is the page order: positions 0 to 5 are what hideAll, mPreviousPage and
		// the indicator count, while triggerAnimation and FirstTimeUseItemFragment switch on each
		// item's type.
		mItems = new ArrayList<FirstTimeUseItem>();
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_1), 58, 64, 1));
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_2), 0, 3, 2));
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_3), 0, 0, 3));
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_4), 50, 69, 4));
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_5), 8, 12, 5));
		mItems.add(new FirstTimeUseItem(getString(R.string.ftu_new_6), 62, 76, 6));
		mAdapter = new FirstTimeUseItemAdapter(getChildFragmentManager(), mItems);

		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Matches a drag on the last page (position 5 for six items): there is no next
				// page, so offset and pixels stay 0 while the state is dragging.
				if (mAdapter.getCount() - 1 == position
						&& positionOffset == 0
						&& positionOffsetPixels == 0
						&& currentViewPagerState == ViewPager.SCROLL_STATE_DRAGGING) {

					// The channel button fades at once and the topic menu image after 400 ms; that
					// image's end listener then calls hideAll(0).
					triggerAdditionalAlphaAnimation(mChannelButton, 1.0f, 0.0f, 0);
					triggerAdditionalAlphaAnimation(mTopicMenuBaseImage, 1.0f, 0.0f, sAnimationValue);

					// FTU Last Page
					PreferenceHelper.setFTU(getActivity(), false);
					// Let Hide animations finish 400ms; the UI thread keeps running them meanwhile.
					mViewPager.postDelayed(new Runnable() {
						@Override
						public void run() {
							hidefragment();
						}
					}, 400);
				}
			}
			@Override
			public void onPageSelected(int position) {
				mPagerIndicator.setCurrentPage(position);
				// Order matters: hideAll clears the overlays before triggerAnimation shows the new
				// page's overlay, and mPreviousPage is updated last so the handle methods still
				// see the page being left.
				hideAll(position);
				triggerAnimation();
				mPreviousPage = position;
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				currentViewPagerState = state;
			}
		});
		mViewPager.setAdapter(mAdapter);
		mChannelButton = view.findViewById(R.id.channelButton);
		mCollapseButton = view.findViewById(R.id.collapseButton);
		mTopicsButton = view.findViewById(R.id.topicsButton);
		mTopicMenuBaseImage = (ImageView) view.findViewById(R.id.topicMenuImage);
		mInternationalTopicImage = (ImageView) view.findViewById(R.id.internationalTopicImage);
		mPagerIndicator = (VerticalPagerIndicator) view.findViewById(R.id.pagerIndicator);
		mPagerIndicator.setCount(mItems.size());
		mPagerIndicator.setCurrentPage(0);
		return view;
	}

	public void hidefragment() {
		// The delayed call from onPageScrolled is skipped when the activity is gone or the
		// fragment is no longer visible.
		if (getActivity() != null && isVisible()) {

			// Backgrounds are set to null before hiding, dropping the tutorial images until reset
			// loads them again; commitAllowingStateLoss lets the hide go through even after the
			// activity has saved its state, without that change being saved.
			prepareBackgroundImages(false);
			getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.anim_out, R.anim.anim_out)
			.hide(FirstTimeUseFragment.this)
			.commitAllowingStateLoss();

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.status_bar));
			}
		}
	}

	private void triggerAnimation() {
		if (!mLoading) {
			// Reads the pager's current item rather than taking a parameter, so the recursive call
			// from the animation listener replays the same page.
			FirstTimeUseItem item = mAdapter.getDataItem(mViewPager.getCurrentItem());
			Log.d(TAG, "triggerAnimation Page: " + item.getType());

			// Type 5 is the topic filter page; any other type clears both topic flags, so
			// returning to type 5 always starts again with part one.
			if (item.getType() == 5) {
				mTopicMenuPage = true;
			} else {
				mTopicMenuPage = false;
				mShowTopicMenuPagePartTwo = false;
			}

			int usedStartOffset = sAnimationValue;
			Animation anim = null;

			// Part one of the topic page: the base image is laid out one width to the left, e.g.
			// margins -300 and +300 for a 300 px wide image, then translated 0 to 300 so it slides
			// in to where it sits with zero margins. If the image has not been measured yet, its
			// width is 0 and nothing moves.
			if (mTopicMenuPage && !mShowTopicMenuPagePartTwo) {
				mTopicMenuBaseImage.setVisibility(View.INVISIBLE);

				usedStartOffset = sAnimationValue / 2;
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTopicMenuBaseImage.getLayoutParams();
				mOffScreenForTopicMenuImage = mTopicMenuBaseImage.getWidth();
				layoutParams.setMargins(-mOffScreenForTopicMenuImage, 0, mOffScreenForTopicMenuImage, 0);
				mTopicMenuBaseImage.setLayoutParams(layoutParams);

				Log.d(TAG, "triggerAnimation Translate animation");
				anim = new TranslateAnimation(0, mOffScreenForTopicMenuImage, 0, 0);
				anim.setFillEnabled(true);
			} else {
				Log.d(TAG, "triggerAnimation Alpha animation fade in");
				anim = new AlphaAnimation(0.0f, 1.0f);
			}

			if (anim != null) {
				anim.setDuration(sAnimationValue);
				anim.setStartOffset(usedStartOffset);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d(TAG, "triggerAnimation Animation END");
						// mSelectedView is read when the animation ends, not when it started. On
						// the topic page the first end sets the part-two flag, clears the offset
						// margins so the slid image stays in place, and calls triggerAnimation
						// again, which now fades in the international image; the second end only
						// resets the flag.
						if (mSelectedView != null) {
							mSelectedView.setVisibility(View.VISIBLE);

							if (mTopicMenuPage) {
								if (mShowTopicMenuPagePartTwo) {
									mShowTopicMenuPagePartTwo = false;
								} else {
									mShowTopicMenuPagePartTwo = true;

									// Left margin 0
									ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mSelectedView.getLayoutParams();
									layoutParams.setMargins(0, 0, 0, 0);
									mSelectedView.setLayoutParams(layoutParams);

									triggerAnimation();
								}
							}
						}
					}
				});
			}

			// Runs after the animation is built: the handle method sets mSelectedView, null for
			// types 1 to 3, and only a non-null view gets the animation. handleTopicFilterPage
			// reads the part-two flag to pick the base or the international image.
			switch (item.getType()) {
			case 1:
				handleFirstPage();
				break;
			case 2:
				handleTapStoryPage();
				break;
			case 3:
				handleMarkedReadPage();
				break;
			case 4:
				handleCollapsePage();
				break;
			case 5:
				handleTopicFilterPage();
				break;
			case 6:
				handleChannelViewerPage();
				break;
			default:
				handleDefault();
				break;
			}

			if (mSelectedView != null && anim != null) {
				mSelectedView.startAnimation(anim);
			}
		}
	}

	/**
	 * Fades a view from start to end alpha, then hides it. Each call replaces mAdditionalView, and
	 * every pending listener checks the view it was started with, not the current value.
	 */
	private void triggerAdditionalAlphaAnimation(final View view, float start, float end, int startOffset) {
		Log.d(TAG, "triggerAnimation Additional Alpha animation " + start + " to " + end);

		mAdditionalView = view;
		AlphaAnimation anim = new AlphaAnimation(start, end);
		anim.setDuration(sAnimationValue);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "triggerAnimation Additional Alpha Animation END");
				if (view != null) {
					if (mTopicsButton != null && view.equals(mTopicsButton)) {
						Log.d(TAG, "Animation END mTopicsButton INVISIBLE");
						mTopicsButton.setVisibility(View.INVISIBLE);
					} else if (mInternationalTopicImage != null && view.equals(mInternationalTopicImage)) {
						Log.d(TAG, "Animation END mInternationalTopicImage INVISIBLE");
						mInternationalTopicImage.setVisibility(View.INVISIBLE);
					} else if (mChannelButton != null && view.equals(mChannelButton)) {
						Log.d(TAG, "Animation END mChannelButton INVISIBLE");
						mChannelButton.setVisibility(View.INVISIBLE);
					} else if (mCollapseButton != null && view.equals(mCollapseButton)) {
						Log.d(TAG, "Animation END mCollapseButton INVISIBLE");
						mCollapseButton.setVisibility(View.INVISIBLE);
					} else if (mTopicMenuBaseImage != null && view.equals(mTopicMenuBaseImage)) {
						Log.d(TAG, "Animation END mTopicMenuBaseImage hideAll");
						// The topic menu image ends with a full hideAll(0), which also hides that
						// image itself.
						hideAll(0);
					}
				}
			}
		});
		// Made visible first because hideAll in onPageSelected has usually just hidden it, and a
		// fade-out on a hidden view would show nothing.
		mAdditionalView.setVisibility(View.VISIBLE);
		mAdditionalView.setAnimation(anim);
	}

	/**
	 * Hides every overlay; the topic base image is kept only for positions 5 and above, so on the
	 * channel viewer page (position 5) the image it builds on stays shown.
	 */
	public void hideAll(int page) {
		Log.d(TAG, "hideAll page:" + page);

		mChannelButton.setVisibility(View.INVISIBLE);
		mCollapseButton.setVisibility(View.INVISIBLE);
		mTopicsButton.setVisibility(View.INVISIBLE);

		if (page < 5) {
			mTopicMenuBaseImage.setVisibility(View.INVISIBLE);
		}
		mInternationalTopicImage.setVisibility(View.INVISIBLE);
	}

	private void setTopic(String topic) { }

	/**
	 * Loads the three tutorial backgrounds and hides every overlay, then sets the indicator to
	 * page 1 without moving the pager.
	 */
	public void reset(String permaTopic) {
		prepareBackgroundImages(true);
		hideAll(0);
		mPagerIndicator.setCurrentPage(1);
	}

	/**
	 * The first three pages have no overlay, so triggerAnimation starts nothing for them.
	 */
	private void handleFirstPage() {
		Log.d(TAG, "handleFirstPage");
		mSelectedView = null;
	}

	private void handleTapStoryPage() {
		Log.d(TAG, "handleTapStoryPage");
		mSelectedView = null;
	}

	private void handleMarkedReadPage() {
		Log.d(TAG, "handleMarkedReadPage");
		mSelectedView = null;
	}

	private void handleCollapsePage() {
		Log.d(TAG, "handleCollapsePage");
		mSelectedView = mCollapseButton;
	}

	/**
	 * Part one slides in the base image and, when arriving from a position below 5, fades out the
	 * collapse button left from the collapse page; part two fades in the international image over
	 * the now visible base image.
	 */
	private void handleTopicFilterPage() {
		Log.d(TAG, "handleTopicFilterPage");
		if (mShowTopicMenuPagePartTwo) {
			mSelectedView = mInternationalTopicImage;
			mTopicMenuBaseImage.setVisibility(View.VISIBLE);
		} else {
			mSelectedView = mTopicMenuBaseImage;
			if (mPreviousPage < 5) {
				triggerAdditionalAlphaAnimation(mCollapseButton, 1.0f, 0.0f, 0);
			}
		}
	}

	/**
	 * Keeps the base image visible under the channel button and fades out the international image
	 * left from the topic page; with six items every earlier position is below 6, so that fade
	 * runs on each arrival.
	 */
	private void handleChannelViewerPage() {
		Log.d(TAG, "handleChannelViewerPage");
		mSelectedView = mChannelButton;
		mTopicMenuBaseImage.setVisibility(View.VISIBLE);
		if (mPreviousPage < 6) {
			triggerAdditionalAlphaAnimation(mInternationalTopicImage, 1.0f, 0.0f, 0);
		}
	}

	/**
	 * Reached only for a type outside 1 to 6; clears the selection so nothing is animated.
	 */
	private void handleDefault() {
		Log.d(TAG, "handleDefault, should not be possible!");
		mSelectedView = null;
		hideAll(0);
	}

	/**
	 * With getImages false, each of the three views gets a null background; with true, the three
	 * named tutorial images are loaded. Does nothing when any of the views is null, as after
	 * onDestroyView.
	 */
	private void prepareBackgroundImages(boolean getImages) {
		if (mChannelButton != null && mTopicMenuBaseImage != null && mInternationalTopicImage != null) {
			Drawable drawable = null;
			if (getImages) {
				drawable = CommonUtils.getTutorialImage(getActivity(), "screen_topic");
			}
			setBackgroundImage(mTopicMenuBaseImage, drawable);

			if (getImages) {
				drawable = CommonUtils.getTutorialImage(getActivity(), "screen_topic2");
			}
			setBackgroundImage(mInternationalTopicImage, drawable);

			if (getImages) {
				drawable = CommonUtils.getTutorialImage(getActivity(), "screen_topic3");
			}
			setBackgroundImage(mChannelButton, drawable);
		}
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundImage(View view, Drawable drawable) {
		// setBackground exists from API 16 (Jelly Bean); older devices use the deprecated setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling these lets prepareBackgroundImages notice a destroyed view and skip its work.
		mChannelButton = null;
		mTopicMenuBaseImage = null;
		mInternationalTopicImage = null;
	}
}
