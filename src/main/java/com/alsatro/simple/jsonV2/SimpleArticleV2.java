/*
 * Receives one article entry from a JSON listing and turns it into a cache ArticleV2.
 * SimpleArticleV2ListingDeserializer fills instances with a plain Gson, which binds JSON keys
 * straight to these field names, so the field names are the expected key names. getArticle then
 * copies every field into a new ArticleV2 and turns the three boolean flags into 1 or 0.
 */
package com.alsatro.simple.jsonV2;

import com.alsatro.simple.cache.ArticleV2;

public class SimpleArticleV2 {
    private String title;
    private String imgUrl;
    private String id;
    private String topic;
    private String updatedAt;
    /**
     * Read and written through getlandscapeImgUrl and setlandscapeImgUrl, but passed to ArticleV2
     * as the medium image URL. Renaming the field changes which JSON key Gson reads into it.
     */
    private String mediumImgUrl;
    private String url;
    private String audioUrl;
    private String tag;
    private String type;
    private String videoId;
    private boolean hasGallery;
    private boolean hasVideo;
    private String galleryImagesCount;
    private String videoLength;
    private String author;
    private String publishedAt;
    private String imageHeight;
    private String teaser;
    /**
     * Gson matches this field to a JSON key with the same spelling, underscore included. After a
     * rename, the flag keeps its default false unless the payload key changes too.
     */
    private boolean editors_pick;
    /**
     * Follows the same key-matching rule and is reached through the VideoCaptionUrl accessors.
     */
    private String caption_url;
    private String smallImgUrl;
    /**
     * Handed to ArticleV2 as the promo tag color.
     */
    private String tagColor;

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getlandscapeImgUrl() {
        return mediumImgUrl;
    }

    public void setlandscapeImgUrl(String landscapeImgUrl) {
        this.mediumImgUrl = landscapeImgUrl;
    }

    public String getSmallImgUrl() {
        return smallImgUrl;
    }

    public void setSmallImgUrl(String smallImgUrl) {
        this.smallImgUrl = smallImgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public boolean getHasGallery() {
        return hasGallery;
    }

    public boolean getHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setHasGallery(boolean hasGallery) {
        this.hasGallery = hasGallery;
    }

    public String getGalleryImagesCount() {
        return galleryImagesCount;
    }

    public void setGalleryImagesCount(String galleryImagesCount) {
        this.galleryImagesCount = galleryImagesCount;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public void setEditorsPick(boolean editorsPick) {
        editors_pick = editorsPick;
    }

    public boolean getEditorsPick() {
        return editors_pick;
    }

    public void setVideoCaptionUrl(String url) {
        caption_url = url;
    }

    public String getVideoCaptionUrl() {
        return caption_url;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    /**
     * Builds a fresh ArticleV2 on each call, so later edits to the result leave this object
     * untouched. The booleans become 1 or 0 (hasGallery true gives 1), in line with the INTEGER
     * hasGallery, hasVideo and editorsPick columns of the ArticleBase table. All other values,
     * nulls included, are passed through unchanged.
     */
    public ArticleV2 getArticle() {
        ArticleV2 article = new ArticleV2();
        article.setTitle(title);
        article.setImageUrl(imgUrl);
        article.setArticleId(id);
        article.setTopic(topic);
        article.setUpdatedAt(updatedAt);
        article.setMediumImgUrl(mediumImgUrl);
        article.setUrl(url);
        article.setAudioUrl(audioUrl);
        article.setTag(tag);
        article.setType(type);
        article.setVideoId(videoId);
        article.setHasGallery(hasGallery ? 1 : 0);
        article.setHasVideo(hasVideo ? 1 : 0);
        article.setGalleryImagesCount(galleryImagesCount);
        article.setVideoLength(videoLength);
        article.setAuthor(author);
        article.setPublishedAt(publishedAt);
        article.setImageHeight(imageHeight);
        article.setTeaser(teaser);
        article.setEditorsPick(editors_pick ? 1 : 0);
        article.setVideoCaptionUrl(caption_url);
        article.setSmallImgUrl(smallImgUrl);
        article.setPromoTagColor(tagColor);
        return article;
    }
}
