/*
 * Shows the settings screen: an audio-mode toggle, rows that open the about page, the FAQ and the
 * tutorial replay, and a left swipe that closes settings. Each tap goes through the fragment's own
 * implementation of the callback interface, which forwards to the host activity only when that
 * activity implements it. onAttach reads the stored audio-mode flag before onCreateView builds the
 * views, and populateValues uses that flag to pick the toggle's drawable. toggleAudioMode then
 * flips the flag, saves it, swaps the drawable and reports settingChange to the host.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alsatro.simple.utils.GATrackerUtils;

public class SettingsFragment extends Fragment implements SettingsFragmentListener {

    // key constants
    private static final String TAG = "SettingsFragment";
    /**
     * Bundle key under which newInstance stores its flag.
     */
    private static final String PARAMETER_DISABLEAUTOLOOKUP = "PARAMETER_DISABLEAUTOLOOKUP";

    //views
    private ScrollView mScrollView;
    private TextView mAboutText;
    private TextView mAudioModeText;
    private TextView mFaqText;
    private TextView mReplayText;
    private FrameLayout mAboutLayout;
    private FrameLayout mFaqLayout;
    private FrameLayout mReplayTutorialLayout;
    /**
     * The on or off state is shown through this view's background drawable, not its image source.
     */
    private ImageView mAudioModeOn;

    //variables
    private boolean mOldAudioEnabled;

    //events & listeners
    private SettingsFragmentListener mListener;
    /**
     * Created once per fragment instance and attached again to the new views each time
     * onCreateView runs.
     */
    private final View.OnClickListener aboutLayoutClickListener  = new View.OnClickListener() {
        public void onClick(View view) {
            loadAbout();
        }
    };
    private final View.OnClickListener faqLayoutClickListener  = new View.OnClickListener() {
        public void onClick(View view) {
            loadFAQ();
        }
    };
    private final View.OnClickListener replayTutorialClickListener  = new View.OnClickListener() {
        public void onClick(View view) {
            loadReplayTutorial();
        }
    };
    private final View.OnClickListener audioModeListener  = new View.OnClickListener() {
        public void onClick(View v) {
            toggleAudioMode();
        }
    };

    /**
     * Passes false as the auto-lookup flag.
     */
    public static SettingsFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag travels in the arguments Bundle rather than a constructor parameter; a null Boolean
     * fails when unboxed for putBoolean.
     */
    public static SettingsFragment newInstance(Boolean disableAutoLookup) {

        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAMETER_DISABLEAUTOLOOKUP, disableAutoLookup);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The platform recreates fragments through this constructor, so any setup has to come from the
     * arguments instead.
     */
    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // use the container activity as listener if it implements the callback interface
        if (activity instanceof SettingsFragmentListener) {
            // With a host that does not implement the interface, mListener stays null and every
            // forwarding method below does nothing.
            mListener = (SettingsFragmentListener) activity;
        }

        // keep a copy of old preferences
        mOldAudioEnabled = PreferenceHelper.getAudioModeEnabled(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        // Reported each time the view hierarchy is created, not once per fragment instance.
        GATrackerUtils.trackScreen(getActivity(), "Settings");

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.scrollViewSettings);
        // A left swipe anywhere on the scrolling content asks the host to close settings.
        mScrollView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public boolean onSwipeLeft() {
                SettingsFragment.this.closeSettings();
                return true;
            }
        });

        mAboutText= (TextView) view.findViewById(R.id.aboutText1);
        mAboutText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));

        mAudioModeText= (TextView) view.findViewById(R.id.audioText);
        mAudioModeText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));

        mFaqText= (TextView) view.findViewById(R.id.faqText);
        mFaqText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));

        mReplayText= (TextView) view.findViewById(R.id.replayText);
        mReplayText.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));

        mAboutLayout = (FrameLayout) view.findViewById(R.id.aboutLayout);
        mAboutLayout.setOnClickListener(aboutLayoutClickListener);

        mAudioModeOn =  (ImageView) view.findViewById(R.id.audioModeOn);
        mAudioModeOn.setOnClickListener(audioModeListener);

        mFaqLayout =  (FrameLayout) view.findViewById(R.id.faqLayout);
        mFaqLayout.setOnClickListener(faqLayoutClickListener);

        mReplayTutorialLayout =  (FrameLayout) view.findViewById(R.id.replayTutorialLayout);
        mReplayTutorialLayout.setOnClickListener(replayTutorialClickListener);

        // Must run after mAudioModeOn has been found, since it sets that view's background.
        populateValues();

        return view;
    }

    /**
     * Mirrors the flag read in onAttach, so the toggle shows the stored value when the screen
     * opens.
     */
    private void populateValues() {

        if (mOldAudioEnabled)
            mAudioModeOn.setBackgroundResource(R.drawable.settings_audio_on);
        else
            mAudioModeOn.setBackgroundResource(R.drawable.settings_audio_off);

    }

    private void toggleAudioMode(){

        // After the first read in onAttach, the field itself holds the current value, so repeated
        // taps alternate without reading preferences again.
        mOldAudioEnabled = !mOldAudioEnabled;

        // The new value is written before settingChange is sent, so the host is notified only
        // after it has been stored.
        PreferenceHelper.setAudioModeEnabled(getActivity(), mOldAudioEnabled);

        if(mOldAudioEnabled) {
            GATrackerUtils.trackEvent(getActivity(), "Settings", "tts", "click", "mode on");
            Log.d(TAG, "Change Audio Mode ON");
            mAudioModeOn.setBackgroundResource(R.drawable.settings_audio_on);
        }else {
            GATrackerUtils.trackEvent(getActivity(), "Settings", "tts", "click", "mode off");
            Log.d(TAG, "Change Audio Mode OFF");
            mAudioModeOn.setBackgroundResource(R.drawable.settings_audio_off);
        }

        // notify listener of the changed setting
        settingChange();
    }


    @Override
    public void loadAbout()
    {
        // Forwarded only when onAttach captured a host listener; the same holds for each callback
        // below.
        if (mListener!= null)
            mListener.loadAbout();
    }

    @Override
    public void loadFAQ(){
        if (mListener!= null)
            mListener.loadFAQ();
    }

    @Override
    public void loadReplayTutorial(){
        if (mListener!= null)
            mListener.loadReplayTutorial();
    }

    @Override
    public void settingChange() {
        if (mListener!= null)
            mListener.settingChange();
    }

    @Override
    public void closeSettings() {
        // Reached from the swipe handler as well as through the interface.
        if (mListener!= null)
            mListener.closeSettings();
    }
}
