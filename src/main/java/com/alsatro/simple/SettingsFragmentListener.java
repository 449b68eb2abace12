package com.alsatro.simple;

/**
 * Callbacks from the settings fragment to its containing activity.
 */
public interface SettingsFragmentListener {
    public void loadAbout();

    public void loadFAQ();

    public void loadReplayTutorial();

    /**
     * Called after the new audio-mode preference has been saved.
     */
    public void settingChange();

    public void closeSettings();
}
