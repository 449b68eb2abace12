/*
 * Plain Serializable holder for one widget article's string fields. It is filled from the backend
 * response and the widget database, and RemoteFetchService reads it to build each ListItem.
 */
package com.alsatro.simple.widget;

import java.io.Serializable;

/**
 * database model
 */
public class WidgetArticle implements Serializable {

    private String mArticleId;
    private String mTitle;
    private String mImageUrl;
    /**
     * Preferred over mImageUrl when non-empty.
     */
    private String mLandscapeImgUrl;
    private String mUpdatedAt;
    private String mTopic;
    private String mType;
    private String mGradient;
    /**
     * Color text for Color.parseColor. Null or empty means white in the widget, and text it cannot
     * parse makes that whole refresh fail.
     */
    private String mColor;
    private String mTag;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public void setArticleId(String mArticleId) {
        this.mArticleId = mArticleId;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        this.mColor = color;
    }

    public String getGradient() {
        return mGradient;
    }

    public void setGradient(String gradient) {
        this.mGradient = gradient;
    }

    public String getTag() {
        // Appends a colon on the first read and stores it back, so later reads and the field
        // itself keep it. For example, "World" becomes "World:" and stays that way; a null tag
        // stays null.
        if (mTag != null && !mTag.endsWith(":")) {
            mTag += ":";
        }
        return mTag;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }

    public String getLandscapeImgUrl() {
        return mLandscapeImgUrl;
    }

    public void setLandscapeImgUrl(String imgUrl) {
        this.mLandscapeImgUrl = imgUrl;
    }
}
