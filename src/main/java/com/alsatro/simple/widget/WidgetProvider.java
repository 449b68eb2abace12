/*
 * Drives a home-screen widget that pages through articles fetched by RemoteFetchService, reading
 * that service's static listItemList directly. Install and update events draw a placeholder and
 * start the service. The service's DATA_FETCHED broadcast and the widget's own next, previous and
 * tap broadcasts come back through onReceive, which handles them per widget id in
 * onReceiveInternal. State lives in static fields because a provider object need not survive
 * between broadcasts: mServiceStarted keeps a second fetch from starting until DATA_FETCHED or
 * onDisabled clears it, and mCurrentArticlePos is a single position shared by every widget
 * instance. onDisabled resets this state when the last widget is removed.
 */
package com.alsatro.simple.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alsatro.simple.MainActivity;
import com.alsatro.simple.PreferenceHelper;
import com.alsatro.simple.R;
import com.alsatro.simple.utils.CommonUtils;
import com.alsatro.simple.utils.GATrackerUtils;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Private action for a tap on the article image; the intent carries the article id in
     * EXTRA_ITEM.
     */
    private static final String CLICKED_ACTION = "com.alsatro.simple.CLICKED_ACTION";
    public static final String EXTRA_ITEM = "com.alsatro.simple.EXTRA_ITEM";
    public static final String DATA_FETCHED = "com.alsatro.simple.DATA_FETCHED";
    public static final String NEXT_ARTICLE = "com.alsatro.simple.NEXT_ARTICLE";
    public static final String PREVIOUS_ARTICLE = "com.alsatro.simple.PREVIOUS_ARTICLE";
    public static final String WIDGET_ARTICLE_ID = "WIDGET_ARTICLE_ID";

    private static final String TAG = "WidgetProvider";

    /**
     * Ids from the latest onUpdate, reused by getIds instead of querying AppWidgetManager; cleared
     * in onDisabled.
     */
    private static int[] mAppWidgetIds;
    /**
     * Set by onEnabled; only while it is true do connectivity broadcasts start a fetch.
     */
    private static boolean mWidgetInstalled;
    private static boolean mServiceStarted = false;
    private static int mCurrentArticlePos = 0;

    /**
     * Lets updateWidgetData call appClosedUpdateWidget only the first time it finds no fetched
     * list, so later redraws without data don't retry the fetch or repeat the offline toast; reset
     * in onDisabled.
     */
    private static boolean mDoWidgetUpdateOnce = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        mAppWidgetIds = appWidgetIds;

        if (!mServiceStarted) {
            updateWidget(context, appWidgetIds);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
        if (!mServiceStarted) {
            updateWidget(context, getIds(context));
        }
        mWidgetInstalled = true;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
        mServiceStarted = false;
        mWidgetInstalled = false;
        mAppWidgetIds = null;
        mCurrentArticlePos = 0;
        mDoWidgetUpdateOnce = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        if (mWidgetInstalled && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && CommonUtils
                .isOnline(context.getApplicationContext())) {
            startRemoteFetchService(context);
        } else {
            int id = AppWidgetManager.INVALID_APPWIDGET_ID;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                id = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            int[] appWidgetIds = null;
            if (extras != null) {
                appWidgetIds = extras.getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIds = new int[]{id};
            }
            if (appWidgetIds != null) {
                for (int appWidgetId : appWidgetIds) {
                    onReceiveInternal(context, intent, appWidgetId);
                }
            } else {
                // A DATA_FETCHED with no widget id still clears the running flag, so later events
                // can start another fetch.
                if (intent.getAction().equals(DATA_FETCHED)) {
                    mServiceStarted = false;
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Prefers the ids cached by onUpdate; otherwise asks AppWidgetManager for every instance of
     * this provider.
     */
    private int[] getIds(Context context) {
        int[] appWidgetIds;
        if (mAppWidgetIds != null) {
            appWidgetIds = mAppWidgetIds;
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        }
        return appWidgetIds;
    }

    /**
     * Tracks the first install only once, through a preference flag turned off right after the
     * event. Each widget then gets a full update with the info text set to offline or loading and
     * the navigation hidden. The next and previous click handlers are attached here because
     * updateWidgetData uses partial updates, which keep them. The method ends by starting the
     * fetch for all widgets.
     */
    private void updateWidget(Context context, int[] appWidgetIds) {

        if (PreferenceHelper.isFTWidgetInstall(context.getApplicationContext())) {
            PreferenceHelper.setFTWidgetInstall(context.getApplicationContext(), false);
            GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets", "widgets",
                    "widget_installed");
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            if (!CommonUtils.isOnline(context.getApplicationContext())) {
                remoteViews.setTextViewText(R.id.widgetInfoTextView, context.getResources()
                        .getString(R.string.currentlyoffline));
            } else {
                remoteViews.setTextViewText(R.id.widgetInfoTextView, context.getResources()
                        .getString(R.string.widget_loading_data));
            }
            remoteViews.setViewVisibility(R.id.widgetInfoTextView, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.nextButton, getPendingSelfIntent
                    (context, NEXT_ARTICLE, appWidgetId));
            remoteViews.setOnClickPendingIntent(R.id.previousButton, getPendingSelfIntent
                    (context, PREVIOUS_ARTICLE, appWidgetId));

            // These views stay hidden until updateWidgetData has an article to show, so paging
            // can't be tapped on an empty widget.
            remoteViews.setViewVisibility(R.id.nextButton, View.GONE);
            remoteViews.setViewVisibility(R.id.previousButton, View.GONE);
            remoteViews.setViewVisibility(R.id.widgetTopicLayout, View.GONE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        startRemoteFetchService(context);
    }

    private void startRemoteFetchService(Context context) {
        // Passes all widget ids to the service as an int array under EXTRA_APPWIDGET_ID, and sets
        // the flag so repeated triggers don't start it again until DATA_FETCHED or onDisabled
        // clears it.
        if (!mServiceStarted) {
            Intent serviceIntent = new Intent(context, RemoteFetchService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIds(context));
            context.startService(serviceIntent);
            mServiceStarted = true;
        }
    }

    private PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each widget has its own PendingIntent per action
        // and delivers its own id. FLAG_UPDATE_CURRENT refreshes that widget's extras.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Redraws one widget from the shared list at mCurrentArticlePos using a partial update, so
     * only the views set here change and the click handlers set by updateWidget stay.
     */
    private void updateWidgetData(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);


        // The bounds check keeps get from throwing on a shrunken list or a stale position. A
        // non-null but empty list, or an out-of-range position, falls through to a partial update
        // that changes nothing.
        if (RemoteFetchService.listItemList != null && RemoteFetchService.listItemList.size() > 0
                && mCurrentArticlePos < RemoteFetchService.listItemList.size() && mCurrentArticlePos >= 0) {
            ListItem listItem = RemoteFetchService.listItemList.get(mCurrentArticlePos);

            remoteViews.setImageViewBitmap(R.id.widgetBackImage, listItem.image);
            remoteViews.setTextViewText(R.id.widgetTopic, listItem.topic);
            remoteViews.setTextViewText(R.id.widgetTitle, listItem.title);
            remoteViews.setViewVisibility(R.id.nextButton, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.previousButton, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widgetTopicLayout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widgetInfoTextView, View.GONE);

            // With a tag, the topic label gets article-colored text on white beside the visible
            // tag; without one, the colors swap to white text on the article color and the tag
            // view is hidden.
            if (listItem.tag != null && !listItem.tag.isEmpty()) {
                remoteViews.setTextViewText(R.id.widgetTag, listItem.tag);
                remoteViews.setInt(R.id.widgetTag, "setVisibility", View.VISIBLE);
                remoteViews.setInt(R.id.widgetTopic, "setBackgroundColor", Color.WHITE);
                remoteViews.setTextColor(R.id.widgetTopic, listItem.color);

            } else {
                remoteViews.setInt(R.id.widgetTag, "setVisibility", View.GONE);
                remoteViews.setTextColor(R.id.widgetTopic, Color.WHITE);
                remoteViews.setInt(R.id.widgetTopic, "setBackgroundColor", listItem.color);
            }

            // Tapping the article broadcasts back to this provider, which opens the article

            Intent clickIntent = new Intent(context, WidgetProvider.class);
            clickIntent.setAction(CLICKED_ACTION);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickIntent.putExtra(EXTRA_ITEM, listItem.id);

            // One PendingIntent per widget id, so EXTRA_ITEM holds the article drawn on this
            // widget.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widgetBackImage, clickPendingIntent);
        } else if (RemoteFetchService.listItemList == null) {
            if (mDoWidgetUpdateOnce) {
                mDoWidgetUpdateOnce = false;
                appClosedUpdateWidget(context);
                return;
            }
        }

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetBackImage);
        // Instruct the widget manager to update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Handles one widget's broadcast by action; an action not listed here does nothing.
     */
    private void onReceiveInternal(Context context, Intent intent, int appWidgetId) {

        // Clears the running flag first so any later trigger can fetch again, then tracks whether
        // the content arrived online or offline, with the first online update tracked once through
        // its preference flag.
        if (intent.getAction().equals(DATA_FETCHED)) {
            Log.d(TAG, "Data fetched in Widget Provider in OnReceive");
            mServiceStarted = false;
            if (CommonUtils.isOnline(context.getApplicationContext())) {
                if (PreferenceHelper.isFTWidgetUpdate(context.getApplicationContext())) {
                    PreferenceHelper.setFTWidgetUpdate(context.getApplicationContext(), false);
                    GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets",
                            "widgets", "widget_initiated");
                }
                GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets",
                        "widgets", "widget_content_update");

            } else {
                GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets",
                        "widgets", "widget_offline_use");
            }
            updateWidgetData(context, appWidgetId);
        } else if (intent.getAction().equals(NEXT_ARTICLE)) {
            if (RemoteFetchService.listItemList != null) {
                // Wraps past the end: with four items, position 3 becomes 0. Only this widget is
                // redrawn, although the position is shared with the other widgets.
                mCurrentArticlePos++;
                if (mCurrentArticlePos >= RemoteFetchService.listItemList.size()) {
                    mCurrentArticlePos = 0;
                }
                updateWidgetData(context, appWidgetId);
            } else {
                // Without a list there is nothing to page through, so this fetches when online or
                // shows the offline toast.
                appClosedUpdateWidget(context.getApplicationContext());
            }
        } else if (intent.getAction().equals(PREVIOUS_ARTICLE)) {
            if (RemoteFetchService.listItemList != null) {
                // Wraps before the start: position 0 becomes the last index, 3 for four items; an
                // empty list stays at 0.
                mCurrentArticlePos--;
                if (mCurrentArticlePos < 0) {
                    if (RemoteFetchService.listItemList.size() > 0)
                        mCurrentArticlePos = RemoteFetchService.listItemList.size() - 1;
                    else
                        mCurrentArticlePos = 0;
                }
                updateWidgetData(context, appWidgetId);
            } else {
                appClosedUpdateWidget(context.getApplicationContext());
            }
        } else if (intent.getAction().equals(CLICKED_ACTION)) {
            Log.d(TAG, "List Item Clicked in OnReceive in Widget Provider");
            // The title sent to tracking starts as the id and is replaced by the trimmed title of
            // the matching list item. The scan covers at most getArticleCount entries and never
            // goes past the list's size.
            String id = intent.getStringExtra(EXTRA_ITEM);
            String title = id;
            for (int i = 0; i < RemoteFetchService.getArticleCount(); i++) {
                if (RemoteFetchService.listItemList != null && RemoteFetchService.listItemList.size() > i) {
                    ListItem listItem = RemoteFetchService.listItemList.get(i);
                    if (listItem.id != null && listItem.id.equals(id)) {
                        title = listItem.title.trim();
                        break;
                    }
                }
            }
            if (CommonUtils.isOnline(context.getApplicationContext())) {
                GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets",
                        "widgets", "widget_tap", title);
            } else {
                GATrackerUtils.trackEvent(context.getApplicationContext(), "Widgets",
                        "widgets", "widget_offline_tap", title);
            }
            // Opens MainActivity with the tapped article id; FLAG_ACTIVITY_NEW_TASK is required
            // because the receiver's context is not an Activity.
            Intent detailIntent = new Intent(context, MainActivity.class);
            detailIntent.putExtra(WIDGET_ARTICLE_ID, id);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detailIntent);
        }
    }

    /**
     * Used when no list is available: starts a fetch if online (still skipped while one runs),
     * otherwise shows the offline message as a toast.
     */
    private void appClosedUpdateWidget(Context context) {
        Log.d(TAG, "appClosedUpdateWidget");
        if (CommonUtils.isOnline(context)) {
            startRemoteFetchService(context);
        } else {
            Log.d(TAG, "appClosedUpdateWidget, offline mode");
            Toast.makeText(context, R.string.currentlyoffline,
                    Toast.LENGTH_LONG).show();
        }
    }
}
