/*
 * Callback that a host implements to learn that a full-screen ad has opened.
 */
package com.alsatro.simple;

public interface AdsListener {
	public void AdsListener_adsOpened();
}
