/*
 * Runs Twitter sign-in inside a WebView. onCreate initialises TwitterSession, asks it for a
 * request token and, in the completion runnable, loads the token's authentication URL or shows an
 * error dialog if no token came back. The WebView client keeps navigation inside the view and
 * hands the callback URL to TwitterSession. Its completion runnable starts the user download when
 * the session is logged in, then finishes the activity.
 */
package com.alsatro.simple.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsatro.simple.R;
import com.alsatro.simple.sharing.ShareDialog;
import com.alsatro.simple.twitter.TwitterConf;
import com.alsatro.simple.twitter.TwitterSession;

import twitter4j.auth.RequestToken;

/**
 * Activity for authenticating the Twitter app in a WebView.
 */
public class TwitterAuthActivity extends Activity {

    public static final int TWITTER_AUTH_REQUEST = 100;
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_CONSUMER_SECRET = "consumer_secret";
    private Activity mActivity;
    private static final String TAG = "TwitterAuthActivity";

    private WebView mWebView;
    private String mArticleUrl;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_twitter_auth);
        TwitterSession.init(getApplicationContext());
        mArticleUrl = this.getIntent().getStringExtra("articleToShare");

        mWebView = (WebView) findViewById(R.id.a_twitter_auth_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        Log.d(TAG, "mWebView url:  " + mWebView.getUrl());

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading:  " + url);
                // The callback address is caught before it loads, and the full URL goes to
                // TwitterSession to complete sign-in.
                if (url != null && url.startsWith(TwitterConf.TWITTER_CALLBACK_URL)) {
                    TwitterSession.handleTwitterCallback(url, onTwitterCallbackFinished);
                } else {
                    // Every other URL is loaded in this same view, and returning true marks the
                    // load as handled here, so no external browser opens.
                    view.loadUrl(url);
                }
                return true;
            }
        });

        Log.d(TAG, "IsTwitterLogged = " + TwitterSession.isLoggedIn());
        TwitterSession.getOAuthRequestToken(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getOAuthRequestToken ");
                RequestToken requestToken = TwitterSession.getRequestToken();
                // A null token means the request failed; TwitterSession's error message is shown
                // together with the localized explanation.
                if(requestToken != null) {
                    mWebView.loadUrl(requestToken.getAuthenticationURL());
                } else {
                    showTwitterError(mActivity, TwitterSession.getErrorMessage() + ".\n" + getString(R.string.ajam_twitter_error));
                }

            }
        });
    }

    private final Runnable onTwitterCallbackFinished =
            new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, ">> IsTwitterLogged = " + TwitterSession.isLoggedIn());
                    // The activity finishes whether or not login succeeded; only a logged-in
                    // session triggers the user download.
                    if(TwitterSession.isLoggedIn()) new ShareDialog.DownloadTwitterUser().execute();
                    TwitterAuthActivity.this.finish();
                }
            };


    private void showTwitterError(Context context, String message) {
        // Skips the dialog when the activity is already finishing, because showing a dialog over a
        // closing window can fail.
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the error also ends the activity, since sign-in cannot go on
                            // without a token.
                            dialog.cancel();
                            TwitterAuthActivity.this.finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
