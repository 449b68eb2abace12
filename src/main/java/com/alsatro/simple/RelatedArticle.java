/*
 * Serializable value object for a related article built from JSON. The private constructor copies
 * each field from one JSON object through JSONHelper, and the two static from methods wrap it for
 * an array or a single object, logging failures instead of throwing. Byline and article id are set
 * only through their setters, never from JSON.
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

public class RelatedArticle implements Serializable {
	// Logging
	private static final String TAG = "RelatedArticle";

	// JSON Parameter Definitions
	private static final String JSON_PARAM_ID        = "linkHref";
	/**
	 * The headline comes from the description key and is read with getCDataString rather than
	 * getString.
	 */
	private static final String JSON_PARAM_HEADLINE  = "description";
	private static final String JSON_PARAM_PERMATOPIC = "category";
	private static final String JSON_PARAM_URL = "linkHref";
	/**
	 * Read through JSONHelper.getDate into a Date.
	 */
	private static final String JSON_PARAM_DATE        = "LastUpdateDate";
	private static final String JSON_PARAM_IMAGEURL = "imagePath";

	// Class Values
	private String mId;
	private String mByline;
	private Date mDate;
	private String mArticleId;
	private String mUrl;
    private String mHeadline;
    private String mPermaTopic;
	private String mImageURL;


	public RelatedArticle() {
		Log.d(TAG, "RelatedArticle()");
	}

	private RelatedArticle(JSONObject jsonObject) {
		setId(JSONHelper.getString(jsonObject, JSON_PARAM_ID));
		setHeadline(JSONHelper.getCDataString(jsonObject, JSON_PARAM_HEADLINE));
		setPermaTopic(JSONHelper.getString(jsonObject, JSON_PARAM_PERMATOPIC));
		setUrl(JSONHelper.getString(jsonObject, JSON_PARAM_URL));
		setDate(JSONHelper.getDate(jsonObject, JSON_PARAM_DATE));
		setImageURL(JSONHelper.getString(jsonObject, JSON_PARAM_IMAGEURL));
	}

	/**
	 * Builds one article per array element. An element that is not a JSON object is logged and
	 * skipped, so the list can be shorter than the array: three elements with the second a plain
	 * string yield two articles.
	 */
	public static List<RelatedArticle> from(JSONArray arr) {
		Log.d(TAG, "from");
		List<RelatedArticle> lst = new ArrayList<>();
		for(int i=0; i < arr.length(); i++){
			try {
				lst.add(new RelatedArticle(arr.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return lst;
	}

    /**
     * Wraps a single object in a list. Any exception during construction is logged and leaves the
     * list empty rather than propagating.
     */
    public static List<RelatedArticle> from(JSONObject obj) {
        List<RelatedArticle> lst = new ArrayList<>();
        try {
            lst.add(new RelatedArticle(obj));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return lst;
    }

    public String getArticleId() {
		return mArticleId;
	}

	public void setArticleId(String articleId) {
		this.mArticleId = articleId;
	}

	public String getByline() {
		return mByline;
	}

	public void setByline(String byline) {
		this.mByline = byline;
	}
	
	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public String getHeadline() {
		return mHeadline;
	}

	public void setHeadline(String headline) {
		this.mHeadline = headline;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String imageURL) {
		this.mImageURL = imageURL;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

    public String getPermaTopic() {
        return mPermaTopic;
    }

    public void setPermaTopic(String permaTopic) {
        this.mPermaTopic = permaTopic;
    }

	/**
	 * True when the category equals OPINION ignoring case, for example "Opinion". The call is made
	 * on the stored category, so it must be set first.
	 */
	public boolean isOption() {
		return mPermaTopic.equalsIgnoreCase("OPINION");
	}
}
