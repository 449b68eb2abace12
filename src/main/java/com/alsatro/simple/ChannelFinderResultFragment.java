package com.alsatro.simple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment showing the programs of the selected provider's channel, or the
 * list of providers to contact if no channel information is available.
 */
public class ChannelFinderResultFragment extends Fragment implements ServiceIntentResultReceiver.Receiver,
        ChannelFinderResultFragmentListener, BorderLessProgressCancelListener {

    private ChannelFinderResultFragmentListener mListener;

    private ChannelProviderNotFoundArrayAdapter mProviderAdapter;
    private ChannelArrayAdapter mProgramAdapter;
    private ListView mProgramList;
    private ListView mProviderList;
    private View mProgramHeader;
    private View mProviderHeader; // header view of the provider list
    private View mProgramFooter;

    private ImageView mNewProviderButton;
    private ImageView mButtonHotspot;
    private FragmentActivity mActivity;
    private TextView mTxtProviderTitle;
    private TextView mAlsoOnSD;
    private TextView mChannelTitle;
    private TextView mProviderTitle;
    private TextView mFooterText;

    private BorderLessProgress mProgressDialog;
    /**
     * Delay in milliseconds before the progress dialog appears; zero unless setProgressNoteDelay
     * is called.
     */
    private int mProgressDelay;
    private final Handler mProgressHandler = new Handler();

    private ServiceIntentResultReceiver mReceiver;

    /**
     * Opens the dialer only for a non-empty phone on a device with telephony. Letters become
     * keypad digits, e.g. "1-800-FLOWERS" gives "1-800-3569377". Position 0 is the header, whose
     * item is null.
     */
    private final AdapterView.OnItemClickListener providerListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ChannelProvider provider = (ChannelProvider) adapterView.getItemAtPosition(position);
            PackageManager pm = getActivity().getPackageManager();

            if (provider != null && provider.getPhone().length() > 0 && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                String uri = "tel:" + PhoneNumberUtils.convertKeypadLettersToDigits(provider.getPhone().trim());
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        }
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Programs are fetched only once both a provider and a channel number are stored.
        if (PreferenceHelper.hasSelectedProvider(getActivity()) && PreferenceHelper.getChannelNumber(getActivity()) != null) {
            loadChannels();
        }
    }
	
	/**
	 * Starts the download of the programs.
	 */
    private void loadChannels() {
        // The service reports through mReceiver, which is null after onDetach; an error dialog is
        // then shown, but only while the fragment is added.
        if (getActivity() != null) {
            if (mReceiver != null) {
                showProgress(getString(R.string.retrieve_programs));
                Intent i = new Intent(getActivity(), ChannelFinderIntentService.class);
                i.putExtra(ChannelFinderIntentService.RECEIVER_TAG, mReceiver);
                getActivity().startService(i);
            } else if (isAdded()) {
                CommonUtils.errorDialog(getActivity(), getString(R.string.connecting_to_ajam));
            }
        }
    }

    /**
     * When the view is created, load the appropriate channel data
     * @param inflater the inflater
     * @param container the container for this view
     * @param savedInstanceState the saved state
     * @return an initialized view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_channelfinderresult, container, false);

        // A new receiver for every new view, bound to this fragment until onDetach removes it.
        mReceiver = new ServiceIntentResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        mProviderAdapter = new ChannelProviderNotFoundArrayAdapter(getActivity(), new ArrayList<ChannelProvider>());
        mProgramAdapter = new ChannelArrayAdapter(getActivity(), new ArrayList<ProgramItem>());

        // init with header for listview
        mProviderList = (ListView) view.findViewById(R.id.providerList);
        mProviderHeader = View.inflate(getActivity(), R.layout.listview_heading_channelfinderprovider, null);
        mTxtProviderTitle = (TextView) mProviderHeader.findViewById(R.id.txtProviderTitle);
        // Headers and footers are added before setAdapter, which older Android versions require.
        mProviderList.addHeaderView(mProviderHeader);
        mProviderList.setAdapter(mProviderAdapter);
        mProviderList.setOnItemClickListener(providerListItemClick);

        mProviderTitle = (TextView) view.findViewById(R.id.providerTitle);
        mProviderTitle.setText(PreferenceHelper.getProviderName(getActivity()));
        mProviderTitle.setTypeface(FontHelper.Helvetica_Roman(getActivity()));

        mProgramList = (ListView) view.findViewById(R.id.programList);
        mProgramList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mProgramList.setHeaderDividersEnabled(false);

        mProgramHeader = View.inflate(getActivity(), R.layout.listview_heading_channelfinderprogram, null);
        mProgramHeader.setOnClickListener(programHeaderClick);
        mAlsoOnSD = (TextView) mProgramHeader.findViewById(R.id.alsoOnSD);
        mAlsoOnSD.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));
        mChannelTitle = (TextView) mProgramHeader.findViewById(R.id.channelTitle);
        mChannelTitle.setTypeface(FontHelper.Helvetica_Bold_Condensed(getActivity()));
        mProgramList.addHeaderView(mProgramHeader);

        mProgramFooter = View.inflate(getActivity(), R.layout.listview_footer_channelfinder, null);
        mProgramFooter.setOnClickListener(programFooterClick);
        mFooterText = (TextView) mProgramFooter.findViewById(R.id.footerText);
        mFooterText.setTypeface(FontHelper.Helvetica_Black(getActivity()));
        mProgramList.addFooterView(mProgramFooter);
        mProgramList.setAdapter(mProgramAdapter);

        mNewProviderButton = (ImageView) view.findViewById(R.id.newProviderButton);
        mNewProviderButton.setOnClickListener(newProviderButtonClick);
        mButtonHotspot = (ImageView) view.findViewById(R.id.buttonHotspot);
        mButtonHotspot.setOnClickListener(newProviderButtonClick);

        // check if we have already the provider information
        if (PreferenceHelper.hasSelectedProvider(getActivity()) && PreferenceHelper.getChannelNumber(getActivity()) != null){
            setChannelTitle();
        } else {
            showNoProvider();
        }

        return view;
    }
    
	 /**
	  * Shows progress indicator to the user
	  */
	 private void showProgress(final String message) {
		 final ChannelFinderResultFragment fragment = this;
		 mProgressHandler.postDelayed(new Runnable() {
	       	 @Override
	       	 public void run() {
	       		 if (mProgressDialog != null) {
	       			 mProgressDialog.updateMessage(message);
	       		 } else {
	       			 if (mActivity != null) {
	       				mProgressDialog = BorderLessProgress.show(mActivity, message, fragment);
	
	       			 }
	       		 }
	       	 }
	       }, mProgressDelay);
	 }

	/**
	  * Removes the progress indicator (if visible)
	  */
	 private void closeProgress() {
		 // Clearing the reference makes the next showProgress create a new dialog; a dialog still
		 // waiting for its delay is not shown.
		 mProgressHandler.removeCallbacksAndMessages(null);
		 if (mProgressDialog != null) {
			 mProgressDialog.dismiss();
			 mProgressDialog = null;
		 }
	 }
	 
	 /**
	  * Called when no provider has been selected. Shows the provider list and
	  * loads the providers for the stored zipcode.
	  */
	 private void showNoProvider() {
		 String title = getResources().getString(R.string.providercontact);
		 mTxtProviderTitle.setText(title);
		 mTxtProviderTitle.setTypeface(FontHelper.Helvetica_Medium_Condensed(getActivity()));
         mTxtProviderTitle.requestLayout();
		 mProviderList.setVisibility(View.VISIBLE);
		 mProgramList.setVisibility(View.GONE);
		 showProgress(getString(R.string.loading_providers));

	        if (getActivity() != null) {
	        	if (mReceiver != null) {
	    			// Both posts run after the same delay: the first creates the dialog, this one
	    			// replaces its message.
	    			showProgress(getString(R.string.retrieve_programs));
	    			Intent i = new Intent(getActivity(), ChannelProviderIntentService.class);
	    			i.putExtra(ChannelProviderIntentService.PARAM_RECEIVER_TAG, mReceiver);
                    i.putExtra(ChannelProviderIntentService.PARAM_ZIPCODE, PreferenceHelper.getZipcode(getActivity()));
                    getActivity().startService(i);
	    		} else if (isAdded()) {
	    			CommonUtils.errorDialog(getActivity(), getString(R.string.connecting_to_ajam));
	    		}
	        }
     }

    private boolean validate(String channel) {
        return channel != null && channel.length() > 0;
    }
	 
	 /**
	  * Set the string for the title showing which channel the provider has.
	  */
	 private void setChannelTitle() {
		 String ch = PreferenceHelper.getChannelNumber(getActivity());
         String hd = PreferenceHelper.getHDChannelNumber(getActivity());

		 // The HD number is preferred for the title and SD is then named below, e.g. hd "1234", ch
		 // "234" gives "ALSO ON CHANNEL 234(SD)".
		 String display = validate(hd) ? hd : ch;
		 String title = getResources().getString(R.string.channel) + " " + display;
		 mChannelTitle.setText(title);
         
		 if (validate(hd)) {
			 mAlsoOnSD.setText("ALSO ON CHANNEL " + ch + "(SD)");
			 mAlsoOnSD.setVisibility(View.VISIBLE);
         } else {
			 mAlsoOnSD.setText("");
			 mAlsoOnSD.setVisibility(View.GONE);
         }
         mAlsoOnSD.requestLayout();
	 }
    
    public void setProgressNoteDelay(int delay) {
    	mProgressDelay = delay;
    }

    /**
     * Link the listener to the parent activity. Setup a reference to the activity
     * for later use.
     *
     * @param activity the given activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for showProgress, whose delayed runnable needs the activity; cleared in onDetach.
        mActivity = (FragmentActivity) activity;

        if (activity instanceof ChannelFinderResultFragmentListener) {
            mListener = (ChannelFinderResultFragmentListener) activity;
        }
    }

    /**
     * Called when the fragment or the parent activity is about to be destroyed.
     * Removes the reference of the given parent activity so that the parent activity
     * can be destroyed by the garbage collector. This will ease memory pressure.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mActivity = null;

        // Removing the receiver stops results from reaching this fragment after it has left the
        // activity.
        if (mReceiver != null) {
            mReceiver.removeReceiver();
            mReceiver = null;
        }
    }

    /**
     * When the reception from the server happened, update the program list too
     * @param resultCode the result code from the downloaded
     * @param resultData the data being passed
     */
    @Override
     public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive after the fragment has left its activity are dropped.
        if (getActivity() != null) {
            closeProgress();
            // Provider results are told apart by the ISPROVIDERINTENT flag; all others come from
            // the program service.
            if (resultData.getBoolean(ChannelProviderIntentService.ISPROVIDERINTENT, false)) {
                if (resultCode == ChannelProviderIntentService.RESULT_OK) {
                    ArrayList<ChannelProvider> providers = resultData.getParcelableArrayList(ChannelProviderIntentService.RESULT);
                    Iterator<ChannelProvider> iter = providers.iterator();
                    // Affiliates are removed before the list of providers to contact is shown.
                    while(iter.hasNext()) {
                        if (iter.next().isAffiliate()) {
                            iter.remove();
                        }
                    }
                    mProviderAdapter.update(providers);
                    mProviderList.setVisibility(View.VISIBLE);
                } else {
                    CommonUtils.errorDialog(getActivity(), getString(R.string.connecting_to_ajam));
                }
            } else {
                if (resultCode == ChannelFinderIntentService.RESULT_OK) {
                    // The service stored the programs in the database; they are read back off the
                    // main thread.
                    new UpdateProgramAsyncTask().execute();
                } else {
                    CommonUtils.errorDialog(getActivity(), getString(R.string.connecting_to_ajam));
                }
            }
        }
    }

    /**
     * Informs the listener to display the starting screen.
     */
    @Override
    public void showInput() {
        // The channel-info flag is cleared even when no listener is attached to switch screens.
        PreferenceHelper.setHasChannelInfo(getActivity(), false);
        if (mListener != null) {
            mListener.showInput();
        }
    }

    private final View.OnClickListener newProviderButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showInput();
        }
    };

    private final View.OnClickListener programHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private final View.OnClickListener programFooterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonUtils.openInAppBrowser(getActivity(), getString(R.string.ajam_full_schedule_link),
                    getString(R.string.ajam_full_schedule), getString(R.string.ajam_full_schedule), "Channel Finder");
            // Must follow the launch directly so the slide animation applies to the new activity.
            getActivity().overridePendingTransition(R.anim.slide_bottom_up, R.anim.hold);
        }
    };

    /**
     * Called when the progress dialog is cancelled by the user. Close the progress.
     */
    @Override
    public void progressCancelledByUser() {
        closeProgress();
    }

    /**
     * Converts the string to display case: every word starts with an upper
     * case letter, the rest is lower case.
     *
     * @param s the string to use
     * @return the string with the first letter of each word capitalized and
     * the rest in lower case.
     */
    static String toDisplayCase(String s) {

        final String ACTIONABLE_DELIMITERS = " '-/"; // these cause the character following to be capitalized

        StringBuilder sb = new StringBuilder();
        boolean capNext = true;

        for (char c : s.toCharArray()) {
            c = (capNext)
                    ? Character.toUpperCase(c)
                    : Character.toLowerCase(c);
            sb.append(c);
            // Checked after the case change, which leaves the delimiters unchanged.
            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);
        }
        return sb.toString();
    }

    private class UpdateProgramAsyncTask extends AsyncTask<Void, Void, List<ProgramItem>> {
        // Taken on the main thread when the task is made: getActivity() is null once detached.
        private final Context mContext = getActivity().getApplicationContext();

        /**
         * Update the program list with the loaded programs.
         *
         * @param programItems a list of program items
         */
        @Override
        protected void onPostExecute(List<ProgramItem> programItems) {
            mProgramAdapter.update(programItems);
        }

        @Override
        protected List<ProgramItem> doInBackground(Void...voids) {
            // Passed to db.get as its count argument.
            final int programCount = 100;
            ProgramDataSource db = new ProgramDataSource(mContext);
            return db.get(programCount);
        }
    }
}
