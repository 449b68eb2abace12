/*
 * Holds one widget row: upper-cased text, color, bitmap and, when the bitmap was downloaded, its
 * source URL.
 */
package com.alsatro.simple.widget;

import android.graphics.Bitmap;

public class ListItem {
    public String topic;
    public String tag;
    public String title;
    public String id;
    public Bitmap image;
    public String imgUrl;
    public int color;
}
