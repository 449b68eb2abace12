/*
 * Holds one category as parsed and converts it into a cache Category. getCategory copies the
 * title, colors, image URL and card array into a new Category. getTrending and getExtraCategory
 * each start from a fresh getCategory and then set one flag to 1, so no single call sets both
 * flags.
 */
package com.alsatro.simple.jsonV2;

import com.alsatro.simple.cache.Category;

public class SimpleCategory {
    private int[] cards;
    private String color;
    private String imgUrl;
    private String gradient;
    private String title;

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

    public Category getCategory() {
        Category category = new Category();
        category.setColor(color);
        category.setGradientColor(gradient);
        category.setTitle(title);
        category.setImageURL(imgUrl);
        category.setCards(cards);
        return category;
    }

    /**
     * Returns a new Category with trending set to 1 and extraTopic left as getCategory produced
     * it; each call yields a separate object.
     */
    public Category getTrending() {
        Category category = getCategory();
        category.setTrending(1);
        return category;
    }

    /**
     * Returns a new Category with extraTopic set to 1 and trending left as getCategory produced
     * it.
     */
    public Category getExtraCategory() {
        Category category = getCategory();
        category.setExtraTopic(1);
        return category;
    }
}
