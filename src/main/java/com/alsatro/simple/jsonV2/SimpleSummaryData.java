/*
 * Holds one summary entry parsed from JSON and turns it into a cache Category through getCategory.
 */
package com.alsatro.simple.jsonV2;

import com.alsatro.simple.cache.Category;

public class SimpleSummaryData {

	/**
	 * Shared by every instance and never reset, so category ids count up from 1 across the whole
	 * process. Calling getCategory twice on one object yields two different ids.
	 */
	private static int mId = 1;
	private String title;
	private int[] cards;
	private String color;
	private String imgUrl;
	private String gradient;
	private String id;
	private String topic;
	private String updatedAt;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int[] getCards() {
		return cards;
	}
	public void setCards(int[] cards) {
		this.cards = cards;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getGradient() {
		return gradient;
	}
	public void setGradient(String gradient) {
		this.gradient = gradient;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	/**
	 * Only color, gradient, title and image URL are copied; the parsed id, topic, cards and
	 * updatedAt are not, and the id comes from mId. Example: the first three calls give ids 1, 2
	 * and 3.
	 */
	public Category getCategory(){
		Category category = new Category();
       	category.setId(mId ++);
       	category.setColor(color);
       	category.setGradientColor(gradient);
       	category.setTitle(title);
       	category.setImageURL(imgUrl);
       	return category;
	}
}
