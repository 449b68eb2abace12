/*
 * Pages through the tutorial. Each position builds a new fragment from the item at that index, and
 * the item list's size sets the page count.
 */
package com.alsatro.simple;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One FirstTimeUseItemFragment page per tutorial item.
 */
class FirstTimeUseItemAdapter extends FragmentStatePagerAdapter {

    private final List<FirstTimeUseItem> mItems;

    public FirstTimeUseItemAdapter(FragmentManager fm, List<FirstTimeUseItem> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int i) {
        // Builds a fresh fragment from the item, so page content always comes from mItems.
        return FirstTimeUseItemFragment.init(mItems.get(i));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Lets the caller read the item behind a page without touching its fragment.
     */
    public FirstTimeUseItem getDataItem(int position) {
        return mItems.get(position);
    }
}
