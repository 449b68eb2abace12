/*
 * Callbacks for a listener told when scrolling turns upward or downward.
 */
package com.alsatro.simple;

public interface OnDetectScrollListener { 
	void onUpScrolling(); 
	void onDownScrolling();
}
