/*
 * Static readers that pull typed values from an org.json JSONObject and return a default instead
 * of throwing. A missing key gives "", false, 0 or null. Parse errors are logged, except in
 * getCDataString, which ignores them. getDate and getISODate pass the text on to CommonUtils.
 */
package com.alsatro.simple;

import android.util.Log;

import com.alsatro.simple.utils.CommonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * <h1>JSONHelper</h1>
 * Help read feeds
 */

class JSONHelper {
	
	private static final String TAG = "JSONHelper";
	
	private static final String CDATA_SECTION = "#cdata-section";
	
	//Read String that is in a CDATA tag
	public static String getCDataString(JSONObject json, String key){
		// Expects the value to be an object, e.g. {"title":{"#cdata-section":"Hi"}} gives "Hi". A
		// plain string value makes getJSONObject throw, and the result is "".
		JSONObject section = null;
		String string = "";
		try{
			if (json.has(key)) {
				section = json.getJSONObject(key);
			}
			
			boolean hasCDATA=false;
			if(section!=null){
				hasCDATA=section.has(CDATA_SECTION);
			}
			
			if ( hasCDATA==true ) {
				string = section.getString(CDATA_SECTION);
			}
		}catch(JSONException e){}
		return string;  
	}
	
	//Read String 
	public static String getString(JSONObject json, String key){
		String string = "";
		try{
			if (json.has(key)) {
				// org.json's getString turns non-string values into text, e.g. 5 becomes "5".
				string = json.getString(key);
			}
		}catch(JSONException e){
	       Log.e(TAG,Log.getStackTraceString(e));
		}		
		return string;  
	}
	
	
	//Read Boolean 
	public static Boolean getBoolean(JSONObject json, String key){
		Boolean bool=false;
		
		try{
			if (json.has(key)) {
				// A value that can't be read as a boolean is logged and false is returned.
				bool = json.getBoolean(key);
			}
		}catch(JSONException e){
	       Log.e(TAG,Log.getStackTraceString(e));
		}
		
		return bool;  
	}
	
	
	//Read Int 
	public static int getInt(JSONObject json, String key){
		int intValue=0;
		
		try{
			if (json.has(key)) {
				intValue = json.getInt(key);
			}
		}catch(JSONException e){
	       Log.e(TAG,Log.getStackTraceString(e));
		}
		
		return intValue;  
	}
	
	//Read Date 
	public static Date getDate(JSONObject json, String key){
		
		String dateString = JSONHelper.getString(json, key);
		Date date = null;
		
		// A missing key yields "", so no parse is tried and the result is null.
		if(!dateString.isEmpty()) {
			date = CommonUtils.toDate(dateString);
		}
		
		return date;
	}
	
	//Read ISO date
	static Date getISODate(JSONObject json, String key){
		Date date = null;
		try{
			if (json.has(key)) {
				// Expects an object such as {"iso":"..."}, whose "iso" text is parsed.
				JSONObject dateobj = json.getJSONObject(key);
				String dateStr = dateobj.getString("iso");
				date = CommonUtils.parseISODate(dateStr);
			}
		}catch(JSONException e){
			Log.e(TAG,Log.getStackTraceString(e));
		}
		return date;
	}

}
