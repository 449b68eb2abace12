/*
 * Mutable holder for one category row: colours, image URL, title, flags and linked article ids,
 * all filled through setters.
 */
package com.alsatro.simple.cache;

/**
 * One row of the Category table. The cards are the article ids linked to it through the
 * Categories table.
 */
public class Category {
    private int id;
    private String color;
    private String gradientColor;
    private String imageURL;
    private boolean selected;
    private String title;
    private int trending;
    private int extraTopic;
    /**
     * Stays null until setCards is called with an array; getCards hides that.
     */
    private int[] cards;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getGradientColor() {
        return gradientColor;
    }

    public void setGradientColor(String gradientColor) {
        this.gradientColor = gradientColor;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTrending() {
        return trending;
    }

    public void setTrending(int trending) {
        this.trending = trending;
    }

    public int getExtraTopic() {
        return extraTopic;
    }

    public void setExtraTopic(int extraTopic) {
        this.extraTopic = extraTopic;
    }

    /**
     * Never null: a category parsed without "cards" has no linked articles.
     */
    public int[] getCards() {
        // A null array yields a new empty array on each call, so callers can loop without a null
        // check. For example, a category parsed without cards gives length 0.
        return cards != null ? cards : new int[0];
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show through
     * getCards.
     */
    public void setCards(int[] cards) {
        this.cards = cards;
    }
}
