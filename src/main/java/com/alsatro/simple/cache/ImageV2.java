/*
 * Holds one image's URL, caption and credit line. The accessor names differ from the field names:
 * getImgUrl reads url and getCopyright reads credit.
 */
package com.alsatro.simple.cache;

public class ImageV2 {
    private String url;
    private String caption;
    private String credit;

    public String getImgUrl() {
        return url;
    }

    public void setImgUrl(String imgUrl) {
        url = imgUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCopyright() {
        return credit;
    }

    public void setCopyright(String copyright) {
        credit = copyright;
    }

    /**
     * Fields are appended with no separators, and a null field prints as "null"; url "a", caption
     * "b" and credit "c" give "imgUrl:acaption:bcopyright:c".
     */
    @Override
    public String toString() {
        return new StringBuffer("imgUrl:").append(url).append("caption:").append(caption).append("copyright:").append(credit).toString();
    }
}
