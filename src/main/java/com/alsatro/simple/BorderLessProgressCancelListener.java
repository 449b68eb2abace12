package com.alsatro.simple;

/**
 * interface for progress cancelled listener.
 */
public interface BorderLessProgressCancelListener {

    /**
     * Callback for the user cancellation
     */
    void progressCancelledByUser();
}
