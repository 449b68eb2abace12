/*
 * Holds one side-menu row's title and whether it is selected, as plain mutable fields with no
 * checks.
 */
package com.alsatro.simple;

/**
 * One row of the topic side menu.
 */
public class TopicData {
    private String mTitle;
    private boolean mSelected;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
