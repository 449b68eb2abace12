/*
 * Binds a list of share targets to grid cells. getView reuses or inflates the given item layout,
 * then fills its icon and label from the ShareApp at that position.
 */
package com.alsatro.simple.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each share target as its icon above its label. The item layout holds an ImageView
 * android:id/icon and a TextView android:id/text1.
 */
public class SharingGridAdapter extends ArrayAdapter<ShareApp> {
    /**
     * The same layout id that is passed to super, used here to inflate new cells.
     */
    private final int mLayoutRes;
    private final LayoutInflater mInflater;

    public SharingGridAdapter(Context context, int layoutRes, List<ShareApp> apps) {
        super(context, layoutRes, apps);
        mLayoutRes = layoutRes;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is rebound in place. A new cell is inflated against the parent without
        // being attached, so it gets the grid's layout params.
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutRes, parent, false);
        ShareApp app = getItem(position);
        ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(app.getIcon());
        ((TextView) view.findViewById(android.R.id.text1)).setText(app.getLabel());
        return view;
    }
}
