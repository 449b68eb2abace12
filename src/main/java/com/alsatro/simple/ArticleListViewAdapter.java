/*
 * Binds a list of ArticleV2 items to recycled article card rows for an Android list, in a full
 * card mode or a compact mode. getView inflates or reuses a row, caches its views in a ViewHolder,
 * and then works in three steps. It picks and loads one back image through
 * handleImageAndTitleLayouts, fills the texts and indicators in populateValues, and restyles
 * promotion rows in handlePromoLayout. The helpers get no row or article argument for their data.
 * They read the shared fields mViewHolder, mArticle and mPermaColor, so getView must set those
 * first. Flags set by refreshData, refreshUnReadData, disableBackImageUpdate and setReadAnimation
 * change what the next binding pass skips or animates.
 */
package com.alsatro.simple;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * getItem and getCount are overridden to read mArticles, so ArrayAdapter's own internal list is
 * never filled or used. Swipes on a row reach the hosting context through the FragmentListener
 * callbacks.
 */
class ArticleListViewAdapter extends ArrayAdapter implements FragmentListener {
    private static final String TAG = "ArticleListViewAdapter";
    /**
     * The holder of the row currently being bound. getView reassigns it on every call, and
     * applyTextSizes, setImageHeight and parts of populateValues write through it instead of
     * through their holder argument.
     */
    public ViewHolder mViewHolder;
    private final int NEXT_ARTICLES_CACHED_COUNT = 5;
    /**
     * Indicates if the DynamicImageView background should remain unchanged
     */
    private boolean mDisableBackImageUpdate;
    /**
     * Image heights in pixels, read from dimension resources; the constructor may scale them down
     * for the screen.
     */
    private float mLargeImageHeight;
    private float mMediumImageHeight;
    private float mSmallImageHeight;
    /**
     * Color for the current article's topic, recomputed in getView for every row. It tints the
     * author, the tag text, the topic background, the teaser dots and the compact playhead
     * backgrounds.
     */
    private int mPermaColor;
    private List<ArticleV2> mArticles;
    private Context mContext;
    /**
     * The article being bound, set in getView before any helper runs; the helpers read it instead
     * of taking it as an argument.
     */
    private ArticleV2 mArticle;
    private ImageLoader mImageLoader;
    /**
     * Set only while refreshData calls notifyDataSetChanged; any getView that runs while it is
     * true returns the recycled view untouched.
     */
    private boolean mDisableViewUpdate;
    /**
     * Indicates the mode of the list header
     */
    private boolean mCompactListViewEnabled;
    /**
     * Set by refreshUnReadData and cleared by the first getView that sees it, so only that one
     * binding skips the back image block.
     */
    private boolean mUpdateOnlyUnRead;
    /**
     * For animation
     */
    private ArticleV2 mClickedArticle;
    /**
     * Compared by reference with mArticle in populateValues, so it matches only while the list
     * still holds the same ArticleV2 object that setReadAnimation stored.
     */
    private Animation mFadeInAnimation;

    /**
     * Null unless the constructor's context implements FragmentListener;
     * FragmentListener_onClickTopics then does nothing.
     */
    private FragmentListener mListener;


    public ArticleListViewAdapter(Context context, List<ArticleV2> articles) {
        // The -1 layout resource is never inflated by ArrayAdapter, because getView is overridden
        // and inflates its own layout.
        super(context, -1);
        mContext = context;
        mArticles = articles;

        // save listener for callbacks
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        }

        mImageLoader = ImageLoader.getInstance();
        mLargeImageHeight = context.getResources().getDimension(
                R.dimen.list_large_image_height);
        mMediumImageHeight = context.getResources().getDimension(
                R.dimen.list_medium_image_height);
        mSmallImageHeight = context.getResources().getDimension(
                R.dimen.list_small_image_height);

        // densityDpi is divided as an int, so it becomes a whole number, while ydpi2 keeps its
        // fraction. For example, densityDpi 480 gives 3, and a ydpi of 400 gives 2.5.
        float ydpi = context.getResources().getDisplayMetrics().ydpi;
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi / 160;
        float ydpi2 = ydpi / 160;


        // Heights shrink only when the physical vertical dpi is below the density bucket. With the
        // numbers above, each height is multiplied by 2.5 / 3, so a 300 px image becomes 250 px. A
        // zero on either side leaves the heights unchanged.
        if ((ydpi2 > 0) && (densityDpi > 0) && (ydpi2 < densityDpi)) {
            mLargeImageHeight = (mLargeImageHeight / densityDpi) * ydpi2;
            mMediumImageHeight = (mMediumImageHeight / densityDpi) * ydpi2;
            mSmallImageHeight = (mSmallImageHeight / densityDpi) * ydpi2;
        }

