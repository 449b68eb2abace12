/*
 * Gesture callbacks SlideShowActivity implements to show or hide its header and caption panel.
 */
package com.alsatro.simple;

public interface SlideShowItemFragmentListener {
    void click();
    void zoom();
    void pinch();
}
