/*
 * Callback interface with one method, tts_onPause, taking an isAutomatic flag.
 */
package com.alsatro.simple;

public interface ArticleAudioFragmentListener {
	void tts_onPause(boolean isAutomatic);
}