        // One shared 500 ms fade from transparent to opaque, started on a row's read marker in
        // populateValues.
        mFadeInAnimation = new AlphaAnimation(0f, 1f);
        mFadeInAnimation.setDuration(500);

    }

    public void clearImagesCache(boolean clearAllCaches) {
    }

    /**
     * Flips between full card and compact mode and rebinds every visible row. populateValues,
     * applyTextSizes and the image block all branch on mCompactListViewEnabled.
     */
    public void switchViewMode() {
        if (mCompactListViewEnabled) {
            mCompactListViewEnabled = false;
        } else {
            mCompactListViewEnabled = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true when compact mode is on.
     */
    public boolean getHeaderListViewEnabled() {
        return mCompactListViewEnabled;

    }

    @Override
    public ArticleV2 getItem(int position) {

        // Returns null for an empty or null list; otherwise get throws for a position outside the
        // list.
        if (mArticles != null && mArticles.size() > 0) {
            return mArticles.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if (mArticles != null) {
            return mArticles.size();
        } else {
            return 0;
        }
    }

    /**
     * The order of the steps matters. The holder and mArticle are set first, the image block then
     * sets layouts, populateValues overwrites visibilities, and the divider check runs last so it
     * beats populateValues, which resets the divider to visible.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView");
        // While refreshData is notifying, the row is returned as is; a null convertView is
        // returned as null.
        if (mDisableViewUpdate) {
            // performance lock
            return convertView;
        }

        // A new row gets a ViewHolder stored as its tag; a recycled row gets its holder back from
        // that tag, so findViewById runs once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_articlecard,
                    parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);

        } else {

            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // An empty list leaves a new or recycled row unbound and returns it.
        if (mArticles.size() > 0) {

            // get the article for this position
            mArticle = getItem(position);
            // for gestures and swiping
            mViewHolder.mListFrameLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {

                @Override
                public boolean onSwipeLeft() {
                    // A left swipe forwards the topics click only while MainActivity reports the
                    // topics menu open, and a right swipe only while it is closed. Both return
                    // true, so the swipe is consumed either way.
                    if (MainActivity.isTopicsMenuOpen() == true) {
                        FragmentListener_onClickTopics();
                    }
                    return true;
                }

                @Override
                public boolean onSwipeRight() {
                    if (MainActivity.isTopicsMenuOpen() != true) {
                        FragmentListener_onClickTopics();
                    }
                    return true;
                }

            });


            // set fonts
            mViewHolder.mTitleText.setTypeface(FontHelper
                    .Helvetica_Heavy(mContext));
            mViewHolder.mTitleTextWithSmallImage.setTypeface(FontHelper
                    .Helvetica_Heavy(mContext));
            mViewHolder.mTopicText.setTypeface(FontHelper
                    .Helvetica_Bold_Condensed(mContext));
            mViewHolder.mTopicTagText.setTypeface(FontHelper
                    .Helvetica_Heavy_Condensed(mContext));
            mViewHolder.mShortText
                    .setTypeface(FontHelper.Helvetica_Lt(mContext));
            mViewHolder.mAuthorText.setTypeface(FontHelper
                    .Helvetica_Bold(mContext));
            mViewHolder.mDateText
                    .setTypeface(FontHelper.Helvetica_Roman(mContext));
            mViewHolder.mDateTextOnLineTwo
                    .setTypeface(FontHelper.Helvetica_Roman(mContext));
            mViewHolder.mEditorsPickText
                    .setTypeface(FontHelper.Helvetica_Medium_Condensed(mContext));
            mViewHolder.mListExtraIndicator
                    .setTypeface(FontHelper.Helvetica_Condensed(mContext));
            mViewHolder.mListExtraIndicatorCompact
                    .setTypeface(FontHelper.Helvetica_Roman(mContext));
            mViewHolder.mListExtraIndicatorCompactOnLineTwo
                    .setTypeface(FontHelper.Helvetica_Roman(mContext));
            mViewHolder.mPromoTitle
                    .setTypeface(FontHelper.Helvetica_Black(mContext));

            // fetch colors for each topic
            mPermaColor = CommonUtils.getCardColor(mContext, mArticle.getTopic());

            // In card mode, a seen article fades its unread marker to alpha 0 each time the row is
            // bound; an unseen one shows the marker at full alpha. This resets recycled rows too.
            if (!mCompactListViewEnabled) {
                // for animation
                if (mArticle.isArticleSeen() == 1) {
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(
                            mViewHolder.mArticleUnreadImage, "alpha", 0f));
                    set.start();
                } else {
                    mViewHolder.mArticleUnreadImage.setVisibility(View.VISIBLE);
                    mViewHolder.mArticleUnreadImage.setAlpha(1f);
                }
            } else {
                // make sure the animation would not display unnecessary
                mViewHolder.mArticleUnreadImage.setVisibility(View.INVISIBLE);
                // Compact mode hides both markers; populateValues also leaves the read marker
                // invisible in compact mode.
                mViewHolder.mArticleReadImage.setVisibility(View.INVISIBLE);

            }
            // for images
            BackImageSize usedImage = BackImageSize.NO_IMAGE;

            // we are getting data back changed only for the unread items
            // no need for images update
            if (mUpdateOnlyUnRead) {
                // Skips the whole image block, so the recycled row keeps its previous image and
                // layout for this binding.
                mUpdateOnlyUnRead = false;

            } else if (!mDisableBackImageUpdate) {

                // Compact mode loads no image, so usedImage stays NO_IMAGE and both image views
                // are hidden below.
                if (!mCompactListViewEnabled) {
                    mViewHolder.mImgUrl = "";

                    // The medium URL is tried first, then the small one, then the large one; the
                    // first non-empty URL wins. An article with both a small and a large URL
                    // therefore shows the small image.
                    if ((mArticle.getMediumImgUrl() != null)
                            && (mArticle.getMediumImgUrl().length() > 0)) {
                        usedImage = BackImageSize.MEDIUM;
                        // The height is set before the load starts. setImageHeight always resizes
                        // mBackImage, even when the small image view is the one being loaded.
                        setImageHeight(mMediumImageHeight);
                        mImageLoader.displayImage(mArticle.getMediumImgUrl(),
                                mViewHolder.mBackImage);
                    } else if ((mArticle.getSmallImgUrl() != null)
                            && (mArticle.getSmallImgUrl().length() > 0)) {
                        usedImage = BackImageSize.SMALL;
                        setImageHeight(mSmallImageHeight);
                        mImageLoader.displayImage(mArticle.getSmallImgUrl(),
                                mViewHolder.mBackImageSmall);
                    } else if ((mArticle.getImageUrl() != null)
                            && (mArticle.getImageUrl().length() > 0)) {
                        usedImage = BackImageSize.LARGE;
                        setImageHeight(mLargeImageHeight);
                        mImageLoader.displayImage(mArticle.getImageUrl(),
                                mViewHolder.mBackImage);
                    }
                }

                // Runs in card mode and in compact mode, so compact rows also get their image
                // views hidden through NO_IMAGE.
                handleImageAndTitleLayouts(mViewHolder, usedImage);

            }

            // populate values
            populateValues(mViewHolder);

            // hide the divider when the next article is a promotion without tag
            if (getCount() > position + 1) {
                // The lookahead runs only when a next position exists. It hides this row's divider
                // when the next row is a promotion without a tag, which handlePromoLayout draws
                // with its own background.
                ArticleV2 nextArticle = getItem(position + 1);
                if (nextArticle != null) {
                    if ((nextArticle.isPromotionArticle())
                            && ((nextArticle.getTag() == null) || (nextArticle.getTag().isEmpty()))) {
                        mViewHolder.mListDivider.setVisibility(View.GONE);
                    }
                }
            }
        }

        return convertView;
    }

    /*
     * handles image and title text layouts rendering
     */
    private void handleImageAndTitleLayouts(ViewHolder holder,
                                            BackImageSize usedImage) {
        // Three layouts. SMALL shows a side image next to its own title, LARGE and MEDIUM show the
        // full-width image above the main title, and NO_IMAGE shows only the main title with its
        // top margin.
        Log.d(TAG, "handleImageAndTitleLayouts " + usedImage);

        if (usedImage.equals(BackImageSize.SMALL)) {
            holder.mBackImage.setVisibility(View.GONE);
            holder.mTitleText.setVisibility(View.GONE);
            holder.mTitleTextMarginTop.setVisibility(View.GONE);
            holder.mSmallBackImageLayout.setVisibility(View.VISIBLE);
            holder.mBackImageSmall.setVisibility(View.VISIBLE);
            holder.mTitleTextWithSmallImage.setVisibility(View.VISIBLE);
        } else if (usedImage.equals(BackImageSize.LARGE)
                || usedImage.equals(BackImageSize.MEDIUM)) {
            holder.mSmallBackImageLayout.setVisibility(View.GONE);
            holder.mBackImageSmall.setVisibility(View.GONE);
            holder.mTitleTextWithSmallImage.setVisibility(View.GONE);
            // A promotion shown with its image keeps the top title margin hidden (see setImageHeight).
            holder.mTitleTextMarginTop.setVisibility(mArticle.isPromotionArticle() ? View.GONE : View.VISIBLE);
            holder.mBackImage.setVisibility(View.VISIBLE);
            holder.mTitleText.setVisibility(View.VISIBLE);
        } else {
            holder.mBackImage.setVisibility(View.GONE);
            holder.mSmallBackImageLayout.setVisibility(View.GONE);
            holder.mBackImageSmall.setVisibility(View.GONE);
            holder.mTitleTextWithSmallImage.setVisibility(View.GONE);
            holder.mTitleText.setVisibility(View.VISIBLE);
            holder.mTitleTextMarginTop.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Handles sizes for text views, layouts, paddings, margins, etc...
     * depending on the view mode
     */
    private void applyTextSizes(boolean isSmallMode) {
        // Reads the base sizes from dimension resources as pixels and subtracts a fixed 2 dp in
        // compact mode. Every view is set each time, so a recycled row never keeps the other
        // mode's sizes.
        float listTopicTextSize;
        float listTypeTextSize;
        float listEditorsPickTextSize;
        float listAuthorDateTextSize;
        float listTitleTextSize;

        int listTopicTypePadding;
        int listTopicPaddingTB;
        int listDefaultMargin;
        int listTitleMarginT;

        // In dp until converted below; the full-size mode never uses it.
        float listDiffSizeDP = 2;

        Resources resources = mContext.getResources();

        listTopicTextSize = resources
                .getDimension(R.dimen.list_topic_text_size);
        listTypeTextSize = resources.getDimension(R.dimen.list_tag_text_size);
        listEditorsPickTextSize = resources
                .getDimension(R.dimen.list_editors_pick_text_size);
        listAuthorDateTextSize = resources
                .getDimension(R.dimen.list_author_date_text_size);
        listTitleTextSize = resources
                .getDimension(R.dimen.list_title_text_size);

        listTopicTypePadding = (int) resources
                .getDimension(R.dimen.list_topic_tag_padding);
        listTopicPaddingTB = (int) resources
                .getDimension(R.dimen.list_topic_padding_tb);
        listDefaultMargin = (int) resources
                .getDimension(R.dimen.list_default_margin);
        listTitleMarginT = (int) resources
                .getDimension(R.dimen.list_title_margin_t);

        if (isSmallMode) {
            // convert the dp difference to pixels
            listDiffSizeDP = listDiffSizeDP
                    * mContext.getResources().getDisplayMetrics().density;

            // With density 3, the 2 dp difference is 6 px. Every text size loses 6 px, and the
            // margins below lose 12 px.
            listTopicTextSize -= listDiffSizeDP;
            listTypeTextSize -= listDiffSizeDP;
            // Compound assignment to an int truncates the result. A 20 px padding minus 5.25 px
            // (density 2.625) becomes 14, not 14.75.
            listTopicTypePadding -= listDiffSizeDP;
            listEditorsPickTextSize -= listDiffSizeDP;
            listAuthorDateTextSize -= listDiffSizeDP;
            listTitleTextSize -= listDiffSizeDP;

            listDefaultMargin -= 2 * listDiffSizeDP;
            listTitleMarginT -= 2 * listDiffSizeDP;
        }

        // The sizes are already in pixels, so COMPLEX_UNIT_PX keeps them from being scaled by
        // density a second time.
        mViewHolder.mTopicText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listTopicTextSize);
        mViewHolder.mTopicText.setPadding(listTopicTypePadding,
                listTopicPaddingTB, listTopicTypePadding, listTopicPaddingTB);
        mViewHolder.mTopicTagText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listTypeTextSize);
        mViewHolder.mTopicTagText.setPadding(listTopicTypePadding,
                listTopicPaddingTB, listTopicTypePadding, listTopicPaddingTB);
        mViewHolder.mEditorsPickText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listEditorsPickTextSize);

        mViewHolder.mAuthorText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listAuthorDateTextSize);

        mViewHolder.mDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listAuthorDateTextSize);

        mViewHolder.mDateTextOnLineTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listAuthorDateTextSize);

        mViewHolder.mListExtraIndicatorCompact.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, listAuthorDateTextSize);

        mViewHolder.mListExtraIndicatorCompactOnLineTwo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, listAuthorDateTextSize);

        mViewHolder.mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                listTitleTextSize);

        // The layout params are changed in place. They assume the margin view's parent is a
        // LinearLayout, or the cast throws.
        LinearLayout.LayoutParams layoutParamsTopMargin = (LinearLayout.LayoutParams) mViewHolder.mTitleTextMarginTop
                .getLayoutParams();
        layoutParamsTopMargin.height = listTitleMarginT;

        LinearLayout.LayoutParams layoutParamsTopMargin2 = (LinearLayout.LayoutParams) mViewHolder.mTopicTagLayout
                .getLayoutParams();
        layoutParamsTopMargin2.topMargin = listDefaultMargin;
    }

    /**
     * populates the item values of the listview
     */
    private void populateValues(ViewHolder holder) {
        // Every visibility set here is set on both branches or reset first, because a recycled row
        // may carry state from any other article.
        Log.d(TAG, "populateValues");
        if (mArticle != null) {
            // set mTitleText
            {
                // for the listviews with feature image
                holder.mTitleText.setText(mArticle.getTitle());
                // Both titles get the text; handleImageAndTitleLayouts decides which one is
                // visible.
                holder.mTitleTextWithSmallImage
                        .setText(mArticle.getTitle());

                // restore default here
                mViewHolder.mListDivider.setVisibility(View.VISIBLE);

                // Must run before the other steps, because it writes through mViewHolder, which
                // getView has already pointed at this row.
                applyTextSizes(mCompactListViewEnabled);

                if (!mCompactListViewEnabled) {

                    // set short text
                    {
                        String shortText = mArticle.getTeaser();

                        if (shortText != null && !shortText.isEmpty()) {
                            holder.mShortText.setVisibility(View.VISIBLE);

                            // strip trailing punctuation before appending the colored dots
                            shortText = shortText.trim();
                            // Removes only one trailing comma or period after trimming. "Hello
                            // world." becomes "Hello world ...", and "Wait..." becomes "Wait..
                            // ...".
                            if (shortText.endsWith(",") || shortText.endsWith(".")) {
                                shortText = shortText.substring(0, shortText.length() - 1);
                            }

                            shortText += " ";
                            // The dots are appended as a separate span, so only they take the
                            // topic color and the 1.5 sub-script scale; the teaser text keeps the
                            // view's own color.
                            Spannable dots = new SpannableString("...");
                            dots.setSpan(new ForegroundColorSpan(mPermaColor), 0, dots.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dots.setSpan(new SubScriptSpan(1.5f), 0, dots.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.mShortText.setText(shortText);
                            holder.mShortText.append(dots);
                        } else {
                            holder.mShortText.setVisibility(View.GONE);
                        }

                        // A faint divider in card mode, a fully opaque one in compact mode.
                        mViewHolder.mListDivider.setAlpha(0.15f);
                    }
                } else {
                    holder.mShortText.setVisibility(View.GONE);
                    mViewHolder.mListDivider.setAlpha(1f);
                }
            }

            // set author or hide it if there is no authorTextValue
            {
                if ((mArticle.getAuthor() != null)
                        && !mArticle.getAuthor().isEmpty()) {

                    // A comma in the author string counts as several authors. Hiding the divider
                    // here is also the signal the date block uses to move the date to line two.
                    if (mArticle.getAuthor().contains(",")) {
                        // multiple authors.
                        holder.mAuthorDateDivider
                                .setVisibility(View.GONE);
                    } else {
                        holder.mAuthorDateDivider.setVisibility(View.VISIBLE);
                    }

                    holder.mAuthorText.setText(mArticle.getAuthor());
                    holder.mAuthorText.setTextColor(mPermaColor);
                    holder.mAuthorText.setVisibility(View.VISIBLE);
                } else {
                    holder.mAuthorDateDivider.setVisibility(View.GONE);
                    holder.mAuthorText.setVisibility(View.GONE);
                }
            }

            // set date or hide it when dateTextValue is null
            {
                // The empty padding starts hidden and is shown only in the two cases below that
                // need it.
                mViewHolder.mEmptyPaddingView.setVisibility(View.GONE);

                // A date given as the literal text "null" counts as missing.
                if ((mArticle.getPublishedAt() != null)
                        && !mArticle.getPublishedAt().isEmpty() && !mArticle.getPublishedAt().equals("null")) {

                    // Example: the author "A, B" has hidden the divider above, so the date goes to
                    // the second line and the first-line date is hidden. A single author keeps the
                    // date on line one.
                    if ((mArticle.getAuthor() != null) && !mArticle.getAuthor().isEmpty()
                            && (holder.mAuthorDateDivider.getVisibility() == View.GONE)) {
                        // handle the special case for multiple authors
                        holder.mDateTextOnLineTwo.setText(getPublishedDate(mArticle.getPublishedAt()));
                        holder.mDateTextOnLineTwo.setVisibility(View.VISIBLE);
                        holder.mDateText.setVisibility(View.GONE);

                    } else {
                        holder.mDateText.setText(getPublishedDate(mArticle.getPublishedAt()));
                        holder.mDateText.setVisibility(View.VISIBLE);

                        holder.mDateTextOnLineTwo.setVisibility(View.GONE);
                        // The padding is shown only when the date stays on the first line.
                        mViewHolder.mEmptyPaddingView.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.mDateText.setVisibility(View.GONE);
                    holder.mAuthorDateDivider.setVisibility(View.GONE);

                    // With no date, an author row shows the padding, and the second-line date is
                    // gone. Without an author, the second-line date turns INVISIBLE, which keeps
                    // its space in the layout.
                    if (holder.mAuthorText.getVisibility() == View.VISIBLE) {
                        // author is showing, but there is no date to show, in this case hide everything..and show empty padding
                        holder.mDateTextOnLineTwo.setVisibility(View.GONE);
                        mViewHolder.mEmptyPaddingView.setVisibility(View.VISIBLE);
                    } else {
                        holder.mDateTextOnLineTwo.setVisibility(View.INVISIBLE);

                    }
                }
            }

            // Declared outside the blocks so that the promotion step can reuse the upper-cased
            // tag.
            String tagTextValue = null;

            // set topic & type
            {
                {
                    String topicTextValue = mArticle.getTopic();

                    if (topicTextValue != null) {
                        // The topic is shown upper-cased. With no topic only the text is cleared;
                        // the label is shown again later for non-promotion rows.
                        topicTextValue = topicTextValue.toUpperCase();
                        holder.mTopicText.setText(topicTextValue);
                        holder.mTopicText.setVisibility(View.VISIBLE);

                    } else {
                        // no topic: the label must not keep a recycled row's topic
                        holder.mTopicText.setText("");
                    }
                }

                // editors pick
                {
                    // An editors-pick flag equal to 1 shows the label; any other value hides it.
                    if (mArticle.isEditorsPick() == 1) {
                        holder.mEditorsPickText.setVisibility(View.VISIBLE);
                    } else {
                        holder.mEditorsPickText.setVisibility(View.GONE);
                    }

                }
                // show the tag/type always (could be null)

                {
                    tagTextValue = mArticle.getTag();

                    if ((tagTextValue != null)
                            && !tagTextValue.isEmpty()) {
                        // The tag is upper-cased here. handlePromoLayout receives this upper-cased
                        // value as the promotion label.
                        tagTextValue = tagTextValue.toUpperCase();
                        holder.mTopicTagText.setText(tagTextValue);
                        holder.mTopicTagText.setVisibility(View.VISIBLE);

                    } else {
                        // hide the type
                        holder.mTopicTagText.setVisibility(View.GONE);
                    }

                }

                // apply the color
                holder.mTopicTagText.setTextColor(mPermaColor);
                holder.mTopicText.setBackgroundColor(mPermaColor);

                // reset list indicators
                holder.mListTypeIndicator.setVisibility(View.GONE);
                // All gallery and video indicators and promotion extras are hidden first, so only
                // the branch below that applies turns one back on.
                holder.mListTypeIndicatorCompact.setVisibility(View.GONE);
                holder.mDateIndicatorDivider.setVisibility(View.GONE);

                holder.mListTypeIndicatorCompactOnLineTwo.setVisibility(View.GONE);
                holder.mDateIndicatorDividerOnLineTwo.setVisibility(View.GONE);
                holder.mPromoTitle.setVisibility(View.GONE);
                holder.mPromoExtraMarginTopCompact.setVisibility(View.GONE);


                // in case there is a gallery or video append the proper indicators
                {
                    // A non-empty gallery count takes precedence over a video length. Example: a
                    // count of "12" renders as "12 photos".
                    if ((mArticle.getGalleryImagesCount() != null)
                            && !mArticle.getGalleryImagesCount().isEmpty()) {

                        if (mCompactListViewEnabled) {
                            // Depends on the date block above having already decided which line
                            // the date is on; the indicator follows it to that line.
                            if (holder.mDateTextOnLineTwo.getVisibility() == View.VISIBLE) {
                                // date placed on line 2, so put the indicator there too
                                holder.mListTypeIndicatorCompactOnLineTwo.setVisibility(View.VISIBLE);
                                holder.mDateIndicatorDividerOnLineTwo.setVisibility(View.VISIBLE);
                                mViewHolder.mListPlayheadCompactOnLineTwo
                                        .setImageResource(R.drawable.gallery_card_playhead);
                                // The cast assumes the playhead's background drawable is a
                                // GradientDrawable; it is recolored with the topic color and
                                // redrawn.
                                GradientDrawable sd = (GradientDrawable) holder.mListPlayheadCompactOnLineTwo
                                        .getBackground();
                                sd.setColor(mPermaColor);
                                sd.invalidateSelf();
                                holder.mListExtraIndicatorCompactOnLineTwo
                                        .setText(mArticle.getGalleryImagesCount()
                                                + " photos");
                            } else {
                                // date placed on line 1
                                holder.mListTypeIndicatorCompact.setVisibility(View.VISIBLE);
                                holder.mDateIndicatorDivider.setVisibility(View.VISIBLE);
                                mViewHolder.mListPlayheadCompact
                                        .setImageResource(R.drawable.gallery_card_playhead);
                                GradientDrawable sd = (GradientDrawable) holder.mListPlayheadCompact
                                        .getBackground();
                                sd.setColor(mPermaColor);
                                sd.invalidateSelf();
                                holder.mListExtraIndicatorCompact
                                        .setText(mArticle.getGalleryImagesCount()
                                                + " photos");
                            }
                        } else {
                            // The card-mode indicator shows the playhead icon and text without
                            // recoloring.
                            holder.mListTypeIndicator.setVisibility(View.VISIBLE);
                            mViewHolder.mListPlayhead
                                    .setImageResource(R.drawable.gallery_card_playhead);
                            holder.mListExtraIndicator.setText(mArticle
                                    .getGalleryImagesCount() + " photos");
                        }

                    } else if ((mArticle.getVideoLength() != null)
                            && !mArticle.getVideoLength().isEmpty()) {

                        // The same line choice as for galleries, but the text is the video length
                        // unchanged.
                        if (mCompactListViewEnabled) {

                            if (holder.mDateTextOnLineTwo.getVisibility() == View.VISIBLE) {
                                // date placed on line 2, so put the indicator there too
                                holder.mListTypeIndicatorCompactOnLineTwo.setVisibility(View.VISIBLE);
                                holder.mDateIndicatorDividerOnLineTwo.setVisibility(View.VISIBLE);
                                mViewHolder.mListPlayheadCompactOnLineTwo
                                        .setImageResource(R.drawable.video_card_playhead);
                                GradientDrawable sd = (GradientDrawable) holder.mListPlayheadCompactOnLineTwo
                                        .getBackground();
                                sd.setColor(mPermaColor);
                                sd.invalidateSelf();

                                holder.mListExtraIndicatorCompactOnLineTwo
                                        .setText(mArticle.getVideoLength());
                            } else {
                                // date placed on line 1
                                holder.mListTypeIndicatorCompact.setVisibility(View.VISIBLE);
                                holder.mDateIndicatorDivider.setVisibility(View.VISIBLE);
                                mViewHolder.mListPlayheadCompact
                                        .setImageResource(R.drawable.video_card_playhead);
                                GradientDrawable sd = (GradientDrawable) holder.mListPlayheadCompact
                                        .getBackground();
                                sd.setColor(mPermaColor);
                                sd.invalidateSelf();

                                holder.mListExtraIndicatorCompact
                                        .setText(mArticle.getVideoLength());
                            }
                        } else {
                            holder.mListTypeIndicator.setVisibility(View.VISIBLE);
                            mViewHolder.mListPlayhead
                                    .setImageResource(R.drawable.video_card_playhead);
                            holder.mListExtraIndicator.setText(mArticle
                                    .getVideoLength());
                        }
                    }

                }
            }

            // check for read flag
            if ((mArticle.isArticleRead() == 1) && !mCompactListViewEnabled) {

                // The fade plays once, only for the article that setReadAnimation stored. The
                // reference is then cleared, so later bindings just show the marker.
                if ((mClickedArticle != null)
                        && (mClickedArticle == mArticle)) {
                    mViewHolder.mArticleReadImage.setVisibility(View.VISIBLE);
                    // animate here
                    holder.mArticleReadImage
                            .startAnimation(mFadeInAnimation);
                    mClickedArticle = null;

                } else {
                    // nothing to animate only show the read state
                    holder.mArticleReadImage
                            .setVisibility(View.VISIBLE);
                }

            } else {
                // An unread article, or any article in compact mode, gets the read marker
                // invisible.
                mViewHolder.mArticleReadImage.setVisibility(View.INVISIBLE);
            }


            // promotion stuff
            if (mArticle.isPromotionArticle()) {
                // Promotion rows get their own layout; other rows undo any promotion styling left
                // on a recycled row.
                handlePromoLayout(holder, tagTextValue);
            } else {

                // reset colors and views
                if ((tagTextValue != null) && !tagTextValue.isEmpty()) {
                    // Shows the tag again only when there is one; the tag block has already hidden
                    // it otherwise.
                    holder.mTopicTagText.setVisibility(View.VISIBLE);
                }

                holder.mTopicText.setVisibility(View.VISIBLE);

                // Both bottom rows are shown again, because handlePromoLayout hides them for
                // promotions.
                holder.mContentLayoutAuthorDateTypeIndicator.setVisibility(View.VISIBLE);
                holder.mContentLayoutDateTypeIndicator.setVisibility(View.VISIBLE);

                // The white background and the title margin undo the promotion background and the
                // hidden margin.
                holder.mListFrameLayout.setBackgroundColor(Color.WHITE);
                mViewHolder.mTitleTextMarginTop.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Handles the layout of promotion articles
     */
    private void handlePromoLayout(ViewHolder holder, String tagTextValue) {

        // The tag label is always hidden for promotions; a tag is shown instead inside the topic
        // label when its color parses.
        holder.mTopicTagText.setVisibility(View.GONE);

        // A promotion without a tag replaces the topic and markers with the promotion title, uses
        // the promotion background color, and leaves the divider invisible but still taking its
        // space.
        if ((tagTextValue == null) || tagTextValue.isEmpty()) {

            holder.mArticleReadImage.setVisibility(View.GONE);
            holder.mArticleUnreadImage.setVisibility(View.GONE);

            holder.mPromoTitle.setVisibility(View.VISIBLE);
            holder.mTopicText.setVisibility(View.GONE);
            holder.mListDivider.setVisibility(View.INVISIBLE);

            if (mCompactListViewEnabled) {
                holder.mPromoExtraMarginTopCompact.setVisibility(View.VISIBLE);
                holder.mTitleTextMarginTop.setVisibility(View.GONE);
            } else {
                // The top title margin shows only when the full-width image is hidden;
                // handleImageAndTitleLayouts has already set the image's visibility.
                holder.mTitleTextMarginTop.setVisibility(
                        holder.mBackImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
            holder.mListFrameLayout
                    .setBackgroundColor(mContext.getResources().getColor(R.color.promo_background));
        } else {
            // A promotion with a tag keeps a white background and shows its tag in the topic
            // label, in the promotion's own color.
            String promoColor = mArticle.getPromoTagColor();
            holder.mListFrameLayout
                    .setBackgroundColor(Color.WHITE);

            if ((promoColor != null) && !promoColor.isEmpty()) {
                try {
                    // Color.parseColor throws IllegalArgumentException for text it cannot read.
                    // The error is only logged, so the topic label keeps the topic text and color
                    // set earlier.
                    int parsedColor = Color.parseColor(promoColor);
                    holder.mTopicText.setBackgroundColor(parsedColor);
                    holder.mTopicText.setText(tagTextValue);
                    holder.mTopicText.setVisibility(View.VISIBLE);
                    holder.mTitleTextMarginTop.setVisibility(
                            holder.mBackImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Cannot parse promotion tag color");
                }
            }
        }

        // hide bottom layout
        holder.mContentLayoutAuthorDateTypeIndicator
                .setVisibility(View.GONE);
        // Both author, date and indicator rows are hidden for every promotion, with or without a
        // tag.
        holder.mContentLayoutDateTypeIndicator
                .setVisibility(View.GONE);
    }

    /**
     * Of the FragmentListener callbacks implemented here, only FragmentListener_onClickTopics does
     * anything; this one and the others are empty.
     */
    @Override
    public void FragmentListener_onGalleryOrVideoClick(String type) {
    }

    @Override
    public void FragmentListener_onClickTopics() {
        // Forwards to the hosting context only when it implements FragmentListener.
        if (mListener != null) {
            mListener.FragmentListener_onClickTopics();
        }
    }


    @Override
    public void FragmentListener_onClick() {


    }

    @Override
    public void FragmentListener_onClickAudio(String articleId) {
    }

    @Override
    public void FragmentListener_onClickShare(String articleId) {
    }

    @Override
    public void FragmentListener_onClose() {
    }

    /**
     * An empty list is ignored and the current rows stay. Otherwise the list reference is swapped
     * and notifyDataSetChanged is called while mDisableViewUpdate is true.
     */
    public void refreshData(ArrayList<ArticleV2> articles) {
        if (!articles.isEmpty()) {
            // do not refresh data when the list is empty

            mArticles = articles;
            mDisableViewUpdate = true;
            notifyDataSetChanged();
            mDisableViewUpdate = false;
        }
    }

    /**
     * Swaps the list and sets mUpdateOnlyUnRead, so the next binding skips its back image work
     * while the read and unread markers are bound again.
     */
    public void refreshUnReadData(ArrayList<ArticleV2> articles) {
        if (!articles.isEmpty()) {
            mArticles = articles;
            mUpdateOnlyUnRead = true;
            notifyDataSetChanged();
        }
    }

    /**
     * While true, getView neither loads images nor changes the image and title layouts.
     */
    public void disableBackImageUpdate(boolean disable) {
        mDisableBackImageUpdate = disable;
    }

    /**
     * Turns a UTC timestamp into text through CommonUtils.getHumanDate. A null, empty or
     * unparseable value gives an empty string, and parse errors are only logged.
     */
    private String getPublishedDate(String articlePubDate) {
        String publishedDate = "";

        if ((articlePubDate != null) && !articlePubDate.isEmpty()) {
            // set date
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm'Z'");
            // The pattern has a literal 'Z' and no zone field, so the zone is fixed here and the
            // time is read as UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date datePubDate = null;
            try {
                datePubDate = sdf.parse(articlePubDate);
            } catch (Exception e) {
                Log.e(TAG, "Date format parse exception " + e);
            }

            if (datePubDate != null) {
                // get the human readable date
                publishedDate = CommonUtils.getHumanDate(mContext,
                        datePubDate).toString();
            }
        }

        return publishedDate;
    }

    /**
     * Resize the DynamicImageView dynamically
     */
    private void setImageHeight(float listImageHeight) {
        // Writes through the shared mViewHolder, so it must run after getView has set the holder
        // for this row.
        if (mViewHolder.mBackImage != null) {
            FrameLayout.LayoutParams backImageLayoutParams = (FrameLayout.LayoutParams) mViewHolder.mBackImage
                    .getLayoutParams();
            // The float is truncated, so a 250.8 px height becomes 250.
            backImageLayoutParams.height = (int) listImageHeight;

            if ((mArticle != null) && mArticle.isPromotionArticle()) {
                // because the top title view is in the framelayout with the image
                // this title will be overlapped by the image, when promoted
                // the top title should be removed.. only the bottom title will display separately
                mViewHolder.mTitleTextMarginTop.setVisibility(View.GONE);
            } else {
                mViewHolder.mTitleTextMarginTop.setVisibility(View.VISIBLE);
            }

            // Also passes the height to the DynamicImageView itself, next to the layout param set
            // above.
            mViewHolder.mBackImage
                    .setImageHeight((int) listImageHeight);
        }
    }

    /**
     * Remembers the clicked article so its read state is animated.
     *
     * @param position - the clicked item index
     */
    public void setReadAnimation(int position) {
        // A position at or beyond the list size, or an empty list, clears any pending animation.
        if ((mArticles != null) && (mArticles.size() > 0)
                && (position < mArticles.size())) {
            mClickedArticle = mArticles.get(position);
        } else {
            mClickedArticle = null;
        }
    }

    /**
     * The size chosen by getView for the row's back image. NO_IMAGE stays when compact mode is on
     * or when all three URLs are missing.
     */
    public enum BackImageSize {
        NO_IMAGE, SMALL, MEDIUM, LARGE
    }

    /**
     * Holds every view of one card, looked up once when the row is inflated and kept as the row's
     * tag.
     */
    public static class ViewHolder {
        public String mImgUrl;
        public DynamicImageView mBackImage;
        public LinearLayout mListFrameLayout;
        public TextView mTitleText;
        public TextView mTopicText;
        public TextView mTopicTagText;
        public TextView mShortText;
        public TextView mDateText;
        public TextView mDateTextOnLineTwo;
        private TextView mDateIndicatorDivider;
        private TextView mDateIndicatorDividerOnLineTwo;
        public View mEmptyPaddingView;
        public View mArticleUnreadImage;
        public View mArticleReadImage;
        public ImageView mBackImageSmall;
        public View mListDivider;
        public LinearLayout mSmallBackImageLayout;
        public TextView mTitleTextWithSmallImage;
        public TextView mAuthorText;
        public TextView mAuthorDateDivider;
        public TextView mEditorsPickText;
        public LinearLayout mListTypeIndicator;
        public ImageView mListPlayhead;
        public TextView mListExtraIndicator;
        public LinearLayout mListTypeIndicatorCompact;
        public LinearLayout mListTypeIndicatorCompactOnLineTwo;
        public ImageView mListPlayheadCompact;
        public TextView mListExtraIndicatorCompact;
        public ImageView mListPlayheadCompactOnLineTwo;
        public TextView mListExtraIndicatorCompactOnLineTwo;
        public LinearLayout mContentLayoutAuthorDateTypeIndicator;
        public LinearLayout mContentLayoutDateTypeIndicator;
        public View mTitleTextMarginTop;
        private TextView mPromoTitle;
        private View mPromoExtraMarginTopCompact;
        private RelativeLayout mTopicTagLayout;

        /**
         * The casts assume the layout's view types. A view that is not a LinearLayout, TextView,
         * ImageView, RelativeLayout or DynamicImageView as expected throws ClassCastException
         * here.
         */
        public ViewHolder(View convertView) {

            mListFrameLayout = (LinearLayout) convertView
                    .findViewById(R.id.listview_articlecard);

            mTitleText = (TextView) convertView.findViewById(R.id.titleText);

            mTitleTextWithSmallImage = (TextView) convertView
                    .findViewById(R.id.titleTextWithSmallImage);
            mTopicText = (TextView) convertView
                    .findViewById(R.id.topicText);
            mTopicTagText = (TextView) convertView
                    .findViewById(R.id.topicTypeText);

            mBackImage = (DynamicImageView) convertView
                    .findViewById(R.id.articleBackImage);

            mBackImageSmall = (ImageView) convertView
                    .findViewById(R.id.articleBackImageSmall);

            mSmallBackImageLayout = (LinearLayout) convertView
                    .findViewById(R.id.smallImageAndTitleLayout);

            mShortText = (TextView) convertView.findViewById(R.id.shortText);

            mAuthorText = (TextView) convertView
                    .findViewById(R.id.authorText);
            mAuthorDateDivider = (TextView) convertView
                    .findViewById(R.id.authorDateDivider);

            mDateText = (TextView) convertView.findViewById(R.id.dateText);
            mDateIndicatorDivider = (TextView) convertView
                    .findViewById(R.id.dateIndicatorDivider);

            // The views ending in 2 are the second-line copies that are used when the date moves
            // to line two.
            mDateIndicatorDividerOnLineTwo = (TextView) convertView
                    .findViewById(R.id.dateIndicatorDivider2);
            mDateTextOnLineTwo = (TextView) convertView
                    .findViewById(R.id.dateText2);

            mEmptyPaddingView = convertView
                    .findViewById(R.id.emptyPaddingView);

            mEditorsPickText = (TextView) convertView
                    .findViewById(R.id.editorsPickText);
            mArticleUnreadImage = convertView
                    .findViewById(R.id.articleUnread);
            mArticleReadImage = convertView.findViewById(R.id.articleRead);
            mListTypeIndicator = (LinearLayout) convertView
                    .findViewById(R.id.listTypeIndicator);
            mListPlayhead = (ImageView) convertView
                    .findViewById(R.id.listPlayhead);
            mListExtraIndicator = (TextView) convertView
                    .findViewById(R.id.listExtraIndicator);

            mListDivider = convertView.findViewById(R.id.listDivider);

            mListTypeIndicatorCompact = (LinearLayout) convertView
                    .findViewById(R.id.listTypeIndicatorCompact);
            mListTypeIndicatorCompactOnLineTwo = (LinearLayout) convertView
                    .findViewById(R.id.listTypeIndicatorCompact2);

            mListPlayheadCompact = (ImageView) convertView
                    .findViewById(R.id.listPlayheadCompact);
            mListExtraIndicatorCompact = (TextView) convertView
                    .findViewById(R.id.listExtraIndicatorCompact);

            mListPlayheadCompactOnLineTwo = (ImageView) convertView
                    .findViewById(R.id.listPlayheadCompact2);
            mListExtraIndicatorCompactOnLineTwo = (TextView) convertView
                    .findViewById(R.id.listExtraIndicatorCompact2);

            mContentLayoutAuthorDateTypeIndicator = (LinearLayout) convertView
                    .findViewById(R.id.contentLayoutAuthorDateTypeIndicator);
            mContentLayoutDateTypeIndicator = (LinearLayout) convertView.findViewById(R.id.contentLayoutDateTypeIndicator);

            mTitleTextMarginTop = convertView
                    .findViewById(R.id.titleTextMarginTop);

            mPromoTitle = (TextView) convertView.findViewById(R.id.promoTitle);
            mPromoExtraMarginTopCompact = convertView
                    .findViewById(R.id.promoExtraBottomMarginCompact);
            mTopicTagLayout = (RelativeLayout) convertView.findViewById(R.id.topicTagLayout);

        }
    }
}
