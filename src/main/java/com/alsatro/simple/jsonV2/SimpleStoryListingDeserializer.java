/*
 * Gson adapter for SimpleStory that parses the element with a fresh default Gson instead of the
 * context. With this adapter registered for SimpleStory, the context would call back into it
 * without end.
 */
package com.alsatro.simple.jsonV2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SimpleStoryListingDeserializer implements JsonDeserializer<SimpleStory> {

	@Override
	public SimpleStory deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		Gson gson = new GsonBuilder().create();		
		return gson.fromJson(json, SimpleStory.class);
	}
	
}
