/*
 * Shows the shared Ads banner inside a card. initView puts the static AdView into its FrameLayout,
 * and onDestroyView detaches it again so that another view can host it. Horizontal swipes on the
 * card toggle the topics menu by forwarding to the host activity when it implements
 * FragmentListener; the other callbacks do nothing.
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

public class AdsCardFragment extends Fragment implements FragmentListener
{

	private static final String TAG = "AdsCardFragment";
	
	private FragmentListener mListener;
	private FrameLayout mFrameLayout;

    // factory method
    public static Fragment init()
    {
    	Log.d(TAG,"init");
        return new AdsCardFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Stays null when the host does not implement the interface, and
        // FragmentListener_onClickTopics then does nothing.
        if (activity instanceof FragmentListener){
        	mListener = (FragmentListener) activity;
        }
    }
    
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// A view can have only one parent and the AdView is static, so removing it here lets a
		// later initView add it again rather than have addView throw IllegalStateException.
		mFrameLayout.removeAllViews();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate your view
        return initView(inflater, container);
    }

    private View initView(LayoutInflater inflater, ViewGroup container)
    {
    	Log.d(TAG,"initView");
    	//If container is blank, check the ad request is good

        View view = inflater.inflate(R.layout.fragment_adscard, container, false);

        mFrameLayout = (FrameLayout) view.findViewById(R.id.adLayout);

        // The AdView is null before Ads.initAdBanner runs and after Ads.destroy, and in those
        // cases the frame stays empty.
        if(Ads.getAdView() != null){
        	mFrameLayout.addView(Ads.getAdView());
        }
        
        // set up listeners
        mFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentListener_onClick();
			}
		});

        mFrameLayout.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
        	/* Used to swipe between adscard and the topic tabs.
        	 * Swiping left closes an open topics menu, swiping right opens a closed one */

        	@Override
        	public boolean onSwipeLeft() {
                if(MainActivity.isTopicsMenuOpen()){
					FragmentListener_onClickTopics();
				}
        		// Both swipe handlers return true whether or not the menu state changed, so the
        		// gesture is always consumed.
        		return true;
            }
            @Override
            public boolean onSwipeRight() {
            	if(!MainActivity.isTopicsMenuOpen()){
            		FragmentListener_onClickTopics();
				}
            	return true;
            }
 
        });

        return view;
    }

	@Override
	public void FragmentListener_onClick() {
		//No action
	}

	@Override
	public void FragmentListener_onClickTopics() {
	
		if(mListener != null)
		{
			mListener.FragmentListener_onClickTopics();
		}
	}

	@Override
	public void FragmentListener_onGalleryOrVideoClick(String type) {
		// No action
		
	}

	@Override
	public void FragmentListener_onClose() {
		// No action
		
	}

	@Override
	public void FragmentListener_onClickAudio(String articleId) {
		// No action
		
	}

	@Override
	public void FragmentListener_onClickShare(String articleId) {
		// No action
		
	}
}
