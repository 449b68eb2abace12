package com.alsatro.simple.twitter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alsatro.simple.utils.SharedPref;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The OAuth login flow of TwitterAuthActivity. Network calls run on a background thread and the
 * given Runnable then runs on the UI thread. The access token is saved in SharedPref under
 * "oauth_token" and "oauth_token_secret".
 */
public class TwitterSession {
    private static final String TAG = "TwitterSession";

    private static Context sContext;
    private static Twitter sTwitter;
    private static RequestToken sRequestToken;
    private static String sErrorMessage;

    /**
     * Starts a new login: a fresh client, no request token and no error.
     */
    public static synchronized void init(Context context) {
        sContext = context;
        sTwitter = TwitterFunctions.newTwitter();
        sRequestToken = null;
        sErrorMessage = null;
    }

    public static boolean isLoggedIn() {
        return TwitterFunctions.getAccessToken(sContext) != null;
    }

    public static synchronized RequestToken getRequestToken() {
        return sRequestToken;
    }

    public static synchronized String getErrorMessage() {
        return sErrorMessage;
    }

    /**
     * Fetches the request token whose authentication URL the login page opens. On failure the
     * token stays null and getErrorMessage tells why.
     */
    public static void getOAuthRequestToken(final Runnable onDone) {
        final Twitter twitter = sTwitter;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestToken requestToken = twitter.getOAuthRequestToken(TwitterConf.TWITTER_CALLBACK_URL);
                    synchronized (TwitterSession.class) {
                        sRequestToken = requestToken;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getOAuthRequestToken failed", e);
                    setError(e);
                }
                runOnUiThread(onDone);
            }
        }).start();
    }

    /**
     * Exchanges the oauth_verifier of the callback URL for an access token and saves it. A callback
     * without a verifier (login denied) saves nothing.
     */
    public static void handleTwitterCallback(String url, final Runnable onDone) {
        final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        final Twitter twitter = sTwitter;
        final RequestToken requestToken = getRequestToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (verifier != null && requestToken != null) {
                    try {
                        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                        SharedPref.setStringPreference(TwitterFunctions.PREF_OAUTH_TOKEN, accessToken.getToken());
                        SharedPref.setStringPreference(TwitterFunctions.PREF_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
                    } catch (Exception e) {
                        Log.e(TAG, "getOAuthAccessToken failed", e);
                        setError(e);
                    }
                }
                runOnUiThread(onDone);
            }
        }).start();
    }

    private static synchronized void setError(Exception e) {
        sErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
