/*
 * A header bar fragment with close, settings and channel buttons that passes each tap on to its
 * hosting activity. init packs an ArticleV2 into the arguments, which onCreate reads back.
 * onAttach keeps the activity as listener only if it implements HeaderFragmentListener; otherwise
 * every click is dropped. onCreateView wires the buttons, and onResume picks one of two channel
 * buttons from PreferenceHelper values. setArticle swaps the article and sets fonts or clears the
 * heading.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alsatro.simple.cache.ArticleV2;

/**
 * Implements the same interface it forwards to, so its click methods match the host's one for one.
 */
public class HeaderFragment extends Fragment implements HeaderFragmentListener {
	//CONSTANTS
	private static final String PARAM = "article";
	
	//WIDGETS
	private Button mSettingButton;
	private Button mCloseButton;
	private Button mChannelButton;
	private Button mChannelButtonFilled;
	private TextView mHeading;
	
	//MEMEBER VARIABLES
	private ArticleV2 mArticle;
	/**
	 * Stays null until onAttach finds an activity implementing the interface.
	 */
	private HeaderFragmentListener mListener;
	
	//CONTRUCTORS
    public static HeaderFragment init(ArticleV2 article) {
		// The article travels in the arguments Bundle, which the framework restores when it
		// recreates the fragment.
		HeaderFragment fragment = new HeaderFragment();
	    Bundle argBundle = new Bundle();
	    // putSerializable takes only Serializable values, so ArticleV2 must implement
	    // Serializable.
	    argBundle.putSerializable(PARAM, article);
	    fragment.setArguments(argBundle);
	    return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        if (args != null) {
	    	mArticle = (ArticleV2) args.getSerializable(PARAM);
        }
    }
	
    //GETTER / SETTER
    public ArticleV2 getArticle() {
		return mArticle;
	}
    
	/**
	 * populateView reads view fields set in onCreateView, so this call needs the view to exist.
	 */
	public void setArticle(ArticleV2 article) {
		mArticle = article;
		populateView();
	}
    
	
	//METHODS
	//Populate the view with relevant data
	private void populateView() {
		// A present article only changes typefaces, and no text is set here; the null check on
		// mHeading covers only the clearing branch.
		if(mArticle != null) {
			mChannelButtonFilled.setTypeface(FontHelper.Helvetica_Bold(getActivity()));
	 		mHeading.setTypeface(FontHelper.Helvetica_Bold(getActivity()));
		}
		else {
			if(mHeading != null) {
			   mHeading.setText("");
			}
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof HeaderFragmentListener){
			mListener = (HeaderFragmentListener)activity;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Runs on every resume, so a channel stored while away shows on return.
	    updateChannelNumber();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.header_fragment, container, false);
		
		//ensure clicks exspect header, we do not passthrough click to under lying view
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// One tap is one header click: it counts when the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onHeaderClick();
				}
				// Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP. It
				// also stops touches from reaching views underneath.
				return true;
			}
		});
		
		
		mCloseButton = (Button)view.findViewById(R.id.closeButtonSettings);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				closeClick();
			}
		});
		
		mChannelButton = (Button)view.findViewById(R.id.channelButton);
		mChannelButton.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				channelClick();
			}
		});
		
		// Both channel buttons lead to channelClick; updateChannelNumber keeps only one of them
		// visible at a time.
		mChannelButtonFilled = (Button)view.findViewById(R.id.channelButtonFilled);
		mChannelButtonFilled.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				channelClick();
			}
		});
		
	    mHeading = (TextView)view.findViewById(R.id.heading);
	    // populateView changes only the heading's font and text, so it stays invisible after this.
	    mHeading.setVisibility(View.INVISIBLE);
	    
		mSettingButton = (Button)view.findViewById(R.id.settingButton);
		mSettingButton.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View view) {
				settingsClick();
			}
		});
		
		// Runs last because it needs mChannelButtonFilled and mHeading to be found first.
		populateView();
		
		return view;
	}
		
	
	private void updateChannelNumber(){
		
		//Check if a channel number exists
		if(!PreferenceHelper.hasSelectedProvider(getActivity()) || PreferenceHelper.getChannelNumber(getActivity())==null){
			// With no provider or no stored number, the plain button shows empty text.
			mChannelButtonFilled.setVisibility(View.GONE);
			mChannelButton.setVisibility(View.VISIBLE);
			mChannelButton.setSelected(false);
			mChannelButton.setText("");
			return;
		}
		
		String stringChannelNumber = PreferenceHelper.getChannelNumber(getActivity());

		//HD first
		String stringChannelNumberHD = PreferenceHelper.getHDChannelNumber(getActivity());
		// A non-empty HD number wins, e.g. standard "5" and HD "105" show "105".
		if(stringChannelNumberHD!=null && stringChannelNumberHD.length()>0){
			stringChannelNumber = stringChannelNumberHD;
		}
		
		//long channel numbers replaced with "TV"
		int maxChannelNumberLength = 3;
		// Numbers over three characters become "TV", e.g. "1234" shows "TV" and "999" stays.
		if(stringChannelNumber.length()>maxChannelNumberLength){
			stringChannelNumber = "TV";
		}
		
		mChannelButton.setVisibility(View.GONE);
		mChannelButtonFilled.setVisibility(View.VISIBLE);
		mChannelButtonFilled.setSelected(false);
		mChannelButtonFilled.setText(stringChannelNumber);
		
	}
	
	
	
	//LISTENER METHODS
	//Forward events to interested parties
	@Override
	public void closeClick() {
		if (mListener != null){
			mListener.closeClick();
		}
	}
	
	@Override
	public void channelClick() {
		if (mListener != null){
			mListener.channelClick();
		}
	}

	@Override
	public void settingsClick() {
		if (mListener != null){
			mListener.settingsClick();
		}
	}

	@Override
	public void onHeaderClick() {
		if (mListener != null){
			mListener.onHeaderClick();
		}
	}

}
