/*
 * Callback the adaptor uses for a tapped related article while offline.
 */
package com.alsatro.simple;

public interface RelatedArticleOfflineModeListener {
    public void relatedArticleOfflineModeListener_Click();
}
