/*
 * Callback the adaptor uses for a tapped related article while online.
 */
package com.alsatro.simple;

import com.alsatro.simple.cache.RelatedArticleV2;

public interface RelatedArticleAdaptorListener {
    public void itemClick(RelatedArticleV2 item);
}
