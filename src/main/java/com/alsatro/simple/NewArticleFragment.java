/*
 * Shows a tappable "N NEW articles" notice that closes itself after five seconds. init stores the
 * count in arguments, onCreate reads it, and initView fills the heading. onViewCreated posts
 * mRunnable, which reports a close to the host; a tap cancels it and reports a click instead. Both
 * reports go to the NewArticleFragmentListener host found in onAttach and are dropped without one.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NewArticleFragment extends Fragment implements NewArticleFragmentListener {
	
	private static final String PARAM = "PARAM";
	private TextView mHeading;
	private NewArticleFragmentListener mListener;
	private int mArticleCount;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView(inflater, container);
	}
	
	private final Handler mHandler = new Handler();
	// closes the notice automatically
	private final Runnable mRunnable = new Runnable() {
	   @Override
	   public void run() {
		   mHandler.removeCallbacks(mRunnable);
		   newArticleFragmentListener_Close();
	   }
	};

	public static NewArticleFragment init(int articleCount) {
		NewArticleFragment fragment = new NewArticleFragment();
		Bundle argBundle = new Bundle();
		// The int is boxed to Integer here; onCreate's getInt reads it back as an int.
		argBundle.putSerializable(PARAM,  articleCount);
		fragment.setArguments(argBundle);
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof NewArticleFragmentListener) {
			mListener = (NewArticleFragmentListener)activity;
		}
	}
	
	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_newarticle, container, false);
		
	    mHeading = (TextView)view.findViewById(R.id.heading);
		mHeading.setTypeface(FontHelper.Helvetica_Black(getActivity()));
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			    // Cancels the timed close first, so the host doesn't get a close after a click.
			    mHandler.removeCallbacks(mRunnable);
				newArticleFragmentListener_Click();
			}
		});
		
		updateArticleCount();
		
		return view;
		
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// The five-second countdown starts only once the view exists.
		mHandler.postDelayed(mRunnable, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
		// A close still pending for the destroyed view is dropped.
		mHandler.removeCallbacks(mRunnable);
    }

	@Override
	public void newArticleFragmentListener_Click() {
		if (mListener != null){
			mListener.newArticleFragmentListener_Click();
		}
	}

	@Override
	public void newArticleFragmentListener_Close() {
		if (mListener != null){
			mListener.newArticleFragmentListener_Close();
		}
	}
	
	
	private void updateArticleCount() {
		
		
		// A count of 1 gives "1 NEW" plus the singular string and 3 gives "3 NEW" plus the plural;
		// zero or less clears the heading.
		if (mArticleCount > 0) {
			String string = String.format("%d NEW %s",
					mArticleCount,
					mArticleCount > 1 ? getString(R.string.articles) : getString(R.string.article));
				
			mHeading.setText(string);
		}
		else {
			mHeading.setText("");
		}
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        if (args != null) {
	    	// Falls back to 0 when the key is absent, which leaves the heading empty.
	    	mArticleCount = args.getInt(PARAM, 0);
        }
    }

}
