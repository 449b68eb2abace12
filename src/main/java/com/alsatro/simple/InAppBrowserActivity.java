/*
 * Shows a URL from the Intent in an in-app WebView with back, forward, reload and open-in-browser
 * buttons. onCreate reads the PARAM_URL, PARAM_TITLE, PARAM_CATEGORY and PARAM_SCREEN extras. For
 * URLs containing "alsatro.com" it adds tracking query parameters, logs an event through
 * GATrackerUtils, and calls initWebView to wire the buttons and load the page. With no URL the
 * activity finishes at once. mWebViewClient keeps navigation inside the WebView and updates the
 * back and forward buttons after each page.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsatro.simple.utils.GATrackerUtils;

public class InAppBrowserActivity extends Activity {
	
	public static final String PARAM_URL = "PARAM_URL";
	public static final String PARAM_TITLE = "PARAM_TITLE";
	public static final String PARAM_CATEGORY = "PARAM_CATEGORY";
	public static final String PARAM_SCREEN = "PARAM_SCREEN";
	
	private static final String TAG = "InAppBrowserActivity";
	
	private TextView mTitleText;
	private WebView mWebview;
	private ImageView mBackButton;
	private ImageView mForwardButton;
	private ImageView mRefreshButton;
	private ImageView mJumpoutButton;
	private FrameLayout mWebLayout;
	
	private String mUrl;
	private String mTitle;
	/**
	 * The leading "?" is cut off with substring(1) before this is merged into the query.
	 */
	private final static String GA_PARAMS = "?utm_source=ajam_android&utm_medium=app";
	
	private String mCategory = "";
	private String mScreenName = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Color the status bar on lollipop and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Window window = getWindow();
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
		}
		
		
		setContentView(R.layout.activity_browser);
		mWebLayout = (FrameLayout) findViewById(R.id.webViewLayout);
		// Built in code and added to a FrameLayout so onDestroy can detach it from the layout
		// before destroying it.
		mWebview = new WebView(this);
		mWebLayout.addView(mWebview);
		
		mTitleText = (TextView)findViewById(R.id.titleText);
		mTitleText.setEllipsize(TextUtils.TruncateAt.END);
		mTitleText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//scroll to top of page when clicking title
				if(mWebview!=null && mWebview.getScrollY()!=0){
					mWebview.setScrollY(0);
				}
				// Consumes every touch event, not just taps, so any touch on the title snaps the
				// page to the top.
				return true;
			}
		});
		
		mBackButton = (ImageView) findViewById(R.id.browserBackButton);
		mForwardButton = (ImageView) findViewById(R.id.browserForwardButton);
		mRefreshButton = (ImageView) findViewById(R.id.reloadButton);
		mJumpoutButton = (ImageView) findViewById(R.id.shareButton);

		Intent intent = getIntent();
		mUrl = intent.getStringExtra(PARAM_URL);
		// start url with GA parameters, after any query the url has and before its fragment
		if(mUrl != null && mUrl.contains("alsatro.com")) {
			Uri uri = Uri.parse(mUrl);
			String query = uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery() + "&";
			mUrl = uri.buildUpon().encodedQuery(query + GA_PARAMS.substring(1)).build().toString();
		}
		mTitle = intent.getStringExtra(PARAM_TITLE);
		mTitleText.setText(mTitle);
		mCategory = intent.getStringExtra(PARAM_CATEGORY);
		mScreenName = intent.getStringExtra(PARAM_SCREEN);
		
		//if we got a url to load, load it.
		if(mUrl!=null && mUrl.isEmpty()==false){
			initWebView();
			GATrackerUtils.trackEvent(getApplicationContext(), mScreenName, mCategory, "click", mUrl);
		}
		else{
			//no url to load - close activity
			closeActivity();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// closeActivity adds the slide-down exit transition to the finish.
		closeActivity();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if(mWebview!=null){
        	mWebview.onPause();	
        }
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(mWebview!=null){
        	mWebview.onResume();	
        }
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        
        // Detaches the WebView before destroying it, and nulls the field so the lifecycle null
        // checks skip it afterwards.
        if(mWebview!=null && mWebLayout!=null){
        	mWebLayout.removeAllViews();
        	mWebview.destroy();
        	mWebview = null;
        }
        
	}

	private void closeActivity() {
		finish();
		// Must follow finish to replace the default exit animation.
		overridePendingTransition(R.anim.hold, R.anim.slide_top_down);
	}

	private void initWebView() {
		
		//JavaScript Support
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		//High Priotity if available
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Applied only below Jelly Bean MR2.
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);	
		}

		// Back and forward stay disabled until onPageFinished reports history.
		mBackButton.setClickable(false);
		mBackButton.setEnabled(false);

		mForwardButton.setClickable(false);
		mForwardButton.setEnabled(false);

		//Loading within webview, no external browser 
		mWebview.setWebViewClient(mWebViewClient);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWebview.goBack();
			}
		});

		mForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWebview.goForward();
			}
		});

		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWebview.reload();
			}
		});

		mJumpoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
					mUrl = "http://" + mUrl;
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));

				// When no app can handle the Intent, the tap only logs. This avoids the
				// ActivityNotFoundException that startActivity would throw.
				if (browserIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(browserIntent);
				} else {
					Log.e(TAG, "resolveActivity NULL for Browser Intent");
				}
			}
		});

		mWebview.loadUrl(mUrl);

	}

	
	private final WebViewClient mWebViewClient = new WebViewClient() {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Every link loads in this WebView instead of leaving for another app. Returning true
	        // tells the WebView that the load is handled here, so it does not load the link again.
	        view.loadUrl(url);
	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	//enable / disable relevant buttons
	    	if(mBackButton!=null && mForwardButton!=null && mWebview!=null){	    		
	    		// Re-read after every finished page, so the buttons track the WebView's history.
	    		mBackButton.setEnabled(mWebview.canGoBack());
	    		mForwardButton.setEnabled(mWebview.canGoForward());
	    	}
	    }

	};

}
