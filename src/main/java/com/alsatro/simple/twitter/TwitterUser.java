package com.alsatro.simple.twitter;

/**
 * The logged-in Twitter user as shown in the tweet dialog. Fields stay null when the download
 * failed.
 */
public class TwitterUser {
    private String mName;
    private String mScreenName;
    private String mProfileImageUrl;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        mProfileImageUrl = profileImageUrl;
    }
}
