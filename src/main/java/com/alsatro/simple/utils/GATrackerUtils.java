/*
 * Sends analytics screen views and events through the single Tracker that
 * SimpleApplication.getTracker returns, and defines the screen, category, action and label strings
 * that callers pass in. Every method first sets the screen name on that shared tracker and then
 * sends a hit built with HitBuilders. Because the name is set on the tracker itself, it stays
 * there for any later hit that does not set its own. Only trackScreen also sets the app version,
 * which it reads from CommonUtils.getVersionName.
 */
package com.alsatro.simple.utils;

import android.content.Context;

import com.alsatro.simple.SimpleApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GATrackerUtils {
    //share events
    public static final String SCREEN_ARTICLE = "Article Snapshot";
    public static final String CARD_VIEW = "card_view";
    public static final String CARD_VIEW_LABEL = "Card";
    public static final String LIST_VIEW_LABEL = "List";
    public static final String ACTION_SHARE = "share";
    public static final String NETWORK_TWITTER = "Twitter";
    public static final String NETWORK_FACEBOOK = "Facebook";
    public static final String NETWORK_EMAIL = "Email";
    public static final String SCREEN_ARTICLE_DETAIL = "Full Article";
    public static final String CAT_READING_COMPLETION = "reading_completion";
    public static final String TIMING = "timing";

    //tweet events
    public static final String ACTION_TWEET = "tweet";

    //open article
    public static final String OPEN = "open";
    public static final String CLOSE = "close";

    public static final String CLICK = "click";
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String CAT_DISPLAY_MODE = "Display mode";
    public static final String MODE_OFF = "mode off";
    public static final String MODE_ON = "mode on";
    public static final String CAT_FIND_US = "Find us on the Web";
    public static final String SCREEN_TOPIC = "Topic menu";
    public static final String CAT_TOPIC = "topics";
    public static final String PAGE = "page-";
    public static final String ACTION_SEND = "send";
    public static final String SCREEN_CHANNEL = "Channel Finder";
    public static final String SCREEN_ABOUT = "About";
    public static final String SCREEN_TERM_OF_USE = "Terms of Use";
    public static final String SCREEN_PRIVACY = "Privacy";
    public static final String SCREEN_WIDGET = "Widgets";
    public static final String SCREEN_TUTORIAL = "Tutorial";
    public static final String SCREEN_BEHIND_STORY = "Backgrounder";
    public static final String CAT_AUDIO_COMPLETION = "audio_play";
    public static final String CAT_PHOTO_VIEW = "photo_view";
    public static final String PULL_DOWN = "pull_down";
    public static final String PULL_UP = "pull_up";
    public static final String CAT_WIDGET = "widgets";
    public static final String MODE_VARIOUS = "mode various";
    public static final String MODE_COMPACT = "mode compact";
    public static final String WIDGET_INSTALLED = "widget_installed";
    public static final String WIDGET_TAP = "widget_tap";
    public static final String WIDGET_INITIATED = "widget_initiated";
    public static final String WIDGET_CONTENT_UPDATE = "widget_content_update";
    public static final String CAT_REFRESH = "Refresh";
    public static final String CAT_WEB_LINK = "web_link";
    public static final String WIDGET_OFFLINE_TAP = "widget_offline_tap";
    public static final String WIDGET_OFFLINE_USE = "widget_offline_use";
    public static final String CAT_TTS = "tts";
    public static final String CAT_FAQ = "FAQ";

    /**
     * Sends a screen-view hit for screenName. The app version is set on the tracker first, so this
     * hit and later hits from the same tracker carry it.
     */
    public static void trackScreen(Context context, String screenName) {
        Tracker tracker = SimpleApplication.getTracker(context);
        tracker.setScreenName(screenName);
        tracker.setAppVersion(CommonUtils.getVersionName(context));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sends an event with category, action and label, attributed to screenName because the screen
     * name is set on the tracker before the hit is built. The three overloads differ only in how
     * many of category, action and label they put on the hit. Each one resets the tracker's screen
     * name, so its event never carries a name left over from an earlier call.
     */
    public static void trackEvent(Context context,  String screenName, String category, String action, String label) {
        Tracker tracker = SimpleApplication.getTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Same as the five-argument form, but the hit has no label, for example trackEvent(ctx,
     * SCREEN_SETTINGS, CAT_DISPLAY_MODE, MODE_ON).
     */
    public static void trackEvent(Context context,  String screenName, String category, String action) {
        Tracker tracker = SimpleApplication.getTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Sends an event carrying only a category, for example CAT_REFRESH, with neither action nor
     * label set.
     */
    public static void trackEvent(Context context, String screenName, String category) {
        Tracker tracker = SimpleApplication.getTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .build());
    }
}
