/*
 * Holds the summary feed parsed by Gson: cards plus three category lists, with extra_topics filled
 * from a JSON key of that exact name.
 */
package com.alsatro.simple.jsonV2;

import android.os.Build;

import java.util.ArrayList;

public class SimpleSummary {

	private ArrayList<SimpleArticleV2> cards;
	private ArrayList<SimpleCategory> trending;
	private ArrayList<SimpleCategory> topics;
	private ArrayList<SimpleCategory> extra_topics;
	
	
	public ArrayList<SimpleCategory> getTrending() {
		return trending;
	}
	public void setTrending(ArrayList<SimpleCategory> trending) {
		this.trending = trending;
	}
	public ArrayList<SimpleCategory> getTopics() {
		return topics;
	}
	public void setTopics(ArrayList<SimpleCategory> topics) {
		this.topics = topics;
	}
	
	public ArrayList<SimpleArticleV2> getCards() {
		
		// The filter writes its result back to the field, so later calls return the already
		// filtered list. It also drops cards whose type is null, not only videos.
		if(Build.VERSION.SDK_INT < 19){
			// apply filter to remove videos for API 18 and below
			ArrayList<SimpleArticleV2> articles = new ArrayList<SimpleArticleV2>();
			for(SimpleArticleV2 article : cards){
				if(article.getType() != null && !article.getType().equals("video")){
					articles.add(article);
				}
			};		
			cards = articles;
		}		
		
		return cards;
	}
	public void setCards(ArrayList<SimpleArticleV2> cards) {
		this.cards = cards;
	}
	public ArrayList<SimpleCategory> getExtraTopics() {
		return extra_topics;
	}
	public void setExtraTopics(ArrayList<SimpleCategory> extraTopics) {
		this.extra_topics = extraTopics;
	}
	
}
