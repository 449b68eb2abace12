/*
 * Value object for one program: title, description, start time and premiere flag. fromJson turns a
 * JSON array of objects into a list through the private JSON constructor, which pulls each field
 * with JSONHelper and parses the start time with CommonUtils.parseDate. ProgramDataSource stores
 * and reloads these objects.
 */
package com.alsatro.simple;

import android.util.Log;

import com.alsatro.simple.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProgramItem {
	// Logging
	private static final String TAG = "ProgramItem";

	// JSON Parameter Definitions
	private final String JSON_PARAM_TITLE = "title";
	private final String JSON_PARAM_DESCRIPTION = "description";
	private final String JSON_PARAM_START_TIME = "starts_at";
	private final String JSON_PARAM_PREMIERE = "premiere";

	// Class Values
	private String mTitle;
	private String mDescription;
	private Date mStartTime;
	private boolean mPremiere;


	public ProgramItem() {
	}

	public ProgramItem(String title, String description, Date startTime, boolean premiere) {
		setTitle(title);
		setDescription(description);
		setStartTime(startTime);
		setPremiere(premiere);
	}

	private ProgramItem(JSONObject jsonObject) {
		// The title is set only when the key exists, so a missing title leaves mTitle null. The
		// other fields are read even when their keys are absent, taking whatever JSONHelper
		// returns in that case.
		if (jsonObject.has(JSON_PARAM_TITLE)) {
			setTitle(JSONHelper.getString(jsonObject, JSON_PARAM_TITLE));
		}
		setDescription(  JSONHelper.getString( jsonObject, JSON_PARAM_DESCRIPTION));
		String dateString = JSONHelper.getString( jsonObject, JSON_PARAM_START_TIME);

		setStartTime(CommonUtils.parseDate(dateString));
		setPremiere(JSONHelper.getBoolean(jsonObject, JSON_PARAM_PREMIERE));
	}

	/**
	 * Returns null, not an empty list, when the text is not a JSON array or an element is not an
	 * object. Input of "[]" gives an empty list.
	 */
	public static List<ProgramItem> fromJson(String json) {
		List<ProgramItem> lst = new ArrayList<>();
		try {
			JSONArray arr = new JSONArray(json);
			for(int i=0; i < arr.length(); i++){
				lst.add(new ProgramItem(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// Discards any items already parsed, so one bad element loses the whole list.
			lst = null;
		}
		return lst;
	}

	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public Date getStartTime() {
		return mStartTime;
	}
	public void setStartTime(Date startTime) {
		this.mStartTime = startTime;
	}
	public boolean isPremiere() {
		return mPremiere;
	}
	public void setPremiere(boolean premiere) {
		this.mPremiere = premiere;
	}
}
