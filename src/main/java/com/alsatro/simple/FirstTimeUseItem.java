package com.alsatro.simple;

import java.io.Serializable;

/**
 * One tutorial page: its text, the range of the text shown in bold and the page type (1-6).
 */
public class FirstTimeUseItem implements Serializable {
    private final String mText;
    private final int mHighlightStart;
    private final int mHighlightEnd;
    private final int mType;

    public FirstTimeUseItem(String text, int highlightStart, int highlightEnd, int type) {
        mText = text;
        mHighlightStart = highlightStart;
        mHighlightEnd = highlightEnd;
        mType = type;
    }

    public String getText() {
        return mText;
    }

    public int getHighlightStart() {
        return mHighlightStart;
    }

    public int getHighlightEnd() {
        return mHighlightEnd;
    }

    public int getType() {
        return mType;
    }
}
