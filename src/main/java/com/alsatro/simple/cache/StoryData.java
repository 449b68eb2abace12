/*
 * Mutable holder for one story's text, links, authors, related items and images, filled only
 * through setters. Images can be held both as a list of ImageV2 and as a pre-built JSON string.
 * getImagesJSON prefers the string and otherwise serializes the list with Gson. updateData
 * refreshes three fields from an ArticleV2 and reports whether it had an article to copy from.
 */
package com.alsatro.simple.cache;

import com.google.gson.Gson;

import java.util.List;

public class StoryData {
    private String mTitle;
    private String mPublishedDate;
    private String mType;
    private String mStoryPath;
    private String mSummary;
    private String mBackgrounder;
    private String mHtmlBody;
    private String mUrl;
    private String mShortUrl;
    private List<RelatedArticleV2> mRelated;
    private String mUpdatedAt;
    private String mTopic;
    private String mImgUrl;
    private String mAudioUrl;
    private String mId;
    private List<AuthorV2> mAuthor;
    private List<ImageV2> mImages;
    /**
     * Cached JSON form of the images. When it is non-empty, getImagesJSON returns it in place of
     * mImages, even if the list was replaced afterwards.
     */
    private String mImagesJson;
    /**
     * Kept as an int rather than a boolean; isEditorsPick returns it unchanged.
     */
    private int mEditorsPick;
    private String mTopicTag;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPublishedDate() {
        return mPublishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        mPublishedDate = publishedDate;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getStoryPath() {
        return mStoryPath;
    }

    public void setStoryPath(String storyPath) {
        mStoryPath = storyPath;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getBackgrounder() {
        return mBackgrounder;
    }

    public void setBackgrounder(String backgrounder) {
        mBackgrounder = backgrounder;
    }

    public String getHtmlBody() {
        return mHtmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        mHtmlBody = htmlBody;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getShortUrl() {
        return mShortUrl;
    }

    public void setShortUrl(String shortUrl) {
        mShortUrl = shortUrl;
    }

    public List<RelatedArticleV2> getRelated() {
        return mRelated;
    }

    public void setRelated(List<RelatedArticleV2> related) {
        mRelated = related;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        mAudioUrl = audioUrl;
    }

    public List<AuthorV2> getAuthor() {
        return mAuthor;
    }

    public void setAuthor(List<AuthorV2> author) {
        mAuthor = author;
    }

    public void setImagesJSON(String json) {
        mImagesJson = json;
    }

    /**
     * There are three outcomes. A non-empty stored string is returned as is. Otherwise a non-null
     * image list is serialized by Gson's default field naming, so its keys are url, caption and
     * credit. Otherwise the empty string is returned. A stored "" therefore falls through to the
     * list, and an empty list yields "[]".
     */
    public String getImagesJSON() {
        if (mImagesJson != null && !mImagesJson.isEmpty())
            return mImagesJson;
        else {
            String json = "";
            if (mImages != null) {
                Gson gson = new Gson();
                return gson.toJson(mImages);
            }
            return json;
        }
    }

    public void setImages(List<ImageV2> images) {
        mImages = images;
    }

    public List<ImageV2> getImages() {
        return mImages;
    }


    public String getTopicTag() {
        return mTopicTag;
    }

    public void setTopicTag(String topicTag) {
        mTopicTag = topicTag;
    }

    public int isEditorsPick() {
        return mEditorsPick;
    }

    public void setEditorsPick(int editorsPick) {
        mEditorsPick = editorsPick;
    }

    /**
     * Copies only the title, topic and audio URL, leaving every other field as it was. It returns
     * true whenever the article is non-null, even if the copied values equal the current ones, and
     * false for null.
     */
    public boolean updateData(ArticleV2 article) {
        boolean edited = false;

        if (article != null) {
            setTitle(article.getTitle());
            setTopic(article.getTopic());
            setAudioUrl(article.getAudioUrl());

            edited = true;
        }

        return edited;
    }
}
