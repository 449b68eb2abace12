package com.alsatro.simple.cache;

import com.alsatro.simple.jsonV2.SimpleRelated;

/**
 * One row of the RelatedArticles table: the parsed related article plus its row id.
 */
public class RelatedArticleV2 extends SimpleRelated {
    private int id;

    public void setId(int id) {
        this.id = id;
    }
}
