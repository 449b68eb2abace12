/*
 * Feeds a list view with one row per ProgramItem: a title line and a summary that can be switched
 * between a short and a full text view. getView binds each row through a ViewHolder kept in the
 * row's tag. The expand and collapse buttons write the chosen state into mExpanded, and getView
 * reads it back whenever a row is bound again after scrolling. The first item is titled as the
 * program on now, and later items carry their start time. update swaps the list and resets every
 * row to collapsed.
 */
package com.alsatro.simple;

import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for the program list of a channel.
 */
class ChannelArrayAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<ProgramItem> mItems;
    /**
     * Expanded flag for each position, indexed like mItems; null until getView first runs after
     * construction or update.
     */
    private boolean[] mExpanded;

    /**
     * The constructor
     *
     * @param context the context
     * @param items   a list of ProgramItem objects
     */
    public ChannelArrayAdapter(final Context context, final List<ProgramItem> items) {
        super();
        mContext = context;
        mItems = items;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows report disabled, so the list does not treat a tap on a row as an item click; only
        // the buttons inside the row react.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, so the same item gets a different id if its position changes
        // after update.
        return position;
    }

    /**
     * Builds the row for a program, with an expandable summary.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ProgramItem item = (ProgramItem) getItem(position);

        // This fresh holder is used only when a row is inflated; a recycled row replaces it with
        // the holder stored in its tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.listview_channelfinder_item, null);

            holder.txtTitle = (TextView) convertView.findViewById(R.id.titleText);
            holder.txtTitle.setTypeface(FontHelper.Helvetica_Black(mContext));

            holder.summaryText = (TextView) convertView.findViewById(R.id.summaryText);
            holder.summaryText.setTypeface(FontHelper.Helvetica_Roman(mContext));

            holder.summaryTextShort = (TextView) convertView.findViewById(R.id.summaryTextShort);
            holder.summaryTextShort.setTypeface(FontHelper.Helvetica_Roman(mContext));

            holder.expandButtonPrgSummary = (ImageView) convertView.findViewById(R.id.expandButtonPrgSummary);

            holder.collapseButtonPrgSummary = (ImageView) convertView.findViewById(R.id.collapseButtonPrgSummary);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sized from the list seen on the first call after each update; the length checks below
        // treat any position past its end as collapsed.
        if (mExpanded == null) {
            mExpanded = new boolean[this.mItems.size()];

            for (int i = 0; i < mItems.size(); i++) {
                mExpanded[i] = false;
            }
        }

        if (item != null) {
            // indexOf returns the first match by equals, so the row at index 0, and any later item
            // equal to it, gets the on-now title without a start time.
            if (this.mItems.indexOf(item) == 0) {
                String titleText = mContext.getResources().getString(R.string.channel_on_now) + " " + (item.getTitle().toUpperCase());
                holder.txtTitle.setText(titleText);
                holder.txtTitle.setTypeface(FontHelper.Helvetica_Bold_Condensed(mContext));
            } else {
                SimpleDateFormat format = new SimpleDateFormat(mContext.getString(R.string.time_format));
                if (item.getStartTime() != null) {
                    // Whole hours lose their minutes: if the format gives "9:00 PM", the title
                    // starts with "9 PM", while "9:30 PM" stays as it is. Every ":00" in the text
                    // is removed, not only the first.
                    String startTimeText = format.format(item.getStartTime()).replace(":00", "");
                    String titleText = startTimeText + " " + (item.getTitle().toUpperCase());
                    holder.txtTitle.setText(titleText);
                } else {
                    holder.txtTitle.setText(item.getTitle().toUpperCase());
                }
                // The typeface is set after the text appearance so the style cannot override it.
                holder.txtTitle.setTextAppearance(mContext, R.style.listview_channelfinder_item_programtitle);
                holder.txtTitle.setTypeface(FontHelper.Helvetica_Bold_Condensed(mContext));
            }

            // summary text.
            String txtDesc = item.getDescription();

            if (item.isPremiere()) {
                txtDesc += " (New)";
            }
            holder.summaryText.setText(Html.fromHtml(txtDesc));
            holder.summaryTextShort.setText(Html.fromHtml(txtDesc));
            // Position as found by indexOf, used by the button listeners to index mExpanded; a
            // duplicate item shares the flag of the first copy.
            holder.itemPosition = this.mItems.indexOf(item);

            // Each button carries the holder as its tag, so its listener acts on the row the
            // holder belongs to now and needs no captured position.
            holder.collapseButtonPrgSummary.setTag(holder);
            holder.collapseButtonPrgSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holderCl = (ViewHolder) v.getTag();

                    holderCl.collapseButtonPrgSummary.setVisibility(View.GONE);
                    holderCl.summaryText.setVisibility(View.GONE);

                    holderCl.expandButtonPrgSummary.setVisibility(View.VISIBLE);
                    holderCl.summaryTextShort.setVisibility(View.VISIBLE);

                    // The toggle changes the views at once; the flag matters only when the row is
                    // next bound in getView.
                    if (mExpanded != null && mExpanded.length > holderCl.itemPosition) {
                        mExpanded[holderCl.itemPosition] = false;
                    }
                }
            });
            holder.expandButtonPrgSummary.setTag(holder);
            holder.expandButtonPrgSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holderCl = (ViewHolder) v.getTag();

                    holderCl.expandButtonPrgSummary.setVisibility(View.GONE);
                    holderCl.summaryTextShort.setVisibility(View.GONE);

                    holderCl.collapseButtonPrgSummary.setVisibility(View.VISIBLE);
                    holderCl.summaryText.setVisibility(View.VISIBLE);

                    if (mExpanded != null && mExpanded.length > holderCl.itemPosition) {
                        mExpanded[holderCl.itemPosition] = true;
                    }
                }
            });

            // Binding a row replays its stored state: expanded rows show the full text and the
            // collapse button, and all others show the short text.
            if (mExpanded != null && mExpanded.length > holder.itemPosition && mExpanded[holder.itemPosition]) {
                holder.collapseButtonPrgSummary.setVisibility(View.VISIBLE);
                holder.expandButtonPrgSummary.setVisibility(View.GONE);

                holder.summaryText.setVisibility(View.VISIBLE);
                holder.summaryTextShort.setVisibility(View.GONE);
            } else {
                holder.collapseButtonPrgSummary.setVisibility(View.GONE);
                holder.summaryText.setVisibility(View.GONE);
                holder.summaryTextShort.setVisibility(View.VISIBLE);

                boolean needTrim = false;

                // A margin of 70 density-independent units, turned into pixels below; with density
                // 2.0 it becomes 140.
                int borderingPixels = 70;

                TextPaint tp = holder.summaryTextShort.getPaint();
                // Measured as one unbroken line of the shown text, without the markup.
                float len = tp.measureText(Html.fromHtml(txtDesc).toString());

                float density = mContext.getResources().getDisplayMetrics().density;
                borderingPixels = Math.round(borderingPixels * density);

                // show the expand button only if the text does not fit in two lines
                if (len / 2 > PreferenceHelper.getTopicMenuWidth(mContext) - borderingPixels) {
                    needTrim = true;
                }

                if (needTrim) {
                    holder.expandButtonPrgSummary.setVisibility(View.VISIBLE);
                } else {
                    holder.expandButtonPrgSummary.setVisibility(View.GONE);
                }
            }

        }
        return convertView;
    }

    /**
     * Swaps in the new list and redraws; mExpanded is sized again for it, all collapsed.
     */
    public void update(List<ProgramItem> items) {
        // notifyDataSetChanged makes the list call getView again for the visible rows, which
        // rebuilds mExpanded.
        this.mItems = items;
        this.mExpanded = null;
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView txtTitle;
        public TextView summaryText;//expanded
        public TextView summaryTextShort;//collapsed

        public ImageView expandButtonPrgSummary;
        public ImageView collapseButtonPrgSummary;
        public int itemPosition;

    }
}
