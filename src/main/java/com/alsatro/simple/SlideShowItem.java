/*
 * Holds one slide's image URL, caption and credit, read from a JSON object through
 * JSONHelper.getString. from parses a JSON array string into a list of slides and always returns
 * at least one item: a null, empty or unparsable string, or an empty array, yields a single slide
 * built from an empty JSON object. Parse errors are logged rather than thrown.
 */
package com.alsatro.simple;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowItem implements Serializable{

    private static final String TAG = "SlideShowItem";
    private String mUrl;
    private String mCaption;
    private String mCredit;

    private final String JSON_PARAM_URL = "url";
    private final String JSON_PARAM_CAPTION = "caption";
    private final String JSON_PARAM_CREDIT = "credit";

    /**
     * Reads the three fields by their JSON keys; what a missing key gives depends on
     * JSONHelper.getString.
     */
    public SlideShowItem(JSONObject jsonObject){
        setUrl(JSONHelper.getString(jsonObject, JSON_PARAM_URL));
        setCaption(JSONHelper.getString(jsonObject, JSON_PARAM_CAPTION));
        setCredit(JSONHelper.getString(jsonObject, JSON_PARAM_CREDIT));
    }

    /**
     * Example: an array of two objects gives two slides, while "[]" or "" gives one slide from an
     * empty object.
     */
    public static List<SlideShowItem> from(String json) {
        JSONArray arr = null;
        if (json != null && json.length() > 0) {
            try {
                arr = new JSONArray(json);
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        List<SlideShowItem> items = new ArrayList<SlideShowItem>();
        // An array that failed to parse leaves arr null and falls through to the same single empty
        // slide as an empty array.
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i< arr.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = arr.getJSONObject(i);
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }

                items.add(new SlideShowItem(jsonObject));
            }
        } else {
            JSONObject jsonEmpty = new JSONObject();
            items.add(new SlideShowItem(jsonEmpty));
        }
        return items;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getCredit() {
        return mCredit;
    }

    public void setCredit(String credit) {
        mCredit = credit;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
