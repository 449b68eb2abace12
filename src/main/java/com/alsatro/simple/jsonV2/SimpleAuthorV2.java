/*
 * Plain holder for an author's full name, short and long biography, and image path, with one
 * getter and setter per field and no other logic. SimpleRelated carries one as the author of a
 * related article.
 */
package com.alsatro.simple.jsonV2;

public class SimpleAuthorV2 {
    private String fullName;
    private String shortBiography;
    private String biography;
    private String imagePath;

    public void setFullName(String name) {
        fullName = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setShortBiography(String shortBio) {
        shortBiography = shortBio;
    }

    public String getShortBiography() {
        return shortBiography;
    }

    public void setBiography(String bio) {
        biography = bio;
    }

    public String getBiography() {
        return biography;
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    public String getImagePath() {
        return imagePath;
    }
}
