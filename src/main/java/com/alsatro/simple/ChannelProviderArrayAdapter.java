/*
 * Supplies list rows for a set of ChannelProvider entries, showing each provider's name in a bold
 * condensed face, or a fixed no-provider string when an entry is null. Rows are inflated once and
 * then recycled through a holder stored in the view's tag, and update swaps the backing list and
 * tells attached views to redraw.
 */
package com.alsatro.simple;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class ChannelProviderArrayAdapter extends BaseAdapter {

    private final Context mContext;

    private List<ChannelProvider> mProviders;

    private final LayoutInflater mInflater;

    public ChannelProviderArrayAdapter(final Context context, final List<ChannelProvider> providers) {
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
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return generateView(position, convertView, R.layout.channel_provider_listview_item);
    }

    private View generateView(final int position, final View convertView, final int layout) {
        final ChannelProvider item = (ChannelProvider) getItem(position);
        ViewHolder holder = new ViewHolder();
        View view = null;

        // Only fresh rows are inflated and styled; a recycled convertView already carries its
        // holder and font through its tag.
        if (convertView == null) {
            view = mInflater.inflate(layout, null);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.text.setTypeface(FontHelper.Helvetica_Bold_Condensed(mContext));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A null entry, such as a placeholder choice, shows the no-provider text instead of a
        // name.
        if (item == null) {
            holder.text.setText(R.string.spinnernoprovider);
        } else {
            holder.text.setText(item.getName());
            holder.text.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void update(final List<ChannelProvider> providers) {
        mProviders = providers;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public TextView text;
    }
}
