/*
 * Callbacks a header host receives for close, channel, settings and header taps.
 */
package com.alsatro.simple;

public interface HeaderFragmentListener {
	public void closeClick();
	public void channelClick();
	public void settingsClick();
	public void onHeaderClick();
}
