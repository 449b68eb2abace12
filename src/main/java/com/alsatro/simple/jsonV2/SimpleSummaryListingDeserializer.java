/*
 * Gson adapter that turns a JSON array into a list of SimpleSummaryData, parsing each element on
 * its own with a default Gson.
 */
package com.alsatro.simple.jsonV2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SimpleSummaryListingDeserializer implements JsonDeserializer<ArrayList<SimpleSummaryData>> {

	@Override
	public ArrayList<SimpleSummaryData> deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		Gson gson = new GsonBuilder().create();
		// The cast needs the element to be a JSON array; any other element throws
		// ClassCastException. An empty array yields an empty list.
		JsonArray jsonArray = (JsonArray) json;
		ArrayList<SimpleSummaryData> summaries = new ArrayList<SimpleSummaryData>();
		for (JsonElement element : jsonArray) {
			// Each element is written back to text and parsed again, so a JSON null element
			// becomes a null entry in the list.
			String entry = element.toString();			
			SimpleSummaryData summaryData = gson.fromJson(entry, SimpleSummaryData.class);
			summaries.add(summaryData);
		}
		
		return summaries;
	}
	
}
