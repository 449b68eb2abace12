/*
 * Holds one related-article entry: link, title, topic, publish date, image URL and a nested
 * SimpleAuthorV2. Some accessor names differ from their fields: the topic is stored in permatopic,
 * and the image URL in image_url, reached through getImageUrl and setImageUrl.
 */
package com.alsatro.simple.jsonV2;

public class SimpleRelated {
    private String url;
    private String title;
    private String permatopic;
    /**
     * Stays null until setAuthor is called, so a caller must check getAuthor before reading the
     * name or biography from it.
     */
    private SimpleAuthorV2 author;
    private String publishedDate;
    private String image_url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPermatopic() {
        return permatopic;
    }

    public void setPermatopic(String topic) {
        permatopic = topic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    public SimpleAuthorV2 getAuthor() {
        return author;
    }

    public void setAuthor(SimpleAuthorV2 author) {
        this.author = author;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String url) {
        image_url = url;
    }
}
