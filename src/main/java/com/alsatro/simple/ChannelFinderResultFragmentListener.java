/*
 * Single callback, showInput, which the result fragment relays to its attached activity.
 */
package com.alsatro.simple;

public interface ChannelFinderResultFragmentListener {
	 public void showInput();
}
