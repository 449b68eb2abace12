package com.alsatro.simple.twitter;

import android.content.Context;
import android.text.TextUtils;

import com.alsatro.simple.utils.SharedPref;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterFunctions {
    static final String PREF_OAUTH_TOKEN = "oauth_token";
    static final String PREF_OAUTH_TOKEN_SECRET = "oauth_token_secret";

    /**
     * The saved access token, or null when the user has not logged in. SharedPref holds the keys,
     * so the context is not needed.
     */
    public static AccessToken getAccessToken(Context context) {
        String token = SharedPref.getStringPref(PREF_OAUTH_TOKEN);
        String secret = SharedPref.getStringPref(PREF_OAUTH_TOKEN_SECRET);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            return null;
        }
        return new AccessToken(token, secret);
    }

    /**
     * A new client with the app's consumer key; each client accepts the consumer key only once.
     */
    static Twitter newTwitter() {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TwitterConf.TWITTER_CONSUMER_KEY, TwitterConf.TWITTER_CONSUMER_SECRET);
        return twitter;
    }
}
