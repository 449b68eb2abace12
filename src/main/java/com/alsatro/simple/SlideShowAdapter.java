/*
 * Supplies one SlideShowItemFragment per slide to a ViewPager and keeps the fragments currently
 * alive by position, so the activity can reach a page's fragment through getFragment. getItem adds
 * an entry when the pager creates a page and destroyItem removes it, so getFragment returns null
 * for pages the pager has released. update swaps in a new list of slides.
 */
package com.alsatro.simple;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;
import java.util.TreeMap;

class SlideShowAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by page index; holds only fragments made by getItem and not yet destroyed.
     */
    private final TreeMap<Integer, SlideShowItemFragment> mRegisteredFragments = new TreeMap<Integer, SlideShowItemFragment>();

    private List<SlideShowItem> mItems;

    public SlideShowAdapter(FragmentManager fm, List<SlideShowItem> items){
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        SlideShowItem item = mItems.get(position);
        SlideShowItemFragment fragment = SlideShowItemFragment.init(item);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mRegisteredFragments.remove(position);
    }

    public SlideShowItemFragment getFragment(int position){
        return  mRegisteredFragments.get(position);
    }



    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // After update every page is made again from the new items.
        return POSITION_NONE;
    }

    public void update(List<SlideShowItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public List<SlideShowItem> getItems() {
        return mItems;
    }

    public SlideShowItem getSlideShowItem(int position) {
        return mItems.get(position);
    }
}
