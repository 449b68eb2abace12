/*
 * Looks up local channel providers for a zip code. The zip comes from one of two places: a
 * five-character zip typed into the field, or the device's location turned into an address. That
 * zip is sent to ChannelProviderIntentService, and the affiliate providers it returns are listed
 * for the user to pick. Typed zips go through NameGeoCodingAsyncTask and location fixes through
 * LocationGeoCodingAsyncTask; both swap the input row for a large zip display and call
 * getProviders, whose reply returns through onReceiveResult. Picking a row stores channel numbers,
 * a provider label and the zip through PreferenceHelper, then tells the host activity through
 * showResult. One progress dialog, held in mProgressDialog, is reused across the locating,
 * geocoding and loading steps, and the zip actually queried travels as the tag of the zip field.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;
import com.alsatro.simple.utils.GATrackerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the zip input, the location button and the provider list; it implements the listener
 * interface itself, so its showResult and cancelProgress only forward to the host activity, while
 * the other two interfaces bring in service replies and progress-dialog cancels.
 */
@SuppressWarnings("deprecation")
public class ChannelFinderInputFragment extends Fragment implements ServiceIntentResultReceiver.Receiver, ChannelFinderInputFragmentListener, BorderLessProgressCancelListener {
    /**
     * Argument key read in initView; when true, the automatic location lookup on view creation is
     * skipped.
     */
    private static final String PARAMETER_DISABLEAUTOLOOKUP = "PARAMETER_DISABLEAUTOLOOKUP";

    private ChannelFinderInputFragmentListener mListener;
    private ServiceIntentResultReceiver mReceiver;

    private ZipCodeEditText mZipcodeText;
    private ImageButton mZipcodeCancelButton;
    private TextView mZipcodeLargeNumber;
    private LinearLayout mZipcodeLargeNumber2;
    private TextView mZipcodeLocation;
    private TextView mZipcodeChange;
    private View mZipcodeDivider1;
    private View mZipcodeDivider1b;
    private View mZipcodeDivider2;
    private LinearLayout mZipcodeInputLayout;
    private TextView mTitleText;
    /**
     * Last five-character zip typed by the user; set before NameGeoCodingAsyncTask runs and read
     * in its onPostExecute, both for display and as the zip queried when geocoding yields no
     * postal code.
     */
    private String mZIPcode;
    private TextView mProviderText;
    private ImageButton mGpsButton;
    private ListView mProviderList;
    private View mProviderLayout;
    private ChannelProviderArrayAdapter mAdapter;
    private LocationManager mLocationManager;
    /**
     * Cancelled in onPause when non-null and reset to null at the end of each geocoding task's
     * onPostExecute.
     */
    private AsyncTask<Location, Void, Address> mGeoAsync;
    /**
     * Kept from onAttach and cleared in onDetach, so null means detached; the dialog code and the
     * background geocoders read this field instead of calling getActivity.
     */
    private FragmentActivity mActivity;

