/*
 * Serializable record of one article author, built from JSON or by hand. The JSON constructor
 * reads the name, biography and image path through JSONHelper.getCDataString. The two from
 * factories wrap it for a single object or for an array; the array form logs and skips any element
 * that is not an object. mArticleId is never read from JSON and stays null until setArticleId is
 * called.
 */
package com.alsatro.simple;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Author implements Serializable {
	private static final String TAG = "Author";
	private static final String JSON_PARAM_NAME = "fullname";
	private static final String JSON_PARAM_BIO = "biography";
	private static final String JSON_PARAM_IMAGEURL = "authorImagePath";

	private String mArticleId;
	private String mName;
	private String mBio;
	private String mImageURL;

	public Author(JSONObject json) {
		setName(JSONHelper.getCDataString(json, JSON_PARAM_NAME));
		setBio(JSONHelper.getCDataString(json, JSON_PARAM_BIO));
		setImageURL(JSONHelper.getCDataString(json, JSON_PARAM_IMAGEURL));
	}

	/**
	 * Leaves every field null, for code that fills in the author through setters.
	 */
	public Author() {

	}

	public static Author from(JSONObject json) {
		return new Author(json);
	}

	public static List<Author> from(JSONArray arr) {
		List<Author> lst = new ArrayList<Author>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				lst.add(new Author(arr.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return lst;
	}

	public String getArticleId() {
		return mArticleId;
	}

	public void setArticleId(String mArticleId) {
		this.mArticleId = mArticleId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String mBio) {
		this.mBio = mBio;
	}

	public String getImageURL() {
		return mImageURL;
	}

	public void setImageURL(String mImageURL) {
		this.mImageURL = mImageURL;
	}
}
