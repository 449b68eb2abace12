/*
 * Shows one story in a fragment. setStoryData fills the header views and the related-article
 * strip, then loads a WebView. The page is built from an asset template with the story body
 * inserted and cached image URLs pointed at local files; before KitKat, video blocks are also
 * stripped. The views must exist before setStoryData is called, because it runs
 * populateStoryValues and then initWebView at once. The audio and pause buttons share the flags
 * mAudioSelected, mPauseSelected and mPausePressed, which button clicks, updateButtonsState and
 * the slide animations keep in step. Taps on links in the page open a slideshow, a video or the
 * in-app browser, and a long pull past the top closes the fragment through the host listener.
 */
package com.alsatro.simple;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.cache.RelatedArticleV2;
import com.alsatro.simple.cache.StoryData;
import com.alsatro.simple.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleDetailFragment extends Fragment implements FragmentListener, ArticleAudioFragmentListener {

	@SuppressWarnings("unused")
	private static final String TAG = "ArticleDetailFragment";
	
	/**
	 * Argument key under which onCreate looks for the serialized ArticleV2.
	 */
	private static final String 				PARAM							= "article";
	/**
	 * A related title longer than this many characters switches the adapter to its large layout.
	 */
	private static final int MAX_RELATED_TITLE_LENGTH_SMALL_LAYOUT 				= 50;
	private static final int MAX_RELATED_ARTICLES_COUNT 						= 4;
	/**
	 * Milliseconds the audio and pause buttons stay visible after scrolling ends or pause is
	 * pressed.
	 */
	private static final int HIDE_AUDIO_BUTTONS_DELAY	 						= 3000;
	/**
	 * Overscroll distance past the top that arms a close; the close fires when the view springs
	 * back to zero.
	 */
	private static final int RELEASETRIGGER = 150;
	
	private ArticleV2 												mArticle;

	private ExtendedScrollView 										mScrollView;
	private TextSelectionWebView 									mWebview;
	private StoryData 												mStoryData;

	private LinearLayout 											mContentLayout;

	private View mSummaryLayout;
	private HorizontalScrollView 									mRelatedArticleScrollView;
	private TextView 												mTopicTagText;
	private TextView 												mTopicText;
	private TextView 												mTitleText;
	private TextView 												mAuthorText;
	private TextView 												mDateText;
	private TextView 												mAuthorDateDivider;
	private TextView												mDateTextOnLineTwo;
	private LinearLayout 											mRelatedArticlePlaceholder;
	private TextView 												mEditorsPick;
	private View 													mRelatedArticlesLayout;

	private AudioButton 											mAudioButton;
	private AudioButton 											mPauseButton;
	private View 													mTransparentView;
	/**
	 * Counts pause clicks in a two-step cycle: 1 means paused, and the next click resumes and
	 * resets it to 0.
	 */
	private int 													mPausePressed;

	/**
	 * True while playback is paused; it blocks new audio clicks and keeps the pause button shown
	 * on overscroll.
	 */
	private boolean 												mPauseSelected;

	/**
	 * True while audio is playing. It makes the WebView swallow all touches and blocks
	 * related-article clicks.
	 */
	private boolean 												mAudioSelected;

	private float 													mContentLayoutOrig;

	private View 													mTop_rel_layout_for_content;

	/**
	 * Main-thread handler shared by the delayed button hiding and the delayed related-articles
	 * reveal.
	 */
	private final Handler 	mHandler = new Handler();
	private boolean mHidingStarted;

	private RelatedArticleOfflineModeListener						mRelatedArticleOfflineListener;
	
	private FragmentListener 										mListener;
	private ArticleAudioFragmentListener							mTtsListener;

	/**
	 * Posted 500 ms after page load passes 50 percent, so the related strip appears together with
	 * the page. It is left invisible when the story has no related list.
	 */
	private final Runnable mRelatedArticlesVisibilityRunnable = new Runnable() {
		@Override
		public void run() {
			if (mStoryData.getRelated() != null) {
				mRelatedArticlesLayout.setVisibility(View.VISIBLE);
			} else {
				mRelatedArticlesLayout.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	
	public ArticleV2 getArticle() {
		return mArticle;
	}

	/**
	 * Needs onCreateView to have run, because populateStoryValues uses the views without checking
	 * them for null.
	 */
	public void setStoryData(StoryData sd) {
		mStoryData = sd;
		populateStoryValues();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentListener) {
			mListener = (FragmentListener) activity;
		}
		if (activity instanceof ArticleAudioFragmentListener) {
			mTtsListener = (ArticleAudioFragmentListener) activity;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is taken out of its parent before destroy(), so the layout no longer holds a
		// destroyed view.
		if (mContentLayout != null && mWebview != null) {
			mContentLayout.removeView(mWebview);
			mWebview.removeAllViews();
			mWebview.clearHistory();
			mWebview.destroy();
		}
		mListener = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey(PARAM)) {
				mArticle = (ArticleV2) extras.getSerializable(PARAM);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		return initView(inflater, parent);
	}

	/**
	 * Init the current view
	 */
	private View initView(LayoutInflater inflater, ViewGroup parent) {

		// Inflated with attachToRoot false; the fragment manager attaches the returned root
		// itself.
		View root = inflater.inflate(R.layout.fragment_article_detail,
				parent, false);

		mContentLayout = (LinearLayout) root.findViewById(R.id.contentLayout);
		mWebview = (TextSelectionWebView) root.findViewById(R.id.webview);
		mWebview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				// While audio plays, every touch is consumed, so text selection and link taps in
				// the page are blocked.
				if (mAudioSelected) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				    return true;
				}
			    return false ;
			}
		});

		// Get the screen display width and height
		Display display = getActivity()
				.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
			
	    
		mScrollView = (ExtendedScrollView) root
				.findViewById(R.id.scrollView);
		mScrollView.setListener(new ExtendedScrollViewListener() {
			// Set once the pull passes RELEASETRIGGER and cleared when the close fires. An
			// over-pull followed by release therefore closes exactly once.
			public boolean closeThreshold;

			@Override
			public boolean onSwipeRight() {
				return false;
			}

			@Override
			public boolean onSwipeLeft() {
				return false;
			}

			@Override
			public void onOverScrollChange(int overScrollValue) {
				// Negated so that pulling down past the top gives a positive distance. For
				// example, a value of -200 becomes 200, which is above 150 and arms the close.
				overScrollValue = -overScrollValue;
				
				if (overScrollValue == 0) {
					// Check release trigger
					if (closeThreshold) {
						closeThreshold = false;
						FragmentListener_onClose();
					}
				} else if (overScrollValue > RELEASETRIGGER) {
					// Pulled far enough past the top: the close fires once the view springs back.
					closeThreshold = true;
				}

				// Any overscroll movement reveals the audio button, and the pause button too while
				// paused. onEndScroll then schedules them to hide again.
				if (PreferenceHelper.getAudioModeEnabled(getActivity())) {
					if (mAudioButton != null) {
						mAudioButton.setVisibility(View.VISIBLE);
					}
					if (mPauseButton != null && mPauseSelected) {
						mPauseButton.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onEndScroll() {
				hideAudioAndPauseAfterDelay();				
			}
		});

		mAudioButton = (AudioButton) root.findViewById(R.id.audioButton);
		mAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts audio only from the idle state; a second tap while playing or paused does
				// nothing.
				if (mStoryData != null && !mPauseSelected && !mAudioSelected) {
					Log.d(TAG, "AUDIO, StoryData id: " + mStoryData.getId());
					FragmentListener_onClickAudio(mStoryData.getId());
				}
			}
		});
		mAudioButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press while playing slides the pause button out, but only if it is not
				// already shown.
				if (mAudioSelected && !mPauseSelected && mPauseButton.getVisibility() == View.GONE) {
					showPauseInAnimation(true);
				}
				return true;
			}
		});

		mPauseButton = (AudioButton) root.findViewById(R.id.pauseButton);
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPausePressed++;
				
				// The first click pauses. The buttons switch to their paused drawables, the host
				// is told to pause, and the hide timer starts because the buttons no longer need
				// to stay up.
				if (mPausePressed == 1) {
					mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_OFF_PAUSE_ON);
					mAudioSelected = false;
					mPauseSelected = true;
					mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_ON);
					tts_onPause(true);
					hideAudioAndPauseAfterDelay();
						
				} else if (mPausePressed == 2) {
					mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_ON_PAUSE_OFF);
					mTransparentView.setVisibility(View.VISIBLE);
					
					mAudioSelected = true;
					showPauseOutAnimation();
					tts_onPause(false);						
					mPausePressed = 0;				
				}				
			}
		});

		// set up topic

		mSummaryLayout = root.findViewById(R.id.summaryLayout);
		mTopicText = (TextView) root.findViewById(R.id.topicText);
		mTopicText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));
		
		mTopicTagText = (TextView) root.findViewById(R.id.topicTagText);
		mTopicTagText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));
		
		mTitleText = (TextView) root.findViewById(R.id.titleText);
		mTitleText.setTypeface(FontHelper.Helvetica_Heavy(getActivity()));
		
		// set up related articles
				mRelatedArticlePlaceholder = (LinearLayout)
						root.findViewById(R.id.relatedArticlePlaceholder);
						TextView relatedArticleTitle = (TextView) root.findViewById(R.id.relatedArticleTitle);
						relatedArticleTitle.setTypeface(FontHelper.Helvetica_Heavy(getActivity()));
						mRelatedArticlesLayout = root.findViewById(R.id.relatedArticlesLayout);
						mRelatedArticleScrollView =  (HorizontalScrollView) root.findViewById(R.id.relatedArticleScrollView);

		mTop_rel_layout_for_content = root.findViewById(R.id.rel_layout);

		// set up meta
		mAuthorText = (TextView) root.findViewById(R.id.authorText);
		mAuthorText.setTypeface(FontHelper.Helvetica_Bold(getActivity()));
		mAuthorDateDivider = (TextView) root.findViewById(R.id.authorDateDivider);
		mDateText = (TextView) root.findViewById(R.id.dateText);
		mDateText.setTypeface(FontHelper.Helvetica_Roman(getActivity()));
		mDateTextOnLineTwo = (TextView) root.findViewById(R.id.dateText2);
		mDateTextOnLineTwo.setTypeface(FontHelper.Helvetica_Roman(getActivity()));
		mEditorsPick = (TextView) root.findViewById(R.id.editorsPickText);
		mEditorsPick.setTypeface(FontHelper.Helvetica_Medium_Condensed(getActivity()));
		
		mTransparentView = root.findViewById(R.id.transparent_view);
		mTransparentView.setVisibility(View.GONE);
		
		return root;
	}
		
	public void startAnimation() {
		AnimatorSet openAnim = new AnimatorSet();		
		// Fades in the summary and both audio buttons together. It is mirrored by closeAnimation.
		openAnim.playTogether
			(
				ObjectAnimator.ofFloat(mSummaryLayout, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(mAudioButton, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(mPauseButton, "alpha", 0f, 1f)
			);
		openAnim.start();
	}
	
	public void shareArticle() {
		if (mStoryData != null) {
			FragmentListener_onClickShare(mStoryData.getId());
		}
	}
	
	public void setScrollable(boolean value) {
		mScrollView.setScrollable(value);
	}

	/**
	 * Resets both buttons to their idle drawables, hides them and the overlay, and clears the
	 * pause counter, so the next audio tap starts fresh.
	 */
	public void unSelectAudioButton() {
		if (mAudioButton != null) {
			mAudioSelected = false;
			mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_OFF);
			mAudioButton.setVisibility(View.GONE);
		}
		if (mPauseButton != null) {
			mPauseSelected = false;
			mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_OFF);
			mPauseButton.setVisibility(View.GONE);
			mPausePressed = 0;
		}
		if (mTransparentView != null) {
			mTransparentView.setVisibility(View.GONE);
		}						
	}
	
	/**
	 * Syncs the buttons with the playback state reported by the host. true means paused and false
	 * means playing.
	 */
	public void updateButtonsState(boolean pause) {		
		Log.d(TAG, "updateButtonsState pause: " + pause);
		if (pause) { 
			// Checked before the audio block below clears mAudioSelected. The pause button slides
			// in only when playback was active, and mPausePressed is set to 1 so the next pause
			// click resumes.
			if (mPauseButton != null && mAudioSelected) {
				if (mPauseButton.getVisibility() == View.GONE) {
					showPauseInAnimation(false);
				}
				mPauseSelected = true;
				mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_ON);
				mPausePressed = 1;
			}
			if (mAudioButton != null) {
				mAudioSelected = false;
				mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_OFF_PAUSE_ON);
			}
			if (mTransparentView != null) {
				mTransparentView.setVisibility(View.GONE);
			}			
		} else {
			if (mAudioButton != null) {
				mAudioSelected = true;
				mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_ON);
			}
			if (mPauseButton != null) {
				mPauseSelected = false;
				mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_OFF);
				mPausePressed = 0;
			}
			// While playing, the transparent overlay is shown over the content.
			if (mTransparentView != null) {
				mTransparentView.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	private void hideAudioAndPauseAfterDelay() {
		Log.d(TAG, "hideAudioAndPauseAfterDelay");
		// Cancelling first keeps at most one pending hide, so each call restarts the full 3000 ms
		// wait.
		mHandler.removeCallbacks(mHideAudioButtons);
		mHandler.postDelayed(mHideAudioButtons, HIDE_AUDIO_BUTTONS_DELAY);
	}
	
	private final Runnable mHideAudioButtons = new Runnable() {
	    @Override
	    public void run() {
	        // Buttons stay visible while audio is playing; only the idle or paused state lets them
	        // hide.
	        if (!mAudioSelected && mAudioButton != null && mPauseButton != null) {
	        	mAudioButton.setVisibility(View.GONE);
				mPauseButton.setVisibility(View.GONE);
				if (mTransparentView != null) {
					mTransparentView.setVisibility(View.GONE);	
				}							
			}
	        mHidingStarted = false;
	    }
	};
	
	/**
	 * Resets the views left over from any previous story, then fills them from mStoryData and
	 * reloads the page. It does nothing when no story data is set.
	 */
	@SuppressLint("NewApi")
	private void populateStoryValues() {
		
		if (mStoryData != null) {
			 
			// clear old webview contents
			mWebview.clearCache(true);
			mWebview.clearView(); 
			// Both scroll positions go back to the start so a new story does not open at the old
			// offset.
			mScrollView.scrollTo(0, 0);
			mSummaryLayout.setY(mContentLayoutOrig);
			mSummaryLayout.requestLayout();
			RelatedArticleAdaptor relatedArticlesAdapter = new RelatedArticleAdaptor(mStoryData.getRelated(), getActivity());
			relatedArticlesAdapter.setListener(new RelatedArticleAdaptorListener() {
				
				@Override
				public void itemClick(RelatedArticleV2 article) {
					if (!mAudioSelected) {
						CommonUtils.openInAppBrowser(getActivity(), article.getUrl(), article.getTitle(), article.getTitle(), "Full Article");	
						getActivity().overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
					}
				}
			});
			// The offline listener is passed on only if setOfflineListener was called before this
			// story was set.
			if(mRelatedArticleOfflineListener !=null){
				relatedArticlesAdapter.setOfflineModeListener(mRelatedArticleOfflineListener);
			}
			
			mRelatedArticleScrollView.scrollTo(0, 0);
			// Old cards are removed so a second story does not add to the first story's related
			// list.
			mRelatedArticlePlaceholder.removeAllViews();

			if (relatedArticlesAdapter != null) {

				// related articles
				int shownCount = relatedArticlesAdapter.getCount();

				// restrict to 4 items
				if (shownCount > MAX_RELATED_ARTICLES_COUNT) {
					shownCount = MAX_RELATED_ARTICLES_COUNT;
				}

				// find out if we need to use the small layout or large layout for related articles
				int maxRelatedTitleLength = 0;
				// The layout choice depends only on the cards that are shown. For example, with 6
				// related items whose longest title among the first 4 has 48 characters, the small
				// layout stays even if item 5 is longer.
				for (int i = 0; i < shownCount; i++) {
					RelatedArticleV2 relatedArticle = (RelatedArticleV2) relatedArticlesAdapter.getItem(i);
					if ((relatedArticle.getTitle() != null) && (relatedArticle.getTitle().length() > maxRelatedTitleLength)) {
						maxRelatedTitleLength = relatedArticle.getTitle().length();
					}
				}
				if (maxRelatedTitleLength > MAX_RELATED_TITLE_LENGTH_SMALL_LAYOUT) {
					relatedArticlesAdapter.setLargeLayout(true);	
				}
				
				for (int i = 0; i < shownCount; i++) {					
					// The adapter builds each card directly into the LinearLayout, since there is
					// no AdapterView here and no views are recycled.
					mRelatedArticlePlaceholder.addView(relatedArticlesAdapter.getView(i, null, mRelatedArticlePlaceholder));
				}	
			}
			
			// Get the color of this article's topic tag and set the various colors
			int color = CommonUtils.getCardColor(getActivity(), mStoryData.getTopic());
			
			mTitleText.setText(mStoryData.getTitle());
			
			// set up author text from author list, if present
			int authorCount = 0;
			if ((mStoryData.getAuthor() != null) && !mStoryData.getAuthor().isEmpty()) {
				authorCount = mStoryData.getAuthor().size();
			    String authorList = "";
			    // Names are joined with ", " between them and none after the last. For example,
			    // three authors give "A, B, C".
			    for (int i = 0; i < authorCount; i++) {
			    	authorList += mStoryData.getAuthor().get(i).getName();
			    	if (i < (authorCount - 1)) {
			   	    	authorList += ", ";
			    	}
			    }
				mAuthorText.setText(authorList);
				mAuthorText.setTextColor(color);
				mAuthorText.setVisibility(View.VISIBLE);
			} else {
				mAuthorText.setVisibility(View.GONE);
			}
			
			// The divider sits between the author and the date on one line, so it only shows when
			// there is exactly one author and the date shares that line.
			if(authorCount != 1) {
				mAuthorDateDivider.setVisibility(View.GONE);
			} else {
				mAuthorDateDivider.setVisibility(View.VISIBLE);
			}
			
			// set up published date
			if ((mStoryData.getPublishedDate() != null) && !mStoryData.getPublishedDate().isEmpty() && !mStoryData.getPublishedDate().equals("null")) {		
				Date date = null;
				String dateString = "";
				final SimpleDateFormat IN_FORMAT;
				// Parses minute-precision timestamps in UTC with a literal 'Z'. Any other shape
				// leaves date null and shows an empty date string.
				IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
				IN_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					date = IN_FORMAT.parse(mStoryData.getPublishedDate());
				} catch (Exception e) {
					Log.e(TAG, "Date format parse exception " + e);
				}
				if (date != null) {
					dateString = CommonUtils.getHumanDate(getActivity(), date).toString();
				}
				// With one author the date goes on the first line next to the divider. Otherwise
				// (no authors or several) it moves to line two, and line one's date is removed.
				if(authorCount==1)
				{
					mDateText.setText(dateString);
					mDateText.setVisibility(View.VISIBLE);
					mDateTextOnLineTwo.setVisibility(View.INVISIBLE);
				}
				else
				{
					mDateTextOnLineTwo.setText(dateString);
					mDateTextOnLineTwo.setVisibility(View.VISIBLE);
					mDateText.setVisibility(View.GONE);
				}
				
			} else {
				mDateText.setVisibility(View.GONE);
				mDateTextOnLineTwo.setVisibility(View.GONE);
			}
			
			// The editor's pick flag is an int; only the value 1 shows the label.
			if (mStoryData.isEditorsPick() == 1) {
				mEditorsPick.setVisibility(View.VISIBLE);
			} else {
				mEditorsPick.setVisibility(View.GONE);
			}
			
			// set up topic tag
			String topic = mStoryData.getTopic();
			// A null topic hides mTopicText, so the previous story's topic does not show.
			if (topic != null) {								
				// The same topic value also picked the card color used below for the author, the
				// tag and the topic background.
				topic = topic.toUpperCase();
				mTopicText.setText(topic);
				mTopicText.setVisibility(View.VISIBLE);
			} else {
				mTopicText.setVisibility(View.GONE);
			}

			// set up subsection tag
			String topicTag = mStoryData.getTopicTag();
			if (topicTag != null && !topicTag.isEmpty()) {
				topicTag = topicTag.toUpperCase();
				mTopicTagText.setText(topicTag);
				mTopicTagText.setVisibility(View.VISIBLE);
			} else {
				mTopicTagText.setVisibility(View.GONE);
			}
			
			// set the colors
			mTopicTagText.setTextColor(color);
			mTopicText.setBackgroundColor(color);
		
			// set image buttons
			mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_OFF);
			mAudioButton.setVisibility(View.GONE);
			mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_OFF);
			mPauseButton.setVisibility(View.GONE);
			
			initWebView();
		}
	}

	private void showPauseInAnimation(final boolean changeAudioButtonDrawables) {
		mPauseButton.setVisibility(View.VISIBLE);
		AnimatorSet openAnim = new AnimatorSet();		
		// Slides the pause button from the audio button's x to one button-width to its left. If
		// requested, the audio button switches to its playing-with-pause drawable only when the
		// slide ends.
		openAnim.play(ObjectAnimator.ofFloat(mPauseButton, "x", mAudioButton.getX(), mAudioButton.getX() - mAudioButton.getWidth()));								
		openAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (changeAudioButtonDrawables) {
					mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_ON_PAUSE_OFF);		
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		openAnim.start();
	}
	
	private void showPauseOutAnimation() {
		mPauseButton.setVisibility(View.VISIBLE);
		AnimatorSet closeAnim = new AnimatorSet();
		// Slides the pause button right by its own width. Only at the end does it clear
		// mPauseSelected, hide the button and show the playing drawable.
		closeAnim.play(ObjectAnimator.ofFloat(mPauseButton, "x", mPauseButton.getX() + mPauseButton.getWidth()));
		closeAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			
			@Override
			public void onAnimationEnd(Animator animation) {		
				mPauseSelected = false;
				mPauseButton.changeButtonDrawables(AudioButton.AudioState.PAUSE_OFF);
				mPauseButton.setVisibility(View.GONE);
				mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_ON);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		closeAnim.start();		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		
		mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	// The related reveal is posted once per load when progress first passes 50.
            	// Reaching 100 clears the flag so the next load can post it again.
            	if (progress > 50 && !mRelatedArticlesVisibilityChanged) {
            		mHandler.postDelayed(mRelatedArticlesVisibilityRunnable, 500);
            		mRelatedArticlesVisibilityChanged = true;
            	} else if (progress == 100) {
            		mRelatedArticlesVisibilityChanged = false;
            	}
            }
        });
		mWebview.setHorizontalScrollBarEnabled(false);
		mWebview.setWebViewClient(new WebClient());

		// Page script calls copyText and defineQuery on the object named "Android" to reach the
		// selection WebView.
		mWebview.addJavascriptInterface(new SelectTextJavaScriptInterface(), "Android");

		// enable JScript
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDefaultTextEncodingName("UTF-8");

		// load template from assets
		String content = CommonUtils.stringFromAssest(getActivity(), "web/main.html");
		// set body
		String body = mStoryData.getHtmlBody();
		if (body != null) {
			// replace non-breaking spaces with plain spaces
			body = body.replace("&nbsp;", " ");
			if (content != null)
				content = content.replace("<!--BODY-->", body);
		}
		
		if(content!=null){
			// Matching "pullquote>" rewrites both <pullquote> and </pullquote> into h3 tags, since
			// the closing form also ends with that text.
			content = content.replace("pullquote>", "h3>");
		}
		// Remove embedded videos for versions before KitKat
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			int round = 0;
			// Each round strips the first video player div up to its next "/>", plus the first
			// title and description spans. It stops once no player div is left, or after 10 rounds
			// so a block that cannot be removed cannot loop forever.
			while (content.contains("<div class=\"videoplayer\"") && round < 10) {
				try {
					Log.d(TAG, "Remove video from html content");
					// remove the div video player tag
					content = removeTextFromHtml(content, "<div class=\"videoplayer\"", "/>");
					// remove the video title
					content = removeTextFromHtml(content, "<span class=\"title\">", "</span>");
					// remove the video description
					content = removeTextFromHtml(content, "<span class=\"description\">", "</span>");
					// A "<p>" is added in front of the whole document after each removal round.
					content = "<p>" + content;
				} catch (Exception e) {
					Log.d(TAG, "Error in removing video from html" + e.toString());
				}
				round++;
			}
		}
		
		content = findAndConvertCachedImages(content);
	    
        mWebview.clearCache(true);
        mWebview.clearView();
        // Loaded with a base URL so relative links and assets in the template resolve against that
        // string resource and not about:blank.
        mWebview.loadDataWithBaseURL(getString(R.string.webview_baseurl), content, "text/html", "UTF-8", null);
	}

	/**
	 * Cuts from the first tagStart to the end of the first tagEnd after it. For example, "a<x/>b"
	 * with "<x" and "/>" gives "ab". replace then removes every identical copy of that cut text.
	 */
	private String removeTextFromHtml(String originalHtml, String tagStart,
			String tagEnd) {

		if (originalHtml.contains(tagStart)) {

			int start = originalHtml.indexOf(tagStart);
			int end = originalHtml.indexOf(tagEnd, start) + tagEnd.length();

			if (!(end == -1)) {
				if (end > start) {
					String resp = originalHtml.substring(start, end);
					originalHtml = originalHtml.replace(resp, "");
				}
			}
		}

		return originalHtml;
	}

	private String findAndConvertCachedImages(String html) {
		String localUrl;
		
		// Parsed without a base URI, so "abs:src" is empty for relative sources. Only absolute
		// image URLs are looked up in the image loader's disk cache.
		Document doc = Jsoup.parse(html);

        Elements media = doc.select("[src]");
        
		for (Element element : media) {

			String hrefUrl = element.attr("abs:src");

			if (!hrefUrl.isEmpty()) {

				File f = ImageLoader.getInstance().getDiskCache().get(hrefUrl);
				if (f != null) {

					// file is cached on disk, point to the local copy
					localUrl = "file://" + f.getAbsolutePath();
					// A plain string replace on the raw HTML, not the Jsoup tree, so every
					// occurrence of that URL in the page points to the local file.
					html = html.replace(hrefUrl, localUrl);
				}

			}
		}

		return html;
	}

	private boolean mRelatedArticlesVisibilityChanged;
	private final boolean LOGD = false;

	public class WebClient extends WebViewClient {

		/**
		 * Splits the query on "&" and "=". Keys are URL-decoded. In values each "%" is first
		 * turned into "%25", so decoding keeps percent escapes as they are and only turns "+" into
		 * a space. A non-empty value not ending in "}]" gets "\"}]" appended.
		 */
		public Map<String, String> getUrlParameters(URI uri)
				throws UnsupportedEncodingException {
			Map<String, String> map = new HashMap<String, String>();
			String[] pairs = uri.getQuery().split("&");
			for (String pairText : pairs) {
				String[] pair = pairText.split("=");
				String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				if (pair.length > 1) {
					pair[1] = pair[1].replace("%", "%25");
					value = URLDecoder.decode(pair[1], "UTF-8");
				}
				if (value != null) {
					if (value.length() > 0) {
						if (!value.endsWith("}]")) {
							value = value + "\"}]";
						}
					}
				}

				map.put(key, value);
			}
			return map;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading url:" + url);
			if (url.startsWith("app://")) {
				URI parsedURI = URI.create(url);
				Map<String, String> map = new HashMap<String, String>();
				try {
					map = getUrlParameters(parsedURI);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				if (url.startsWith("app://slide")) {
					// The raw "urls" parameter is passed as the slideshow's PARAM extra.
					String imgStr = map.get("urls");
					Intent intent = new Intent(getActivity(), SlideShowActivity.class);
					intent.putExtra("PARAM", imgStr);
					intent.putExtra("article_headline", mStoryData.getTitle());
					
					startActivity(intent);
				}
				
				if (url.startsWith("app://video")) {
					Intent intent = new Intent(getActivity(), VideoActivity.class);
					try {
						Log.d(TAG, "shouldOverrideUrlLoading parsedURI:" + parsedURI);
						Log.d(TAG, "shouldOverrideUrlLoading decoded:" + URLDecoder.decode(parsedURI.getQuery().substring(parsedURI.getQuery().indexOf("datasrc") + 8), "UTF-8"));
						// Offsets skip the parameter names with their "=": "datasrc=" is 8
						// characters and "datacaption=" is 12. The caption runs up to the
						// character before datasrc, so datacaption must come first in the query,
						// as in "datacaption=c&datasrc=s".
						int startPos = parsedURI.getQuery().indexOf("datasrc");
						intent.putExtra("data-src",URLDecoder.decode(parsedURI.getQuery().substring(startPos + 8), "UTF-8"));
						intent.putExtra("data-caption-url",URLDecoder.decode(parsedURI.getQuery().substring(parsedURI.getQuery().indexOf("datacaption")+12,startPos-1), "UTF-8"));
						intent.putExtra("article_headline", mStoryData.getTitle());
						
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
					// Started even when decoding threw, in which case the intent may lack the
					// extras.
					startActivity(intent);
				}
			} else {
				// Open URL in the in-app browser
				CommonUtils.openInAppBrowser(getActivity(), url, mStoryData.getTitle(), mStoryData.getTitle(), "Full Article");
				getActivity().overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
			}
			return true;
		}
	}
	
	@Override
	public void FragmentListener_onClickTopics() { 
		// do nothing
	}

	@Override
	public void FragmentListener_onClick() {
		if (mListener != null) {
			mListener.FragmentListener_onClick();
		}
	}

	@Override
	public void FragmentListener_onClickAudio(String id) {
		if (mListener != null) {
			// Audio state is set only if a host listener exists; without one the tap has no
			// effect.
			mAudioSelected = true;
			mAudioButton.changeButtonDrawables(AudioButton.AudioState.AUDIO_ON);
			mTransparentView.setVisibility(View.VISIBLE);
			mListener.FragmentListener_onClickAudio(id);
		}
	}

	@Override
	public void FragmentListener_onClickShare(String id) {
		if (mListener != null) {
			mListener.FragmentListener_onClickShare(id);
		}
	}

	@Override
	public void FragmentListener_onClose() {
		if (mListener != null) {
			mListener.FragmentListener_onClose();
			// After the host is told, the WebView's text-selection action bar is closed so it does
			// not stay on screen.
			mWebview.closeActionBar();
		}
	}

	@Override
	public void FragmentListener_onGalleryOrVideoClick(String type) {
	
		
	}
	
	@Override
	public void tts_onPause(boolean val) {
		if (mTtsListener != null) {
			mTtsListener.tts_onPause(val);
		}
	}

	private class SelectTextJavaScriptInterface {
		@JavascriptInterface
		public void copyText(String textStr) {
			mWebview.copyTextToClipboard(textStr);			
		}
		
		@JavascriptInterface
		public void defineQuery(String textStr) {		
			mWebview.launchDefineQuery(textStr);
		}
	}

	/**
	 * Closing animation
	 * 
	 * @param animListen
	 */
	public void closeAnimation(Animator.AnimatorListener animListen) {
		// Fades out the same three views that startAnimation fades in. animListen lets the caller
		// act when the fade ends.
		AnimatorSet closeAnim = new AnimatorSet();
		closeAnim.playTogether
			(
				ObjectAnimator.ofFloat(mSummaryLayout, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(mAudioButton, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(mPauseButton, "alpha", 1f, 0f)
			);

		closeAnim.addListener(animListen);
		closeAnim.start();
	}

	public void setScrollToTop() {
		mTop_rel_layout_for_content.setY(0);

		// force scroll to top
		if (mScrollView.getScrollY() != 0) {
			// Setting the current value again would not change the scroll position. When already
			// at 0 it moves to 1, so a scroll change still happens and the listener sees it.
			mScrollView.setScrollY(0);
		} else {
			mScrollView.setScrollY(1);
		}
	}
	
	/**
	 * Must be called before setStoryData, because the listener is read only while the related
	 * cards are being built.
	 */
	public void setOfflineListener(RelatedArticleOfflineModeListener listener){
		
		 mRelatedArticleOfflineListener = listener;
	
	}
	
}
