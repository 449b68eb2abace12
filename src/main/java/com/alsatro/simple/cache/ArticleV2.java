/*
 * Serializable data holder for one article or promotion card, with plain getters and setters over
 * its fields. A few setters normalise their input: setAudioUrl turns null into an empty string,
 * setTopic strips double quotes, and the read and seen setters store booleans as 1 or 0.
 * isPromotionArticle classifies the item from its id and type.
 */
package com.alsatro.simple.cache;

import java.io.Serializable;

public class ArticleV2 implements Serializable{

	/**
	 * Server article id as text; isPromotionArticle checks it for the promo marker.
	 */
	private String mArticleId;
	/**
	 * Numeric id kept apart from mArticleId; this class only stores it.
	 */
	private int mArticleDetailsId;
	
	private int mIndex;
	
	private String mAuthor;
	private String mAudioUrl;
	private String mImageUrl;
	private String mTitle;
	private String mTopic;
	private String mType;
	private int mArticleImageId;
	private int mRelatedArticle_id;
	
	private String mSummary;
	private String mBackgrounder;
	private String mHtml;
	private String mBody;
	private String mTts;
	
	private String mUrl;
	
	private String mGalleryImagesCount;
	private String mVideoId;
	private String mVideoLength;
	private String mVideoCaptionUrl;
	
	private String mTag;
	private String mUpdatedAt;
	private String mMediumImageUrl;
	private String mSmallImageUrl;
	
	private String mImageHeight;
	
	private String mTeaser;
	
	private String mPublishedAt;

	/**
	 * Kept as an int flag and returned unchanged by isEditorsPick.
	 */
	private int mEditorsPick;
	
	/**
	 * Hold 1 or 0 when set through their boolean setters; the matching getters return the int.
	 */
	private int mArticleRead;
	private int mArticleSeen;
	
	/**
	 * Start at 0 and hold whatever int their setters receive.
	 */
	private int mHasGallery = 0;
	private int mHasVideo = 0;
	

	private String mPromoTagColor;
	
	/**
	 * Matched anywhere inside the article id, so an id such as promo_7 counts as a promotion.
	 */
	public final static String PROMOTION_ID = "promo";
	public final static String ARTICLE_TYPE = "article";
	public final static String PROMOTION_TYPE = "promotion";
	
	public String getBackgrounder() {
		return mBackgrounder;
	}
	public void setBackgrounder(String backgrounder) {
		this.mBackgrounder = backgrounder;
	}
	
	public String getBody() {
		return mBody;
	}
	public void setBody(String body) {
		this.mBody = body;
	}
	
	
	public String getHtml() {
		return mHtml;
	}
	public void setHtml(String html) {
		this.mHtml = html;
	}
	
	public String getSummary() {
		return mSummary;
	}
	public void setSummary(String summary) {
		this.mSummary = summary;
	}
	
	public String getTts() {
		return mTts;
	}
	public void setTts(String tts) {
		mTts = tts;
	}
	
	public int getArticleImageId() {
		return mArticleImageId;
	}
	public void setArticleImageId(int articleImageId) {
		this.mArticleImageId = articleImageId;
	}
	public int getRelatedArticle_id() {
		return mRelatedArticle_id;
	}
	public void setRelatedArticle_id(int relatedArticle_id) {
		this.mRelatedArticle_id = relatedArticle_id;
	}

	
	
	public void setArticleId(String article_id){
		mArticleId = article_id;
	}
	
	public void setArticleDetailsId(int articleDetailsId){
		mArticleDetailsId = articleDetailsId;
	}
	
	/**
	 * A null audio url is replaced by an empty string, so after this setter getAudioUrl does not
	 * return null; before any call the field is still null.
	 */
	public void setAudioUrl(String audio_url){
		if(audio_url == null){
			audio_url = "";
		}
		
		mAudioUrl = audio_url;
	}
	
