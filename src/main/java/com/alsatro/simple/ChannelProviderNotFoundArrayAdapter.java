/*
 * Supplies list rows that show each ChannelProvider's name and phone number in two Helvetica text
 * views. Rows are inflated and given their fonts only once, then recycled through a holder kept in
 * the view's tag; update replaces the backing list and triggers a redraw.
 */
package com.alsatro.simple;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class ChannelProviderNotFoundArrayAdapter extends BaseAdapter {

    private final Context mContext;

    private List<ChannelProvider> mProviders;

    private final LayoutInflater mInflater;

    public ChannelProviderNotFoundArrayAdapter(final Context context, final List<ChannelProvider> providers) {
        super();
        mContext = context;
        mProviders = providers;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mProviders.size();
    }

    @Override
    public Object getItem(final int position) {
        return mProviders.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are simply positions, so they change whenever update reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return generateView(position, convertView, R.layout.channerl_provider_not_found_listview_item);
    }

    private View generateView(final int position, final View convertView, final int layout) {
        final ChannelProvider item = (ChannelProvider) getItem(position);
        ViewHolder holder = new ViewHolder();
        View view = null;

        // A recycled convertView already holds its holder in its tag, so findViewById and font
        // setup are skipped.
        if (convertView == null) {
            view = mInflater.inflate(layout, null);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.name.setTypeface(FontHelper.Helvetica_Black(mContext));
            holder.phone = (TextView) view.findViewById(R.id.phone);
            holder.phone.setTypeface(FontHelper.Helvetica_Roman(mContext));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // For a null entry neither text view is touched.
        if (item != null) {
            holder.name.setText(item.getName());
            holder.phone.setText(item.getPhone());
        }

        return view;
    }

    public void update(final List<ChannelProvider> providers) {
        // The caller's list is held by reference, and notifyDataSetChanged makes attached views
        // query getCount and getView again.
        mProviders = providers;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView name;
        public TextView phone;
    }
}
