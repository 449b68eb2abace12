/*
 * Declares two callbacks, showResult and cancelProgress, with no arguments and no return values.
 */
package com.alsatro.simple;

public interface ChannelFinderInputFragmentListener {
	 public void showResult();
	 public void cancelProgress();
}
