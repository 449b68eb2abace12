/*
 * Host callbacks for a tap on the new-articles notice and for its timed close.
 */
package com.alsatro.simple;

public interface NewArticleFragmentListener {
	public void newArticleFragmentListener_Click();
	public void newArticleFragmentListener_Close();
}
