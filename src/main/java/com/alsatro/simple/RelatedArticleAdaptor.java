/*
 * Feeds a list view with rows for related articles, each showing an image, a colored topic label,
 * a human-readable publication time, a headline and an optional byline. getView inflates a row
 * only when no recycled view is offered, caches its child views in a ViewHolder tagged on the row,
 * then rebinds every field for the current position. A tap on a row goes through itemClick, which
 * forwards the item to the item listener when the device is online and to the offline-mode
 * listener otherwise. setLargeLayout and the listener setters should be called before rows are
 * built, since the large height is applied only at inflation and taps are ignored while no item
 * listener is set.
 */
package com.alsatro.simple;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsatro.simple.cache.RelatedArticleV2;
import com.alsatro.simple.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements both listener interfaces itself so a row tap can be routed through its own itemClick
 * before reaching the outside listeners.
 */
public class RelatedArticleAdaptor extends BaseAdapter implements RelatedArticleAdaptorListener, RelatedArticleOfflineModeListener {
    // key constants
    private static final String TAG = "RelatedArticleAdaptor";

    //variables
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Held by reference, not copied; getCount and getItem read it directly, so it must not be
     * null.
     */
    private List <RelatedArticleV2> mLstV2;
    /**
     * When true, newly inflated rows get their content height from the related_large_layout_height
     * dimension; rows inflated earlier keep their height.
     */
    private boolean mLargeLayout;

    //events & listeners
    private RelatedArticleAdaptorListener mListener;
    private RelatedArticleOfflineModeListener mOfflineModeListener;

    public RelatedArticleAdaptor (List<RelatedArticleV2> lstV2, Context context)
    {
        mContext = context;
        mLstV2 = lstV2;
        mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return mLstV2.size(); }

    @Override
    public Object getItem(int position) {
        return mLstV2.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever its position in the
        // list does.
        return position;
    }

    public void setLargeLayout(boolean largeLayout) { mLargeLayout = largeLayout; }

    @Override
    //noinspection ResourceType
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null entry makes the method return convertView untouched, which is null when no
        // recycled view was offered.
        final RelatedArticleV2 item = (RelatedArticleV2)(getItem(position));
        if (item != null) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so layout attributes on the row's root element are
                // not applied here; the holder below makes the findViewById lookups run once per
                // row view.
                convertView = mInflater.inflate(R.layout.relatedarticle_item, null);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.relatedImage);
                holder.parent= (FrameLayout) convertView.findViewById(R.id.relatedItemParent);
                // The layout's original left padding is saved because the binding code below
                // overwrites the padding on every pass; without it, a row recycled from a later
                // position could not restore the left padding for position 0.
                holder.paddingLeft = holder.parent.getPaddingLeft();
                holder.content= (LinearLayout)convertView.findViewById(R.id.relatedArticleContent);
                if(mLargeLayout) {
                    // The existing params object is changed in place; this relies on the content
                    // view's parent being a FrameLayout, otherwise the cast fails.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.content.getLayoutParams();
                    params.height = (int) mContext.getResources().getDimension(R.dimen.related_large_layout_height);
                }

                holder.topic = (TextView) convertView.findViewById(R.id.topic);
                holder.topic.setTypeface(FontHelper.Helvetica_Bold_Condensed(mContext));
                holder.humantime = (TextView) convertView.findViewById(R.id.humantime);
                holder.humantime.setTypeface(FontHelper.Helvetica_Bold(mContext));
                holder.headline = (TextView) convertView.findViewById(R.id.headline);
                holder.headline.setTypeface(FontHelper.Helvetica_Heavy(mContext));
                holder.byline = (TextView) convertView.findViewById(R.id.byline);
                holder.byline.setTypeface(FontHelper.Helvetica_Bold(mContext));

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // The tap, the image and the padding belong to this position's item, also in a recycled row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(item);
                }
            });
            // Loading runs asynchronously through the shared ImageLoader set up at application
            // start; a null or empty URL skips the request.
            if (item.getImageUrl() != null && !item.getImageUrl().isEmpty())
            ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.image);
            // Only the first row keeps the saved left padding: with a saved padding of 16,
            // position 0 gets 16 and position 3 gets 0. Top and bottom are reset to 0 and the
            // right padding is kept.
            int pLeft= holder.paddingLeft;
            if (position > 0)
                pLeft = 0;
            int pRight= holder.parent.getPaddingRight();
            holder.parent .setPadding(pLeft, 0, pRight, 0);
            holder.topic.setText(item.getPermatopic().toUpperCase());
            // The same topic-derived color fills the topic label background and, further down, the
            // byline text.
            int permaColor = CommonUtils.getCardColor(mContext, item.getPermatopic());
            holder.topic.setBackgroundColor(permaColor);

            // Expects a literal T between date and time, minute precision and a literal trailing
            // Z; the zone is set to UTC because the Z is matched as a plain character, not parsed
            // as an offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try
            {
                // Any failure, including a null date string, is caught, logged and leaves date
                // null.
                date = sdf.parse(item.getPublishedDate());
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Date format parse exception " + ex);
            }

            // When parsing failed, the raw string is shown instead of the human-readable time.
            if (date != null)
                holder.humantime.setText(CommonUtils.getHumanDate(mContext, date));
            else
                holder.humantime.setText(item.getPublishedDate());
            holder.headline.setText(item.getTitle());
            // The byline is shown only for a non-empty author name; GONE removes it from layout,
            // and the explicit VISIBLE branch restores it when a recycled row had hidden it.
            if (item.getAuthor() != null && item.getAuthor().getFullName() != null && !item.getAuthor().getFullName().isEmpty()) {
                holder.byline.setText(item.getAuthor().getFullName());
                holder.byline.setTextColor(permaColor);
                holder.byline.setVisibility(View.VISIBLE);
            } else {
                holder.byline.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public void itemClick(RelatedArticleV2 item)
    {
        // Without an item listener the tap is ignored entirely, even when offline.
        if (mListener!= null) {
            // Connectivity is checked at tap time, not when the row was bound.
            if (CommonUtils.isOnline(mContext)) {
                mListener.itemClick(item);
            } else {
                relatedArticleOfflineModeListener_Click();
            }
        }
    }

    @Override
    public void relatedArticleOfflineModeListener_Click() {
        // Reached from itemClick when offline; does nothing without an offline listener.
        if (mOfflineModeListener!= null) {
            mOfflineModeListener.relatedArticleOfflineModeListener_Click();
        }
    }

    public void setListener(RelatedArticleAdaptorListener listener)
    {
        mListener = listener;
    }

    public void setOfflineModeListener(RelatedArticleOfflineModeListener offListener)
    {
        mOfflineModeListener = offListener;
    }

    /**
     * Per-row cache of child views plus the row parent's original left padding, stored as the row
     * view's tag.
     */
    private class ViewHolder {
        public ImageView image;
        public TextView topic;
        public TextView humantime;
        public TextView headline;
        public TextView byline;
        public LinearLayout content;
        public FrameLayout parent;
        public int paddingLeft;
    }
}
