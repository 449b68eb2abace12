/*
 * Holds one news article as a serializable data object and builds it from JSON. fromJSONArray
 * turns each array element into an Article through the private JSON constructor. That constructor
 * first runs the no-argument constructor, so the author and related-article lists start empty. It
 * then copies each known key through JSONHelper and finally parses the optional related-stories
 * and author objects, keeping the empty lists when those are absent or malformed. The rest is
 * getters and setters; setTagWithPrefix trims its input and isPromotionArticle derives a flag from
 * the id.
 */
package com.alsatro.simple;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {
	private static final String TAG = "Article";
	/**
	 * Substring of the id that marks a promotion story, checked by isPromotionArticle.
	 */
	private final static String PROMOTION_STORY_PATH = "/promos/";

	private boolean mHidden;
	private String mId;
	private String mHeadline;
	private String mPermaTopic;
	private String mTagWithPrefix;
	private String mByline;
	private String mSummary;
	private String mPublishedBy;
	private String mBehindTheStory;
	private String mBody;
	private Date mDate;
	private String mImageCredit;
	private String mImageCaption;
	private String mImageURL;
	private String mImageURLLS;
	private String mAudio;
	private int mIndex;
	private String mUrl;
	private String mShortUrl;
	private String mWebImage;
	private boolean mAds;

	/**
	 * Both lists start empty from the no-argument constructor; setAuthors and setRelatedArticles
	 * replace the whole list rather than appending to it.
	 */
	private List<Author> mAuthors;
	private List<RelatedArticle> mRelatedArticles;

	private static final String JSON_PARAM_DATE = "publishedDate";
	private static final String JSON_PARAM_HEADLINE = "title";
	private static final String JSON_PARAM_BODY = "body";
	private static final String JSON_PARAM_BYLINE = "byline";
	private static final String JSON_PARAM_AUTHOR = "author";
	private static final String JSON_PARAM_RELATEDARTICLE = "relatedstory";
	private static final String JSON_PARAM_RELATEDARTICLES = "relatedStories";
	private static final String JSON_PARAM_PERMATOPIC = "category";
	private static final String JSON_PARAM_TAG_WITH_PREFIX = "tag_with_prefix";
	/**
	 * JSON_PARAM_ID and JSON_PARAM_URL both name linkHref, so a parsed article holds the same
	 * value in mId and mUrl. Likewise JSON_PARAM_IMAGEURL and JSON_PARAM_WEB_IMAGE both read
	 * mobileThumbnail.
	 */
	private static final String JSON_PARAM_ID = "linkHref";
	private static final String JSON_PARAM_IMAGECAPTION = "description";
	private static final String JSON_PARAM_IMAGEURL = "mobileThumbnail";
	private static final String JSON_PARAM_WEB_IMAGE = "mobileThumbnail";
	private static final String JSON_PARAM_IMAGEURLLS = "landscapeImgUrl";
	private static final String JSON_PARAM_INDEX = "index";
	private static final String JSON_PARAM_SUMMARY = "summary";
	private static final String JSON_PARAM_BEHIND = "backgrounder";
	private static final String JSON_PARAM_IMAGECREDIT = "imagecredit";
	private static final String JSON_PARAM_URL = "linkHref";

	/**
	 * Allocating the lists here means getAuthors and getRelatedArticles return an empty list
	 * rather than null until a setter replaces them.
	 */
	public Article() {
		Log.d(TAG, "Article()");
		mAuthors = new ArrayList<Author>();
		mRelatedArticles = new ArrayList<RelatedArticle>();
	}

	/**
	 * Private, so JSON parsing goes through fromJSONArray. Calling this() first gives the lists
	 * their empty defaults, which the optional blocks below only overwrite when they find data.
	 */
	private Article(JSONObject json) {
		this();

		Log.d(TAG, "Article");
		setId(JSONHelper.getString(json, JSON_PARAM_ID));
		setHeadline(JSONHelper.getCDataString(json, JSON_PARAM_HEADLINE));
		setPermaTopic(JSONHelper.getString(json, JSON_PARAM_PERMATOPIC));
		setTagWithPrefix(JSONHelper.getString(json,
				JSON_PARAM_TAG_WITH_PREFIX));
		setBody(JSONHelper.getCDataString(json, JSON_PARAM_BODY));
		setByline(JSONHelper.getString(json, JSON_PARAM_BYLINE));
		setSummary(JSONHelper.getCDataString(json, JSON_PARAM_SUMMARY));
		setBehindTheStory(JSONHelper.getCDataString(json, JSON_PARAM_BEHIND));
		setDate(JSONHelper.getDate(json, JSON_PARAM_DATE));
		setImageCredit(JSONHelper.getString(json, JSON_PARAM_IMAGECREDIT));
		setImageCaption(JSONHelper.getCDataString(json, JSON_PARAM_IMAGECAPTION));
		setImageURL(JSONHelper.getString(json, JSON_PARAM_IMAGEURL));
		setImageURLLS(JSONHelper.getString(json, JSON_PARAM_IMAGEURLLS));
		setIndex(JSONHelper.getInt(json, JSON_PARAM_INDEX));
		// Audio is not read from JSON; it is set to the empty string here.
		setAudio("");
		setUrl(JSONHelper.getString(json, JSON_PARAM_URL));
		setWebImage(JSONHelper.getString(json, JSON_PARAM_WEB_IMAGE));

		// related
		if (json.has(JSON_PARAM_RELATEDARTICLES)) {
			try {
				List<RelatedArticle> relatedArticles = null;
				JSONObject jsonRelatedArticles = json
						.getJSONObject(JSON_PARAM_RELATEDARTICLES);

				// 2 possible scenarios (array or single object)
				JSONArray jsonRelatedArticleArray = jsonRelatedArticles
						.optJSONArray(JSON_PARAM_RELATEDARTICLE);
				if (jsonRelatedArticleArray != null) {
					relatedArticles = RelatedArticle
							.from(jsonRelatedArticleArray);
				} else {
					JSONObject jsonRelatedArticle = jsonRelatedArticles
							.optJSONObject(JSON_PARAM_RELATEDARTICLE);
					if (jsonRelatedArticle != null) {
						relatedArticles = RelatedArticle.from(jsonRelatedArticle);
					}
				}
				// When relatedstory is missing or is neither an array nor an object,
				// relatedArticles stays null and the empty default list is left in place.
				if (relatedArticles != null) {
					setRelatedArticles(relatedArticles);
				}
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

		// authors
		if (json.has(JSON_PARAM_AUTHOR)) {
			try {
				JSONObject jsonAuthor = json.getJSONObject(JSON_PARAM_AUTHOR);
				List<Author> lst = new ArrayList<Author>();
				lst.add(Author.from(jsonAuthor));
				setAuthors(lst);
			} catch (JSONException e) {
				// ignored: the article keeps no authors
			}
		}
	}

	/**
	 * Builds one Article per element, in array order. An element that is not a JSON object throws
	 * JSONException, which is logged, and that element is skipped, so the result can be shorter
	 * than arr. An empty array gives an empty list.
	 */
	public static List<Article> fromJSONArray(JSONArray arr) {
		Log.d(TAG, "fromJSONArray arr.length()=" + arr.length());
		List<Article> lst = new ArrayList<Article>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				lst.add(new Article(arr.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return lst;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	public boolean getHidden() {
		return mHidden;
	}

	public String getAudio() {
		return mAudio;
	}

	public void setAudio(String audio) {
		mAudio = audio;
	}

	/**
	 * The category is compared without regard to case, so "Opinion" and "OPINION" both return
	 * true.
	 */
	public Boolean isOption() {
		return mPermaTopic.equalsIgnoreCase("OPINION");
	}

	/**
	 * True when the id contains /promos/; for example, an id of /news/promos/123 gives true. A
	 * null id gives false.
	 */
	public boolean isPromotionArticle() {
		boolean isPromotion = false;
		if ((getId() != null) && (getId().contains(PROMOTION_STORY_PATH))) {
			isPromotion = true;
		}
		return isPromotion;
	}

	public String getImageCredit() {
		return mImageCredit;
	}

	public void setImageCredit(String imageCredit) {
		this.mImageCredit = imageCredit;
	}

	public List<Author> getAuthors() {
		return mAuthors;
	}

	public void setAuthors(List<Author> mAuthors) {
		this.mAuthors = mAuthors;
	}

	public List<RelatedArticle> getRelatedArticles() {
		return mRelatedArticles;
	}

	public void setRelatedArticles(List<RelatedArticle> mRelatedArticles) {
		this.mRelatedArticles = mRelatedArticles;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}

	public String getPublishedBy() {
		return mPublishedBy;
	}

	public void setPublishedBy(String mPublishedBy) {
		this.mPublishedBy = mPublishedBy;
	}

	public String getBehindTheStory() {
		return mBehindTheStory;
	}

	public void setBehindTheStory(String mBehindTheStory) {
		this.mBehindTheStory = mBehindTheStory;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date mDate) {
		this.mDate = mDate;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String mBody) {
		this.mBody = mBody;
	}

	public String getByline() {
		return mByline;
	}

	public void setByline(String mByline) {
		this.mByline = mByline;
	}

	public String getHeadline() {
		return mHeadline;
	}

	public void setHeadline(String mHeadline) {
		this.mHeadline = mHeadline;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String path) {
		this.mImageURL = path;
	}

	public String getImageURLLS() {
		return mImageURLLS;
	}

	public void setImageURLLS(String path) {
		this.mImageURLLS = path;
	}

	public String getPermaTopic() {
		return mPermaTopic;
	}

	public void setPermaTopic(String permaTopic) {
		this.mPermaTopic = permaTopic;
	}

	public String getTagWithPrefix() {
		return mTagWithPrefix;
	}

	/**
	 * Keeps only the text up to and including the first colon, so "topic:local-news" becomes
	 * "topic:". With no colon, or a colon at index 0 as in ":abc", the value is stored unchanged;
	 * null is stored as null.
	 */
	public void setTagWithPrefix(String tagWithPrefix) {
		if (tagWithPrefix != null) {
			int end = tagWithPrefix.indexOf(":");
			if (end > 0) {
				tagWithPrefix = tagWithPrefix.substring(0, end + 1);
			}
		}
		mTagWithPrefix = tagWithPrefix;
	}

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String summary) {
		this.mSummary = summary;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getWebImage() {
		return mWebImage;
	}

	public void setWebImage(String webImage) {
		this.mWebImage = webImage;
	}

	public String getImageCaption() {
		return mImageCaption;
	}

	public void setImageCaption(String imageCaption) {
		this.mImageCaption = imageCaption;
	}

	public void setShortUrl(String shortUrl) {
		this.mShortUrl = shortUrl;
	}

	public String getShortUrl() {
		return mShortUrl;
	}

	/**
	 * One-way flag: no method clears it, so once marked, an article stays an ads article.
	 */
	public void setAdsArticle() {
		this.mAds = true;
	}

	public boolean getAdsArticle() {
		return mAds;
	}

}
