package com.alsatro.simple;

/**
 * Click, share, media, audio, topics and close events raised by fragments.
 */
public interface FragmentListener {
	void FragmentListener_onClick();
	void FragmentListener_onClickShare(String url);
	void FragmentListener_onGalleryOrVideoClick(String mediaUrl);
	void FragmentListener_onClose();
	void FragmentListener_onClickAudio(String fileUrl);
	void FragmentListener_onClickTopics();
}
