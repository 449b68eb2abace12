/*
 * Shows one error message as a tappable note and hides it with a fade when tapped, when paused, or
 * 3000 ms after setMessage. The first message comes from the arguments set by init and goes into
 * the text view when the view is built. setMessage replaces the message and schedules the hide
 * through mHandler.
 */
package com.alsatro.simple;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ErrorMessageFragment extends Fragment {

    private static final String PARAM = "PARAM";
    private String mErrorMessage;
    private TextView mTextView;
    /**
     * True from setMessage until hideFragment runs; onPause hides the note only when it is set.
     */
    private boolean mShowingErrorNote;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            hideFragment();
        }
    };
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler mHandler = new Handler();

    public static ErrorMessageFragment init(String param) {
        final ErrorMessageFragment fragment = new ErrorMessageFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString(PARAM, param);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Cancels any pending timed hide so that a tap and the timer do not both run. It commits only
     * while attached and visible, and allows state loss because it can run from onPause or the
     * timer after the state is saved.
     */
    private void hideFragment() {
        mShowingErrorNote = false;
        mHandler.removeCallbacks(mRunnable);
        if (getActivity() != null && isVisible()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .hide(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowingErrorNote)
            hideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetch any parameters.
        Bundle args = getArguments();
        if (args != null) {
            mErrorMessage = args.getString(PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_errormessage, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideFragment();
            }
        });
        mTextView = (TextView) view.findViewById(R.id.textView);
        mTextView.setTypeface(FontHelper.Helvetica_Roman(getActivity()));
        mTextView.setText(mErrorMessage);
        return view;
    }

    public String getMessage() {
        return mErrorMessage;
    }

    /**
     * Needs the view to exist, since mTextView is assigned only in initView.
     */
    public void setMessage(String message) {
        mErrorMessage = message;
        mTextView.setText(mErrorMessage);
        mShowingErrorNote = true;
        // An auto-hide still pending for an earlier message is dropped, so each message gets its 3000 ms.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 3000);
    }
}
