/*
 * Shows the splash layout and starts a seven-second countdown when the view is made; if the view
 * still exists when the countdown ends, the square progress indicator becomes visible.
 * onDestroyView cancels that timer and clears the parent layout's background.
 */
package com.alsatro.simple;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashScreenFragment extends Fragment {
    private static final String TAG = "SplashScreenFragment";
    private View mParentlayout;
    private SquareProgress mSquareProgress;
    /**
     * Created in initView, so onDestroyView relies on onCreateView having run first.
     */
    private CountDownTimer mCountDownTimer;

    public SplashScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer would otherwise keep the fragment and touch the destroyed view.
        mCountDownTimer.cancel();
        if (mParentlayout != null) {
            // Resource id 0 removes the background drawable, so the view no longer holds it.
            mParentlayout.setBackgroundResource(0);
        }
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_splashscreen, container, false);
        mParentlayout = view.findViewById(R.id.parentlayout);
        mSquareProgress = (SquareProgress) view.findViewById(R.id.sqrProgress);

        // 7000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish has an
        // effect.
        mCountDownTimer = new CountDownTimer(7000, 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // show the progress indicator once the timer runs out
                mSquareProgress.setVisibility(View.VISIBLE);
            }
        }.start();
        return view;
    }
}