	public void setAuthor(String author){
		mAuthor = author;
	}
	
	
	public void setImageUrl(String image_url){
		mImageUrl = image_url;
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	/**
	 * Removes every double-quote character, so a topic that arrives wrapped in quotes is stored
	 * without them; null passes through unchanged.
	 */
	public void setTopic(String topic){
		if(topic != null)
			topic = topic.replace("\"", "");
		mTopic = topic;
	}
	
	
	public void setType(String type){
		mType = type;
	}
	
	public void setUpdatedAt(String updated_at){
		mUpdatedAt = updated_at;
	}
	
	public void setMediumImgUrl(String medium_url){
		mMediumImageUrl = medium_url;
	}
	
	public void setUrl(String url){
		mUrl = url;
	}
	
	public String getArticleId(){
		return mArticleId;
	}
	
	public int getArticleDetailsId(){
		return mArticleDetailsId;
	}
	
	public String getAuthor(){
		return mAuthor;
	}
	
	public String getAudioUrl(){
		return mAudioUrl;
	}
	
	public String getImageUrl(){
		return mImageUrl;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getTopic(){
		return mTopic;
	}
	
	public String getType(){
		return mType;
	}
	
	public String getUpdatedAt(){
		return mUpdatedAt;
	}
	
	public String getMediumImgUrl(){
		return mMediumImageUrl;
	}
	
	public String getUrl(){
		return mUrl;
	}
	
	public int getIndex(){
		return mIndex;
	}
	
	public void setIndex(int index){
		mIndex = index;
	}
	
	public void setTag(String tag){
		mTag = tag;
	}
	
	public void setHasGallery(int has_gallery){
		mHasGallery = has_gallery;
	}
	
	public int getHasGallery(){
		return mHasGallery;
	}
	
	public void setHasVideo(int has_video){
		mHasVideo = has_video;
	}
	
	public int getHasVideo(){
		return mHasVideo;
	}
	
	
	public String getTag(){
		return mTag;
	}
	
	public void setVideoId(String video_id){
		mVideoId = video_id;
	}
	
	public String getVideoId(){
		return mVideoId;
	}
	
	public void setVideoLength(String video_length){
		mVideoLength = video_length;
	}
	
	public String getVideoLength(){
		return mVideoLength;
	}
	
	
	public void setGalleryImagesCount(String galleryImagesCount){
		mGalleryImagesCount = galleryImagesCount;
	}
	
	public String getGalleryImagesCount(){
		return mGalleryImagesCount;
	}
	
	/**
	 * && binds tighter than ||, so this is true when the id contains promo or the type equals
	 * promotion, and each part checks for null first. Id 123 with type promotion gives true, id
	 * promo9 with type article gives true, and a null id with a null type gives false.
	 */
	public boolean isPromotionArticle(){
		return (getArticleId() != null && getArticleId().contains(PROMOTION_ID) || 
				(getType() != null && getType().equals(PROMOTION_TYPE)));
	}
	
	public String getPublishedAt() {
		return mPublishedAt;
	}
	public void setPublishedAt(String publishedAt) {
		this.mPublishedAt = publishedAt;
	}
	
	public String getImageHeight() {
		return mImageHeight;
	}
	public void setImageHeight(String imageHeight) {
		this.mImageHeight = imageHeight;
	}
	
	public String getTeaser() {
		return mTeaser;
	}
	public void setTeaser(String teaser) {
		this.mTeaser = teaser;
	}

	/**
	 * Despite the is prefix, it returns the stored int, not a boolean.
	 */
	public int isEditorsPick() {
		return mEditorsPick;
	}
	public void setEditorsPick(int editorsPick) {
		this.mEditorsPick = editorsPick;
	}
	
	public int isArticleRead() {
		return mArticleRead;
	}
	/**
	 * Maps true to 1 and false to 0.
	 */
	public void setArticleRead(boolean articleRead) {
		this.mArticleRead = articleRead ? 1 : 0;
	}
	
	public int isArticleSeen() {
		return mArticleSeen;
	}
	public void setArticleSeen(boolean articleSeen) {
		this.mArticleSeen = articleSeen ? 1 : 0;
	}
	
	public void setVideoCaptionUrl(String videoCaptionUrl){
		mVideoCaptionUrl = videoCaptionUrl;
	}
	
	public String getVideoCaptionUrl(){
		return mVideoCaptionUrl;
	}
	
	public void setSmallImgUrl(String smallImgUrl) {
		mSmallImageUrl = smallImgUrl;
	}
	
	public String getSmallImgUrl(){
		return mSmallImageUrl;
	}
	
	public String getPromoTagColor() {
		return mPromoTagColor;
	}
	public void setPromoTagColor(String promoTagColor) {
		this.mPromoTagColor = promoTagColor;
	}
}
