package com.alsatro.simple;

/**
 * Callbacks from ExtendedScrollView. A true swipe result makes the view intercept the touch
 * stream.
 */
public interface ExtendedScrollViewListener {

    // Called when scrolling has come to an end
    void onEndScroll();

    // Called on a horizontal swipe to the left
    boolean onSwipeLeft();

    // Called on a horizontal swipe to the right
    boolean onSwipeRight();

    // Called with the vertical scroll position when the view is over-scrolled
    void onOverScrollChange(int overScrollValue);
}
