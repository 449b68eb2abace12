/*
 * Holds one story as Gson parses it from JSON and turns it into the cache model. Gson fills the
 * private fields directly by field name, so the JSON keys follow the field names (publishedAt,
 * authors, images), even where the accessors use other names such as getPublishedDate or
 * getAuthor. getStory copies every scalar into a new StoryData. It rebuilds the related, author
 * and image lists as cache objects, one per entry.
 */
package com.alsatro.simple.jsonV2;

import com.alsatro.simple.cache.AuthorV2;
import com.alsatro.simple.cache.ImageV2;
import com.alsatro.simple.cache.RelatedArticleV2;
import com.alsatro.simple.cache.StoryData;

import java.util.ArrayList;
import java.util.List;

public class SimpleStory {
	private String title;
	private String publishedAt;
	private String type;
	private String storyPath;
	private String summary;
	private String backgrounder;
	private String htmlBody;
	private String url;
	private String shortUrl;
	/**
	 * Left null when the JSON has no related key; getStory then leaves StoryData's related list
	 * unset rather than empty.
	 */
	private ArrayList<SimpleRelated> related;
	private String updatedAt;
	private String topic;
	private String imgUrl;
	private String id;
	private String audioUrl;
	private List<SimpleAuthorV2> authors;
	/**
	 * Has no accessor here, so only Gson's field reflection fills it and only getStory reads it.
	 */
	private List<SimpleImage> images;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPublishedDate() {
		return publishedAt;
	}
	public void setPublishedDate(String publishedDate) {
		this.publishedAt = publishedDate;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStoryPath() {
		return storyPath;
	}
	public void setStoryPath(String storyPath) {
		this.storyPath = storyPath;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getBackgrounder() {
		return backgrounder;
	}
	public void setBackgrounder(String backgrounder) {
		this.backgrounder = backgrounder;
	}
	public String getHtmlBody() {
		return htmlBody;
	}
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getShortUrl() {
		return shortUrl;
	}
	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}
	public ArrayList<SimpleRelated> getRelated() {
		return related;
	}
	public void setRelated(ArrayList<SimpleRelated> related) {
		this.related = related;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	public List<SimpleAuthorV2> getAuthor() {
		return authors;
	}
	public void setAuthor(List<SimpleAuthorV2> authors) {
		this.authors = authors;
	}
	/**
	 * Builds a new StoryData on every call. Strings are passed over as the same references, but
	 * each list is rebuilt entry by entry, so entries added to this object's lists later do not
	 * reach the returned data.
	 */
	public StoryData getStory(){
		StoryData sd = new StoryData();
		sd.setTitle(title);
		sd.setPublishedDate(publishedAt);
		sd.setType(type);
		sd.setStoryPath(storyPath);
		sd.setSummary(summary);
		sd.setBackgrounder(backgrounder);
		sd.setHtmlBody(htmlBody);
		sd.setUrl(url);
		sd.setShortUrl(shortUrl);
		// A null list is skipped and an empty one yields an empty list. Example: two SimpleRelated
		// entries give a two-element ArrayList of RelatedArticleV2 in the same order.
		if (related!=null){
			ArrayList<RelatedArticleV2> relatedList = new ArrayList<RelatedArticleV2>();
			for (SimpleRelated sr:related){
				RelatedArticleV2 ra = new RelatedArticleV2();
				ra.setTitle(sr.getTitle());
				ra.setUrl(sr.getUrl());
				ra.setPermatopic(sr.getPermatopic());
				ra.setPublishedDate(sr.getPublishedDate());
				ra.setAuthor(sr.getAuthor());
				ra.setImageUrl(sr.getImageUrl());
				relatedList.add(ra);
			}
			sd.setRelated(relatedList);
		}
		sd.setUpdatedAt(updatedAt);
		sd.setTopic(topic);
		sd.setImgUrl(imgUrl);
		sd.setId(id);
		sd.setAudioUrl(audioUrl);
		if (authors!=null){
			ArrayList<AuthorV2> authorList = new ArrayList<AuthorV2>();
			// The two models name the fields differently: imagePath becomes imageURL, biography
			// becomes bio and fullName becomes name.
			for (SimpleAuthorV2 author:authors){
				AuthorV2 av2 = new AuthorV2();
				av2.setImageURL(author.getImagePath());
				av2.setBio(author.getBiography());
				av2.setName(author.getFullName());
				authorList.add(av2);
			}
			
			sd.setAuthor(authorList);
		}
		if (images!=null){
			ArrayList<ImageV2> imageList = new ArrayList<ImageV2>();
			for (SimpleImage si:images){
				ImageV2 image = new ImageV2();
				image.setCaption(si.getCaption());
				image.setCopyright(si.getCopyright());								
				image.setImgUrl(si.getImgUrl());
				imageList.add(image);
			}
			sd.setImages(imageList);
		}
		
		return sd;
		
	}
}
