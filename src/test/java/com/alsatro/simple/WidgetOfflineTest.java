package com.alsatro.simple;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.simple.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import localserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the home-screen widget (J18) and the offline paths (J19), on the data of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetOfflineTest {

    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        Device.reset();
        NewsServer.start();
    }

    /** The app keeps its statics between tests: close what was opened and remove the widget, as the user would. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : mStarted) {
            c.pause().stop().destroy();
        }
        new WidgetProvider().onDisabled(Device.app());
    }

    /** J18: the widget shows /today's articles one at a time, pages through them, and a tap opens one in the app. */
    @Test
    public void widgetShowsTodaysArticlesAndOpensOneInTheApp() {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(Device.app()));
        View widget = launcher.getViewFor(launcher.createWidget(WidgetProvider.class, R.layout.widget_layout));
        TextView title = widget.findViewById(R.id.widgetTitle);
        Device.until("an article in the widget", 15000,
                () -> widget.findViewById(R.id.widgetTopicLayout).getVisibility() == View.VISIBLE);

        // the first article card of news.json, in capitals, with its medium image from the image host
        assertEquals("COASTAL TOWNS AGREE ON A SHARED FLOOD PLAN", title.getText().toString());
        assertEquals("WORLD", ((TextView) widget.findViewById(R.id.widgetTopic)).getText().toString());
        ImageView back = widget.findViewById(R.id.widgetBackImage);
        Bitmap image = ((BitmapDrawable) back.getDrawable()).getBitmap();
        assertEquals(0xFF000000 | "http://img.news.example/cards/101-m.png".hashCode(), image.getPixel(0, 0));

        widget.findViewById(R.id.nextButton).performClick();
        Device.settle(100);
        assertEquals("SMALL BAKERIES BAND TOGETHER TO BUY FLOUR", title.getText().toString());
        widget.findViewById(R.id.previousButton).performClick();
        widget.findViewById(R.id.previousButton).performClick();
        Device.settle(100);
        assertEquals("REGIONAL ROWING FINAL GOES TO A PHOTO FINISH", title.getText().toString());

        back.performClick();
        Device.settle(100);
        Intent open = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("106", open.getStringExtra(WidgetProvider.WIDGET_ARTICLE_ID));
        MainActivity main = start(MainActivity.class, open);
        TextView detailTitle = main.findViewById(R.id.titleText);
        Device.until("the article's detail", 15000, () -> detailTitle.isShown()
                && detailTitle.getText().toString().equals("Regional rowing final goes to a photo finish"));
    }

    /** J19, first start: without network the offline screen shows, until the network is back. */
    @Test
    public void firstStartOfflineShowsTheOfflineScreenUntilTheNetworkIsBack() {
        Device.network(false);
        MainActivity main = start(MainActivity.class, launcherIntent());
        assertTrue(main.isFinishing());
        Intent offline = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        OfflineActivity screen = start(OfflineActivity.class, offline);

        Device.network(true);
        Device.settle(100);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J19, later: without network the cached articles show, and a video card gives the offline note. */
    @Test
    public void laterOfflineShowsTheCachedArticlesAndTheOfflineNote() {
        ActivityController<MainActivity> first = Device.launch(MainActivity.class, launcherIntent());
        Device.until("the first sync and its tutorial", 20000,
                () -> first.get().getSupportFragmentManager().findFragmentById(R.id.ftu).isVisible());
        first.pause().stop().destroy();

        Device.network(false);
        MainActivity main = start(MainActivity.class, launcherIntent());
        ListView list = main.findViewById(R.id.articleListView);
        ArticleListViewAdapter cards = (ArticleListViewAdapter) list.getAdapter();
        Device.until("the cached articles", 10000, () -> cards.getCount() > 0);
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < cards.getCount(); i++) {
            shown.add(cards.getItem(i).getArticleId());
        }
        assertEquals(storiesFetched(), shown);

        ErrorMessageFragment note =
                (ErrorMessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.errorMessage);
        Device.until("the start's note to hide", 5000, () -> !note.isVisible());
        int video = 0;
        while (!cards.getItem(video).getType().equals("video")) {
            video++;
        }
        list.performItemClick(null, video, video);
        Device.settle(100);
        assertTrue(note.isVisible());
        assertEquals(main.getString(R.string.currentlyoffline), note.getMessage());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Device.launch(cls, intent);
        mStarted.add(controller);
        return controller.get();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The ids of the stories that the app fetched from the server. */
    private static Set<String> storiesFetched() {
        Set<String> ids = new TreeSet<>();
        for (String request : NewsServer.start().requests()) {
            if (request.contains("/story?")) {
                ids.add(request.replaceAll(".*[?&]id=([^&]*).*", "$1"));
            }
        }
        return ids;
    }
}
