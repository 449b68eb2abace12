/*
 * Callbacks through which a fragment reports taps on an article, share, gallery or video, audio
 * and topics, and its closing.
 */
package com.alsatro.simple;

public interface FragmentListener {
	void FragmentListener_onClick();
	void FragmentListener_onClickShare(String articleId);
	void FragmentListener_onGalleryOrVideoClick(String type);
	void FragmentListener_onClose();
	void FragmentListener_onClickAudio(String articleId);
	void FragmentListener_onClickTopics();
}