    private final TextView.OnEditorActionListener zipcodeTextEditAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done key starts a lookup, and the check counts characters: input 1234 shows
            // the invalid-zip error and queries nothing, while 62701 shows progress and starts
            // geocoding. Returning true consumes Done so the default handling does not run.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mZipcodeCancelButton.setVisibility(View.GONE);
                mZipcodeText.clearFocus();
                String zipcode = mZipcodeText.getText().toString();
                if (zipcode.length() == 5) {
                    showProgress();
                    // Must be set before the task starts, because its onPostExecute reads it.
                    mZIPcode = zipcode;
                    new NameGeoCodingAsyncTask().execute(zipcode);
                } else {
                    if (ChannelFinderInputFragment.this.isAdded()) {
                        mZipcodeText.setError(getString(R.string.invalidzipcode));
                    }
                }
                return true;
            }
            return false;
        }
    };
    private final LocationListener locationListener = new LocationListener() {
        // The first fix from either provider wins: the timeout is cancelled and the listener,
        // shared by GPS and network, is unregistered from both, so later fixes are not geocoded
        // again.
        public void onLocationChanged(Location location) {
            mHandler.removeCallbacks(mCheckTimeOut);
            mLocationManager.removeUpdates(this);
            new LocationGeoCodingAsyncTask().execute(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Runs on every touch event the field receives, not only a tap, wiping the placeholder or old
     * text; returning false lets the field still take focus and open the keyboard.
     */
    private final View.OnTouchListener zipcodeTextTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            clearZipcode();
            return false;
        }
    };
    /**
     * Attached to the change label only once a lookup result is shown; touching it puts the screen
     * back into input mode.
     */
    private final View.OnTouchListener zipcodeChangeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            changeZipcode();
            return false;
        }
    };
    private final View.OnClickListener gpsButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getNewLocation();
        }
    };
    private final AdapterView.OnItemClickListener providerListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The adapter's last entry is the null added in onReceiveResult, so a null item is the
            // no-provider row.
            ChannelProvider selected = (ChannelProvider) adapter.getItemAtPosition(position);
            if (selected == null) {//User doesn't have a cable provider..
                //clear channel info and store a placeholder provider name
                PreferenceHelper.setChannelNumber(getActivity(), null);
                PreferenceHelper.setHDChannelNumber(getActivity(), null);
                // The stored name is the no-provider label followed by the zip that was looked up.
                if (mZipcodeText.getText() != null && ChannelFinderInputFragment.this.isAdded()) {
                    PreferenceHelper.setProviderName(getActivity(), getString(R.string.channel_no_provider)
                            + mZipcodeLargeNumber.getText().toString());
                }
            } else if (selected.getChannel() != null) {
                PreferenceHelper.setHDChannelNumber(getActivity(), selected.getHdchannel());
                PreferenceHelper.setChannelNumber(getActivity(), selected.getChannel());
                if (mZipcodeText.getText() != null) {
                    // The stored name is the provider name, a newline, then the zip that was looked
                    // up (typed or found by location).
                    PreferenceHelper.setProviderName(getActivity(), selected.getName() + "\n" + mZipcodeLargeNumber.getText().toString());
                }
            }
            // A provider whose channel is null stores no channels or name but still reaches here.
            // The tag holds the zip actually queried, which can differ from the typed text when
            // geocoding returned its own postal code.
            if (mZipcodeText.getTag() != null) {
                PreferenceHelper.setZipCode(getActivity(), mZipcodeText.getTag().toString());
            }
            // Channel info is marked present even for the no-provider choice, before the keyboard
            // is closed and the host is told through showResult.
            PreferenceHelper.setHasChannelInfo(getActivity(), true);
            hideKeyboard();
            showResult();
        }
    };
    private final Handler mHandler = new Handler();
    /**
     * Fires 10 seconds after getNewLocation starts listening unless a fix arrives first; it stops
     * listening and reports that no location was found, showing the dialog only while attached.
     */
    private final Runnable mCheckTimeOut = new Runnable() {
        @Override
        public void run() {
            closeProgress();
            mLocationManager.removeUpdates(locationListener);
            if (ChannelFinderInputFragment.this.isAdded() && getActivity() != null) {
                CommonUtils.errorDialog(getActivity(), getString(R.string.Cannot_determine_location));
            }
        }
    };
    /**
     * At most one dialog exists: showProgress reuses it by changing its message, and closeProgress
     * nulls it so the next showProgress creates a new one.
     */
    private BorderLessProgress mProgressDialog = null;
    /**
     * Milliseconds to wait before the automatic lookup posted in initView; zero unless
     * setNewLocationDelay runs before the view is created.
     */
    private int mLocationDelay = 0;
    /**
     * Set by closingActivity; while true, getProviders skips its loading-providers dialog step.
     */
    private boolean mClosingActivity = false;

    public static ChannelFinderInputFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag is stored in the arguments Bundle, so it comes back with the fragment when the
     * system re-creates it, and initView reads it from there.
     */
    public static ChannelFinderInputFragment newInstance(Boolean disableAutoLookup) {
        ChannelFinderInputFragment fragment = new ChannelFinderInputFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAMETER_DISABLEAUTOLOOKUP, disableAutoLookup);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the field to its grey placeholder text and hides old providers before locating. With
     * neither GPS nor network enabled it asks the user to turn on location services. Otherwise it
     * shows the locating dialog, arms the 10 second timeout and registers one listener with each
     * enabled provider, using zero minimum time and distance so the first available fix is
     * delivered.
     */
    private void getNewLocation() {
        mProviderLayout.setVisibility(View.GONE);
        mZipcodeText.clearFocus();
        mZipcodeText.setError(null);
        if (ChannelFinderInputFragment.this.isAdded()) {
            mZipcodeText.setTextColor(getResources().getColor(R.color.grayCC));
            mZipcodeText.setText(getString(R.string.channelfinderinput_zipcode));
        }
        boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled && this.isAdded() && getActivity() != null) {
            CommonUtils.errorDialog(getActivity(), getString(R.string.Turn_on_Location_Services));
        } else {
            if (isAdded()) {
                showProgress(getString(R.string.locating));
            }
            // Armed before requesting updates, so it is already pending if a fix arrives at once,
            // in which case onLocationChanged removes it.
            mHandler.postDelayed(mCheckTimeOut, 10000L);
            if (gps_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            if (network_enabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timeout and location updates so neither keeps running while the fragment is
        // paused.
        mHandler.removeCallbacks(mCheckTimeOut);
        mLocationManager.removeUpdates(locationListener);
        if (mGeoAsync != null) {
            mGeoAsync.cancel(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is a FragmentActivity. The listener stays null when the host
        // does not implement the interface, and then showResult and cancelProgress do nothing.
        mActivity = (FragmentActivity) activity;
        if (activity instanceof ChannelFinderInputFragmentListener) {
            mListener = (ChannelFinderInputFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mActivity = null;
        // Detaching the receiver keeps later service replies from reaching this fragment once it
        // has left its activity; the dialog shown on that activity is closed too.
        if (mReceiver != null) {
            mReceiver.removeReceiver();
            mReceiver = null;
        }
        closeProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    public void closingActivity() {
        mClosingActivity = true;
    }

    /**
     * Inflates the layout and wires each listener, then creates the empty provider adapter, the
     * result receiver and the location manager. Unless the arguments disable it, a location lookup
     * is posted to run after mLocationDelay milliseconds.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_channelfinderinput, container, false);
        GATrackerUtils.trackScreen(getActivity(), "Channel Finder");
        mZipcodeInputLayout = (LinearLayout) rootView.findViewById(R.id.zipcodeInputLayout);
        mZipcodeText = (ZipCodeEditText) rootView.findViewById(R.id.zipcodeText);
        mZipcodeText.setOnEditorActionListener(zipcodeTextEditAction);
        mZipcodeText.setTypeface(FontHelper.Helvetica_Black(getActivity()));
        mZipcodeText.setOnTouchListener(zipcodeTextTouch);
        mZipcodeText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cancel button appears only for real input: blank text or the grey
                // placeholder string hides it.
                CharSequence userLocation = s.toString().trim();
                if (ChannelFinderInputFragment.this.isAdded() && userLocation.length() > 0
                        && !userLocation.equals(getString(R.string.channelfinderinput_zipcode))) {
                    mZipcodeCancelButton.setVisibility(View.VISIBLE);
                } else {
                    mZipcodeCancelButton.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mZipcodeText.setKeyboardCloseListener(new ZipCodeEditText.KeyboardCloseListener() {
                @Override
                public void keyboardClosed() {
                    String currentText = mZipcodeText.getText().toString();
                    // Closing the keyboard on an empty field puts the grey placeholder back,
                    // because the field shows it as real text rather than as a hint.
                    if (currentText.length() == 0) {
                        mZipcodeText.clearFocus();
                        mZipcodeText.setTextColor(getResources().getColor(R.color.grayCC));
                        mZipcodeText.setText(getString(R.string.channelfinderinput_zipcode));
                    }
                }
            }
        );
        mZipcodeCancelButton = (ImageButton) rootView.findViewById(R.id.zipcodeCancel);
        mZipcodeCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ChannelFinderInputFragment.this.isAdded()) {
                        clearZipcode();
                        mZipcodeText.setError(null);
                    }
                }
            }
        );
        mZipcodeLargeNumber = (TextView) rootView.findViewById(R.id.zipcodeLargeNumber);
        mZipcodeLargeNumber2 = (LinearLayout) rootView.findViewById(R.id.zipcodeLargeNumber2);
        mZipcodeLocation = (TextView) rootView.findViewById(R.id.zipcodeLocation);
        mZipcodeChange = (TextView) rootView.findViewById(R.id.zipcodeChange);
        mZipcodeDivider1 = rootView.findViewById(R.id.zipcodeDivider1);
        mZipcodeDivider1b = rootView.findViewById(R.id.zipcodeDivider1b);
        mZipcodeDivider2 = rootView.findViewById(R.id.zipcodeDivider2);
        mTitleText = (TextView) rootView.findViewById(R.id.titleTextChannelFinder);
        mTitleText.setTypeface(FontHelper.Helvetica_Roman(getActivity()), Typeface.BOLD);
        mProviderText = (TextView) rootView.findViewById(R.id.providerText);
        mProviderText.setTypeface(FontHelper.Helvetica_Black(getActivity()));
        mProviderText.clearComposingText();
        mGpsButton = (ImageButton) rootView.findViewById(R.id.gpsButton);
        mGpsButton.setOnClickListener(gpsButtonClick);
        mAdapter = new ChannelProviderArrayAdapter(getActivity(), new ArrayList<ChannelProvider>());
        mProviderLayout = rootView.findViewById(R.id.providerLayout);
        mProviderList = (ListView) rootView.findViewById(R.id.providerList);
        mProviderList.setOnItemClickListener(providerListClick);
        mProviderList.setEnabled(true);
        mProviderList.setAdapter(mAdapter);
        // Built with a Handler on the thread running initView, the main thread, so onReceiveResult
        // runs where it may touch views.
        mReceiver = new ServiceIntentResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean disableAutoLookup = getArguments().getBoolean(PARAMETER_DISABLEAUTOLOOKUP, false);
        if (!disableAutoLookup) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getNewLocation();
                }
            }, mLocationDelay);
        }
        return rootView;
    }

    /**
     * Reuses an open dialog by swapping its message. A new one is created only while attached,
     * with this fragment as the cancel listener so a user cancel reaches progressCancelledByUser.
     */
    private void showProgress(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.updateMessage(message);
        } else if (mActivity != null) {
            mProgressDialog = BorderLessProgress.show(mActivity, message, this);
        }
    }

    /**
     * Empties the field for typing in black text, unselects the location button and hides the
     * provider list; callers that want the placeholder set it again afterwards.
     */
    private void clearZipcode() {
        mZipcodeCancelButton.setVisibility(View.GONE);
        mZipcodeText.setText("");
        mZipcodeText.setSelected(false);
        mZipcodeText.setTextColor(Color.BLACK);
        mGpsButton.setSelected(false);
        mProviderLayout.setVisibility(View.GONE);
    }

    /**
     * Reverses the view swap done by the geocoding tasks: hides the large zip display and shows
     * the title and input row again, with the grey placeholder.
     */
    private void changeZipcode() {
        mZipcodeLargeNumber.setVisibility(View.GONE);
        mZipcodeLargeNumber2.setVisibility(View.GONE);
        mZipcodeDivider1b.setVisibility(View.GONE);
        mTitleText.setVisibility(View.VISIBLE);
        mZipcodeInputLayout.setVisibility(View.VISIBLE);
        mZipcodeDivider1.setVisibility(View.VISIBLE);
        mZipcodeDivider2.setVisibility(View.VISIBLE);
        clearZipcode();
        mZipcodeText.setTextColor(getResources().getColor(R.color.grayCC));
        mZipcodeText.setText(R.string.channelfinderinput_zipcode);
    }

    private void hideKeyboard() {
        mZipcodeCancelButton.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mZipcodeText.getWindowToken(), 0);
    }

    /**
     * Shows a loading dialog, then starts ChannelProviderIntentService with the zip and the
     * receiver; the reply arrives in onReceiveResult. Because showProgress reuses the open dialog,
     * the second call only changes its message. With no receiver, which onDetach clears, an error
     * dialog is shown instead of starting the service.
     */
    private void getProviders(String zipcode) {
        String loadingProviders;
        mProviderLayout.setVisibility(View.GONE);
        loadingProviders = "";
        if (isAdded()) {
            loadingProviders = getString(R.string.loading_providers);
        }
        if (!mClosingActivity) {
            showProgress(loadingProviders);
        }
        if (getActivity() != null) {
            if (mReceiver != null) {
                showProgress(getString(R.string.retrieve_programs));
                Intent intent = new Intent(getActivity(), ChannelProviderIntentService.class);
                intent.putExtra(ChannelProviderIntentService.PARAM_RECEIVER_TAG, mReceiver);
                intent.putExtra(ChannelProviderIntentService.PARAM_ZIPCODE, zipcode);
                getActivity().startService(intent);
            } else {
                if (isAdded()) {
                    CommonUtils.errorDialog(getActivity(), getString(R.string.connecting_to_ajam));
                }
            }
        }
    }

    /**
     * Opens the dialog, or keeps the open one, with an empty message.
     */
    private void showProgress() {
        showProgress("");
    }

    /**
     * Does nothing when no dialog is open, so failure paths and onDetach can call it without
     * checking first.
     */
    private void closeProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Must be called before onCreateView to take effect; for example, 500 delays the automatic
     * lookup by half a second.
     */
    public void setNewLocationDelay(int milliseconds) {
        mLocationDelay = milliseconds;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (getActivity() != null) {
            closeProgress();
            if (resultCode == ChannelProviderIntentService.RESULT_OK) {
                ArrayList<ChannelProvider> channelProviderList = resultData.getParcelableArrayList(ChannelProviderIntentService.RESULT);
                for(Iterator<ChannelProvider> iter = channelProviderList.iterator(); iter.hasNext();)
                {
                    if(!iter.next().isAffiliate()) iter.remove();
                }
                // trailing null entry stands for "no provider"
                channelProviderList.add(null);
                mAdapter.update(channelProviderList);
                mProviderList.requestFocus();
                mProviderLayout.setVisibility(View.VISIBLE);
            } else if (this.isAdded() && getActivity() != null) {
                CommonUtils.errorDialog(getActivity(), getString(R.string.location_no_providers));
            }
        }
    }

    @Override
    public void showResult() {
        if (mListener != null) {
            mListener.showResult();
        }
    }

    @Override
    public void cancelProgress() {
        if (mListener != null) {
            mListener.cancelProgress();
        }
    }

    /**
     * Closes the dialog and forwards the cancel to the host activity.
     */
    @Override
    public void progressCancelledByUser()
    {
        closeProgress();
        cancelProgress();
    }

    /**
     * Geocodes the typed zip off the main thread, then on the main thread shows the result and
     * starts the provider query.
     */
    private class NameGeoCodingAsyncTask extends AsyncTask<String, Void, Address> {
        private static final String TAG = "NameGeoCodingAsyncTask";

        @Override
        protected Address doInBackground(String... locationName) {
            // A null result takes the same failure path in onPostExecute as a lookup with no
            // match. The activity is read once: onDetach may clear mActivity meanwhile.
            final FragmentActivity activity = mActivity;
            if (isCancelled() || activity == null) {
                return null;
            }
            Geocoder gc = new Geocoder(activity);
            try {
                // The query is the zip followed by the country string resource; up to 10 matches
                // are asked for and only the first is used.
                List<Address> list = gc.getFromLocationName(locationName[0]+ activity.getResources().getString(R.string.country), 10);
                if (list.size() > 0) {
                    return list.get(0);
                }
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            // Switches from input mode to the large zip display before branching; only the offline
            // branch switches back, through changeZipcode.
            mTitleText.setVisibility(View.GONE);
            mZipcodeInputLayout.setVisibility(View.GONE);
            mZipcodeDivider1.setVisibility(View.GONE);
            mZipcodeDivider2.setVisibility(View.GONE);
            mZipcodeLargeNumber.setVisibility(View.VISIBLE);
            mZipcodeLargeNumber2.setVisibility(View.VISIBLE);
            mZipcodeDivider1b.setVisibility(View.VISIBLE);
            mZipcodeChange.setOnTouchListener(zipcodeChangeTouch);
            if (address != null) {
                mZipcodeLargeNumber.setText(mZIPcode);
                // The location line is the first address line with the first match of the zip
                // removed, so Springfield, IL 62701, USA becomes Springfield, IL , USA;
                // replaceFirst treats the zip as a pattern.
                mZipcodeLocation.setText(address.getAddressLine(0).replaceFirst(mZIPcode, ""));
                // The geocoder's postal code is preferred over the typed text, both for the query
                // and for the stored tag.
                if (address.getPostalCode() != null) {
                    mZipcodeText.setTag(address.getPostalCode());
                    getProviders(address.getPostalCode());
                } else {
                    mZipcodeText.setTag(mZIPcode);
                    getProviders(mZIPcode);
                }
            } else {
                closeProgress();
                if (mActivity != null) {
                    // With no match while offline, the user is told and returned to input mode.
                    // While online, the typed zip is queried anyway, and the location line keeps
                    // its old text.
                    if (!CommonUtils.isOnline(mActivity.getApplicationContext())) {
                        String error = "";
                        if (ChannelFinderInputFragment.this.isAdded()) {
                            error = getString(R.string.currentlyoffline);
                        }
                        CommonUtils.errorDialog(mActivity, error);
                        changeZipcode();
                    } else {
                        mZipcodeLargeNumber.setText(mZIPcode);
                        mZipcodeText.setTag(mZIPcode);
                        getProviders(mZIPcode);
                    }
                }
            }
            mGeoAsync = null;
        }
    }

    /**
     * Turns a location fix into an address off the main thread and takes the zip from its second
     * address line.
     */
    private class LocationGeoCodingAsyncTask extends AsyncTask<Location, Void, Address> {
        private static final String TAG = "LocGeoCodingAsyncTask";

        @Override
        protected Address doInBackground(Location... locations) {
            // A null result takes the same failure path in onPostExecute as a lookup with no
            // match. The activity is read once: onDetach may clear mActivity meanwhile.
            final FragmentActivity activity = mActivity;
            if (isCancelled() || activity == null) {
                return null;
            }
            Geocoder gc = new Geocoder(activity);
            try {
                // Only one result is requested, since the fix is a single point.
                List<Address> list = gc.getFromLocation(
                        locations[0].getLatitude(),
                        locations[0].getLongitude(), 1);
                if (list.size() > 0) {
                    return list.get(0);
                }
            } catch (IOException e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            mTitleText.setVisibility(View.GONE);
            mZipcodeInputLayout.setVisibility(View.GONE);
            mZipcodeDivider1.setVisibility(View.GONE);
            mZipcodeDivider2.setVisibility(View.GONE);
            mZipcodeLargeNumber.setVisibility(View.VISIBLE);
            mZipcodeLargeNumber2.setVisibility(View.VISIBLE);
            mZipcodeDivider1b.setVisibility(View.VISIBLE);
            mZipcodeChange.setOnTouchListener(zipcodeChangeTouch);
            // A maximum line index above 0 means at least two lines, so getAddressLine(1) exists;
            // a missing or single-line address is treated as failure.
            if (address != null && address.getMaxAddressLineIndex() > 0) {
                // The second line's digits are joined and then removed to split the zip from the
                // place: Springfield, IL 62701 gives 62701 and Springfield, IL. A line such as
                // Springfield, IL 62701-1234 joins to nine digits, fails the length test, and the
                // geocoder's postal code and the full line are used instead.
                String numFromAddress = address.getAddressLine(1).replaceAll("\\D+", "");
                String allExceptNumFromAddress = address.getAddressLine(1).replace(numFromAddress, "").trim();
                // Marks the location button as the source of this zip; clearZipcode unsets it.
                mGpsButton.setSelected(true);
                if (numFromAddress.length() == 5 && allExceptNumFromAddress.length() > 0) {
                    mZipcodeLargeNumber.setText(numFromAddress);
                    mZipcodeLocation.setText(allExceptNumFromAddress);
                    mZipcodeText.setTag(numFromAddress);
                    getProviders(numFromAddress);
                } else {
                    mZipcodeLargeNumber.setText(address.getPostalCode());
                    mZipcodeLocation.setText(address.getAddressLine(1));
                    mZipcodeText.setTag(address.getPostalCode());
                    getProviders(address.getPostalCode());
                }
            } else {
                // On failure the dialog is closed; the error dialog and the return to input mode
                // happen only while an activity is attached.
                closeProgress();
                String error = "";
                if (ChannelFinderInputFragment.this.isAdded()) {
                    error = getString(R.string.Cannot_determine_location);
                }
                if (mActivity != null) {
                    CommonUtils.errorDialog(mActivity, error);
                    changeZipcode();
                }
            }
            mGeoAsync = null;
        }
    }
}
