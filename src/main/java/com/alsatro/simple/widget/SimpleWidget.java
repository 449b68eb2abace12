package com.alsatro.simple.widget;

/**
 * One item of the /today array, filled by Gson by field name (keys id, title, imgUrl, mediumImgUrl,
 * topic, updatedAt, type, tag, color, gradient).
 */
public class SimpleWidget {
    private String id;
    private String title;
    private String imgUrl;
    private String mediumImgUrl;
    private String topic;
    private String updatedAt;
    private String type;
    private String tag;
    private String color;
    private String gradient;

    /**
     * Builds a new WidgetArticle on every call; the medium image is the landscape image.
     */
    public WidgetArticle getWidgetArticle() {
        WidgetArticle article = new WidgetArticle();
        article.setArticleId(id);
        article.setTitle(title);
        article.setImageUrl(imgUrl);
        article.setLandscapeImgUrl(mediumImgUrl);
        article.setTopic(topic);
        article.setUpdatedAt(updatedAt);
        article.setType(type);
        article.setTag(tag);
        article.setColor(color);
        article.setGradient(gradient);
        return article;
    }
}
