package com.alsatro.simple;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static "loading" bar with a spinner, declared in activity_main. The activity shows it while a
 * refresh runs and hides it when the result arrives.
 */
public class LoadMoreBottomFragment extends Fragment {

    public LoadMoreBottomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loadmore_bottom, container, false);
    }
}
