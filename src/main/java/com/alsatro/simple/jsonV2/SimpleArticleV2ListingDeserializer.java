/*
 * Turns a JSON array into a list of SimpleArticleV2 by writing each element back to text and
 * parsing it with a separate default Gson. Entries are therefore bound by field name, and this
 * deserializer is not applied to them again. The input must be an array, since any other element
 * makes the cast throw ClassCastException. An empty array gives an empty list.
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
import java.util.Iterator;

public class SimpleArticleV2ListingDeserializer implements JsonDeserializer<ArrayList<SimpleArticleV2>> {
    @Override
    public ArrayList<SimpleArticleV2> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Gson gson = new GsonBuilder().create();
        JsonArray jsonArray = (JsonArray) json;
        ArrayList<SimpleArticleV2> articles = new ArrayList<>();

        Iterator<JsonElement> iter = jsonArray.iterator();
        while (iter.hasNext()) {
            String entry = iter.next().toString();
            SimpleArticleV2 article = gson.fromJson(entry, SimpleArticleV2.class);
            articles.add(article);
        }
        return articles;
    }
}
