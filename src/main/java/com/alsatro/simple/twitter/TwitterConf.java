package com.alsatro.simple.twitter;

/**
 * Twitter app settings. The app's consumer key and secret are not available, so they are empty
 * and Twitter rejects the requests until they are filled in.
 */
public class TwitterConf {
    public static final String TWITTER_CONSUMER_KEY = "";
    public static final String TWITTER_CONSUMER_SECRET = "";
    /**
     * TwitterAuthActivity intercepts this prefix instead of loading it.
     */
    public static final String TWITTER_CALLBACK_URL = "oauth://newsreader.example";
}
